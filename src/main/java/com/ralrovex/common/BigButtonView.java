/*
 * Passes presses on an inflated image button to the map host: touching down shows feedback,
 * lifting saves state and a long press hides the feedback. Touches anywhere on the surrounding
 * frame are forwarded to the button as well.
 */
package com.ralrovex.common;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class BigButtonView extends FrameLayout{

	private ImageButton button;
	MapHost host;

	public BigButtonView(MapHost host) {
		super(host.getContext());
		this.host = host;
		setupButton();
	}

	private void setupButton(){
		inflate(host.getContext(),ResourceIds.layout.big_button,this);
		button = (ImageButton) findViewById(ResourceIds.id.bigButton);

		button.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				host.hideFeedback();
				return true;
			}
		});
		
		button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction())
			    {
			        case MotionEvent.ACTION_DOWN:
			        	host.showFeedback();
			            break; 
			        case MotionEvent.ACTION_UP:
			        	host.saveState();
			            break;
			    }
				
				// Returning false lets the button's own handling run, and that handling is what
				// still detects the long press.
				return false;
			}
		});

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		button.onTouchEvent(event);
		return true;
	}


	public void release(){
		button = null;
		host = null;
	}


}
