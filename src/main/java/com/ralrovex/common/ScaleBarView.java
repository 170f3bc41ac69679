/*
 * Draws a map scale bar near the bottom edge, and speed, knots, heading and distance text at the
 * top left, each as a black outline under a green fill. onSizeChanged and setMapScale both call
 * updateScale, which picks an index into scaleValues and rebuilds scalePath; onDraw reuses that
 * index for the fineLabels text. The text setters only store formatted strings and invalidate. A
 * null string is not drawn, so the clear methods hide their lines.
 */
package com.ralrovex.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class ScaleBarView extends View {

	MapHost host;
	Path scalePath;
	Paint barFillPaint, barStrokePaint, labelFillPaint, labelStrokePaint, 
		courseFillPaint, courseStrokePaint, distanceFillPaint, distanceStrokePaint;
	/**
	 * unitLength is the pixel length of the chosen step, and leftOffset is the shift that centres
	 * the bar in the view.
	 */
	float unitLength, leftOffset;
	
	/**
	 * Map units per pixel: updateScale multiplies a pixel span by it and compares the result with
	 * scaleValues, whose labels read as metres.
	 */
	double mapScale;
	
	final int padding = 2;
	
	int width, height;
	
	String speedText = null, knotsText = null, headingText = null, distanceText = null;
	float labelTextSizeDp = 13, labelTextSize = 20, textSizeDp = 18, textSize = 30;
	
	/**
	 * Ascending steps that line up index by index with fineLabels; both arrays hold 33 entries.
	 */
	final int[] scaleValues = new int[]{1, 2, 3, 5, 7, 
			10, 15, 20, 35, 50, 75,
			100, 150, 200, 350, 500, 750,
			1000, 1500, 2000, 3500, 5000, 7500,
			10000, 15000, 20000, 35000, 50000, 75000,
			100000, 200000, 500000, 1000000};
	
	final String[] fineLabels = new String[]{"1m", "2m", "3m", "5m", "7m", 
			"10m", "15m", "20m", "35m", "50m", "75m", 
			"100m", "150m", "200m", "350m", "500m", "750m",
			"1km", "1.5km", "2km", "3.5km", "5km", "7.5km",
			"10km", "15km", "20km", "35km", "50km", "75km",
			"100km", "200km", "500km", "1000km"};
	
	final String[] coarseLabels = new String[]{"5m", "10m", "15m", "25m", "35m", "50m", 
			"75m", "100m", "175m", "250m", "375m",
			"500m", "750m", "1km", "1.75km", "2.5km", "3.75km",
			"5km", "7.5km", "10km", "17.5km", "25km", "37.5km",
			"50km", "75km", "100km", "175km", "250km", "375km",
			"500km", "1000km", "2500km", "5000km"};
	
	int scaleIndex = 0;

	public ScaleBarView(MapHost host) {
		super(host.getContext());
		this.host = host;
		initPaints();
	}

	private void initPaints()
	{
		scalePath = new Path();
		labelTextSize = StorageUtil.dpToPx(host.getContext(),labelTextSizeDp);
		textSize = StorageUtil.dpToPx(host.getContext(),textSizeDp);

		labelFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		labelFillPaint.setColor(Color.GREEN);  
		labelFillPaint.setTextSize(labelTextSize);
		labelFillPaint.setStyle(Style.FILL); 

		labelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		labelStrokePaint.setColor(Color.BLACK);  
		labelStrokePaint.setTextSize(labelTextSize);
		labelStrokePaint.setStyle(Style.STROKE);
		labelStrokePaint.setStrokeWidth(4f); 
		
		
		courseFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		courseFillPaint.setColor(Color.GREEN);  
		courseFillPaint.setTextSize(textSize);
		courseFillPaint.setStyle(Style.FILL); 

		courseStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		courseStrokePaint.setColor(Color.BLACK);  
		courseStrokePaint.setTextSize(textSize);
		courseStrokePaint.setStyle(Style.STROKE);
		courseStrokePaint.setStrokeWidth(4f); 
		
		
		distanceFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		distanceFillPaint.setColor(Color.GREEN);  
		distanceFillPaint.setTextSize(textSize);
		distanceFillPaint.setStyle(Style.FILL); 

		distanceStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		distanceStrokePaint.setColor(Color.BLACK);  
		distanceStrokePaint.setTextSize(textSize);
		distanceStrokePaint.setStyle(Style.STROKE);
		distanceStrokePaint.setStrokeWidth(4f); 
		
		barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		barFillPaint.setColor(Color.GREEN);  
		barFillPaint.setStyle(Style.FILL); 

		barStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		barStrokePaint.setColor(Color.BLACK);  
		barStrokePaint.setStrokeWidth(3f); 
		barStrokePaint.setStyle(Style.STROKE); 

		
	}

	public void release()
	{
		host = null;
	}
	
	void setDistance(double d)
	{
		distanceText = GeoUtils.formatDistance(d);		
		invalidate();
	}
	
	void setSpeedAndHeading(float metersPerSecond, float headingDegrees)
	{
		// Multiplies m/s by 3.6 for km/h and divides by 0.5144 for knots, so 10 m/s shows 36.0
		// km/h and about 19.4 kn. The knots line appears only while the host has a session.
		speedText = String.format("%.1f km/h", metersPerSecond * 3.6); 
		if (host.hasSession()) {
			knotsText = String.format("%.1f kn", metersPerSecond / 0.5144);
		} else {
			knotsText = null;
		}
		// Pads to three digits with zeros, so 7.4 degrees shows 007°.
		headingText = String.format("%03.0f°", headingDegrees); 
		invalidate();
	}
	
	void clearDistance()
	{
		distanceText = null;
		invalidate();
	}

	void clearSpeedAndHeading()
	{
		speedText = null;
		knotsText = null;
		headingText = null;
		invalidate();
	}

	
	// Picks the largest scale step that fits half the view width and builds the bar outline.
	protected void updateScale()
	{
		double barScale = mapScale;
		// Holds back 50 pixels, then converts half of the rest into map units. Example: width 1050
		// and mapScale 2 give a size of 1000. Scanning down, 1000 is not strictly smaller, so the
		// loop stops at 750 and unitLength is 375 pixels. When no step fits, the loop ends at
		// index 0 and the 1 m step is used anyway.
		double size = width - 50;
		size = size / 2.0 * barScale;
		
		scaleIndex = scaleValues.length - 1;
		while (scaleIndex > 0)
		{
			if (size > scaleValues[scaleIndex])
				break;
			scaleIndex--;
		}
		
		unitLength = (float) (scaleValues[scaleIndex] / barScale);
		
		
		scalePath.reset();
		
		final int startY = height - 5;

		float nextX = 0;
		scalePath.moveTo(nextX, startY);
		
		scalePath.lineTo(nextX, startY - padding);
		scalePath.lineTo(nextX, startY - padding - 18);
		nextX += padding;
		scalePath.lineTo(nextX, startY - padding - 18);
		scalePath.lineTo(nextX, startY - padding);
		
		// The loop body runs once with i equal to 0. The path becomes a left tick, a run of
		// unitLength minus padding and a right tick; each tick is padding wide and reaches 20
		// pixels above the base, which sits 5 pixels above the bottom edge.
		for (int i = 0; i < 1; i++)
		{
			if (i == 0)
			{
				nextX += unitLength - padding;
				
			} else {
				nextX += unitLength / 2 - padding;
				scalePath.lineTo(nextX, startY - padding);
				scalePath.lineTo(nextX, startY - padding - 8);
				nextX += padding;
				scalePath.lineTo(nextX, startY - padding - 8);
				scalePath.lineTo(nextX, startY - padding);
				nextX += unitLength / 2 - padding;
			}
			
			scalePath.lineTo(nextX, startY - padding);
			scalePath.lineTo(nextX, startY - padding - 18);
			nextX += padding;
			scalePath.lineTo(nextX, startY - padding - 18);
			scalePath.lineTo(nextX, startY - padding);
			
		}
		
		scalePath.lineTo(nextX, startY);
		scalePath.close();
	
		RectF b = new RectF();
		scalePath.computeBounds(b, false);
		// Centring shifts the whole path, and onDraw places the label with the same leftOffset.
		leftOffset = (width - b.width()) / 2f;
		scalePath.offset(leftOffset, 0);
	
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		return (int) (labelTextSize);

	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		return (int) (labelTextSize);

	}



	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawPath(scalePath, barStrokePaint);
		canvas.drawPath(scalePath, barFillPaint);

		// The label is centred over the bar at leftOffset plus half of unitLength minus the text
		// width, 12 pixels above the bottom. The stroke is drawn before the fill, so the text
		// appears outlined.
		float textWidth = labelFillPaint.measureText(fineLabels[scaleIndex]);
		canvas.drawText(fineLabels[scaleIndex], leftOffset + (unitLength - textWidth) / 2, height - 12, labelStrokePaint);
		canvas.drawText(fineLabels[scaleIndex], (unitLength - textWidth) / 2 + leftOffset, height - 12, labelFillPaint);
		
		// Speed takes the first baseline, knots the next one when present and heading the one
		// after. Distance shares the current baseline at eight text sizes across, so it sits
		// beside knots when they are shown and beside speed otherwise.
		float y = textSize;
		float lineSpace = textSize + 6;
		
		if (speedText != null)
		{
			canvas.drawText(speedText, textSize * 2, y, courseStrokePaint);
			canvas.drawText(speedText, textSize * 2, y, courseFillPaint);
			
		}

		if (knotsText != null)
		{
			y += lineSpace;
			canvas.drawText(knotsText, textSize * 2, y, courseStrokePaint);
			canvas.drawText(knotsText, textSize * 2, y, courseFillPaint);
			
		}
		
		if (distanceText != null)
		{
			canvas.drawText(distanceText, textSize * 8, y, distanceStrokePaint);
			canvas.drawText(distanceText, textSize * 8, y, distanceFillPaint);
			
		}
		
		if (headingText != null)
		{
			y += lineSpace;
			canvas.drawText(headingText, textSize * 2, y, courseStrokePaint);
			canvas.drawText(headingText, textSize * 2, y, courseFillPaint);
			
		}

	}
	
	@Override
	protected void onMeasure(int wspec, int hspec)
	{
		// Takes the offered size, but never less than the label text size in either direction.
		setMeasuredDimension(Math.max((int) labelTextSize, MeasureSpec.getSize(wspec)), Math.max((int) labelTextSize, MeasureSpec.getSize(hspec)));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		updateScale();
	}

	public void setMapScale(double mapScale) {
		// Equal scales are skipped, so the path is not rebuilt and the view is not redrawn.
		if (mapScale != this.mapScale) {
			this.mapScale = mapScale;
			updateScale();
			invalidate();
		}
		
	}
	
}
