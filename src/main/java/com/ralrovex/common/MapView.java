/*
 * Hosts an OpenGL ES 2.0 map surface: it picks an EGL config and context, runs a renderer that
 * pushes the current map state into NativeBridge on each frame, and drives time-based animations
 * of center, zoom, scale, rotation and radar sweep. Map state lives in three MapState copies:
 * mapState holds the committed values under its own monitor, ownState is the working copy an
 * animation writes, and pendingState is what the renderer reads for a frame. Several public calls
 * queue their native work onto the GL thread with queueEvent, and only when the renderer reports
 * ready; the layer toggles other than setRouteLayer call NativeBridge directly. An animate call
 * fills animStart and animTarget and requests a render, and each frame then calls updateAnimation
 * until animTarget.finished is set.
 */
package com.ralrovex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.AbstractList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class MapView extends GLSurfaceView {
	
	/**
	 * Selects the branch updateAnimation takes: RadarAnimation sweeps radarAngle, CompassRotation
	 * orbits an anchor point, and LocationAndScale moves the center directly.
	 */
	public static enum AnimationMode {
		
		NotDefined(-1),
		LocationAndScale(0),
		CompassRotation(1),
		RadarAnimation(2);
		
		private final int value;
		
		AnimationMode(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Chooses the NativeBridge call sequence onDrawFrame sends; the int values let a mode
	 * round-trip through fromValue.
	 */
	public static enum MapMode {
		
		NotDefined(-1),
		Normal(0),
		OwnLocation(1),
		CompassLocation(2),
		Radar(3),
		;
		
		private final int value;
		
		MapMode(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
		
		/**
		 * Maps the codes -1 to 3 back to their constants; any other value yields null.
		 */
		public static MapMode fromValue(int value) {
			switch (value) {
				case -1:
					return NotDefined;
				case 0:
					return Normal;
				case 1:
					return OwnLocation;
				case 2:
					return CompassLocation;
				case 3:
					return Radar;
			}
			return null;
		}
	}
	
	/**
	 * Snapshot of the map view plus own-location and radar settings; the copy methods split it
	 * into groups so each writer can overwrite only its own fields of the shared mapState.
	 */
	public static class MapState {
		
		public MapState() {}
		
		public MapState(double centerX, double centerY, double centerZ, float rotation) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.centerZ = centerZ;
			this.rotation = rotation;
		}
		
		/**
		 * centerZ is the zoom value an animation interpolates; in compass mode offsetForAngle also
		 * uses it as the radius factor.
		 */
		double centerX = 0;
		double centerY = 0;
		double centerZ = 0;
		/**
		 * rotation and heading are in degrees; onDrawFrame converts them to radians before passing
		 * them on.
		 */
		float rotation = 0;
		
		/**
		 * The fields from mode to radarAngle form the group that copyOwn copies.
		 */
		MapMode mode = MapMode.NotDefined;
		double anchorX = 0;
		double anchorY = 0;
		float heading = 0;
		float pitch = 0;
		float tilt = 0;
		boolean followLocation = false;
		
		float scale = 1.0f;
		
		float radarAngle = 0.0f;
		
		/**
		 * Copies both groups, which together cover every field, radarAngle included.
		 */
		public void copyFrom(MapState source) {
			copyView(source);
			copyOwn(source);
		}
		
		/**
		 * View group: center, rotation and scale, the values setMapState commits on each animation
		 * frame.
		 */
		public void copyView(MapState source) {
			centerX = source.centerX;
			centerY = source.centerY;
			centerZ = source.centerZ;
			rotation = source.rotation;
			scale = source.scale;
		}
		
		public void copyOwn(MapState source) {
			// The mode is rebuilt from its int code, which yields the same constant for the five
			// defined modes.
			mode = MapMode.fromValue(source.mode.getValue());
			anchorX = source.anchorX;
			anchorY = source.anchorY;
			heading = source.heading;
			pitch = source.pitch;
			tilt = source.tilt;
			followLocation = source.followLocation;
			radarAngle = source.radarAngle;
		}
		
		/**
		 * Overwrites only radarAngle, leaving the view and own-location fields untouched.
		 */
		public void copyRadar(MapState source) {
			radarAngle = source.radarAngle;
		}
	}
	
    /**
     * One endpoint of an animation, used as a pair: in animStart, endTime and compassEndTime hold
     * the start instant and the target fields hold the starting values, while animTarget holds the
     * end instants and end values.
     */
    class MapAnimation {
    	
    	double targetZ;
    	double targetX;
		double targetY;
		float targetRotation;
    	/**
    	 * Sweep rate in degrees per second for radar animations.
    	 */
    	float sweepRate;
    	/**
    	 * End of the rotation part of a compass animation, which may differ from endTime.
    	 */
    	long compassEndTime;
    	long endTime;
    	AnimationMode mode = AnimationMode.NotDefined;
    	/**
    	 * Only animTarget.finished is tested by isAnimating; a new MapAnimation starts finished,
    	 * so nothing animates until an animate call.
    	 */
    	boolean finished = true;
        float targetScale = 1.0f;
    }

    /**
     * Committed state; every read and write of it in this class goes through synchronized
     * (mapState).
     */
    MapState mapState = new MapState();
	
	/**
	 * Returns a point at the given angle from the anchor, at a radius of a quarter of the visible
	 * height times interpolationRate; angle 0 points along +y. Example: height 800 and rate 0.5
	 * give 200 * 0.5 = 100, so angle 90 gives x = 100 and y about 0. The height is divided by 4 in
	 * integer arithmetic first, so 802 also gives 200.
	 */
	GeoUtils.GeoPoint offsetForAngle(double angle, double interpolationRate) {
		GeoUtils.GeoPoint point = new GeoUtils.GeoPoint();
		Rect bounds = new Rect();
		getLocalVisibleRect(bounds);
		float radius = (float) (bounds.height() / 4 * interpolationRate);
		double rad = Math.toRadians(angle);
		point.x = Math.sin(rad) * radius;
		point.y = Math.cos(rad) * radius;
		return point;
	}
	
	private static int sentinelValue = 998;

    /**
     * Filled lazily by getMetrics and then kept for the view's lifetime.
     */
    private DisplayMetrics metrics = null;
    
    /**
     * Afterwards renderer is null, so any method that reaches renderer must not be called.
     */
    public void release() {
    	renderer.detach();
    	renderer = null;
    	host = null;
    }
    
    // Drains all pending EGL errors.
    private static void checkEglError(String prompt, EGL10 egl) {
        while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
        }
    }
    
	/**
	 * Creates and destroys the GL context and records the current one in a static field that
	 * requestRender inspects.
	 */
	private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		
		public static EGLContext currentContext;
		
        private static int contextClientVersion = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            Log.w("RALROVEX", "creating OpenGL ES 2.0 context");
            checkEglError("Before eglCreateContext", egl);
            // Pairs the client-version attribute with 2 to request an ES 2.0 context; the list
            // ends with EGL_NONE.
            int[] attrib_list = {contextClientVersion, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            // Static, so it tracks the most recently created context across all MapView instances.
            currentContext = context;
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                EGLContext context) {
            Log.w("RALROVEX", "destroying OpenGL ES 2.0 context");
            // Cleared before the context is destroyed.
            currentContext = null;
            egl.eglDestroyContext(display, context);
        }
	}
    
    MapHost host;
    MapRenderer renderer;
	
	/**
	 * Builds the view with an opaque surface; useFallbackChooser picks the multi-spec
	 * FallbackConfigChooser instead of the exact RGB565 ComponentConfigChooser.
	 */
	public MapView(MapHost host, boolean useFallbackChooser) {
		super(host.getContext());
		this.host = host;
		configure(false, 0, 0, useFallbackChooser);
	}
	
	private void configure(boolean translucent, int nsamples, int debugFlags, boolean useFallbackChooser) {
        // Asks to keep the EGL context across pauses; the platform may still drop it, in which
        // case onSurfaceCreated runs initScene again.
        setPreserveEGLContextOnPause(true);

        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLContextFactory(new ContextFactory());
        
        if (!useFallbackChooser)
        	setEGLConfigChooser(new ComponentConfigChooser(5,6,5,0,16,0));
        else
        	setEGLConfigChooser(new FallbackConfigChooser());

        // Set the renderer responsible for frame rendering
        renderer = new MapRenderer(host, this);
        
        // setRenderer starts the GL thread; the context factory and config chooser above must be
        // set before it, as GLSurfaceView throws otherwise.
        setRenderer(renderer);
        // Frames are drawn only on requestRender, so every state change must request one;
        // updateAnimation requests the next frame itself while an animation runs.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
    
	/**
	 * Runs on the GL thread. It reports ready only after the surface callbacks and until the next
	 * pause, and on each frame fills view.pendingState and forwards it to NativeBridge.
	 */
	public static class MapRenderer implements Renderer {

		MapHost host;
		MapView view;
		boolean surfaceReady = false;
		/**
		 * Set by pause and cleared only in onSurfaceChanged, since resume does nothing.
		 */
		boolean paused = false;
		
		public MapRenderer(MapHost host, MapView view) {
			this.host = host;
			this.view = view;
		}
		
		public void detach() {
			host = null;
			view = null;
		}
		
		/**
		 * Gates every queued call in MapView: false before the first surface exists and after a
		 * pause until the surface is reported again.
		 */
		boolean isReady() {
			return surfaceReady && !paused;
		}
		
		public void pause() {
			paused = true;
		}
		
		public void resume() {
			
		}
		
		/**
		 * Written on the GL thread each frame; volatile so other threads see the latest value.
		 */
		public volatile long lastFrameTime = 0;
		int viewWidth = 0;
		int viewHeight = 0;
		public DisplayMetrics metrics = null;
		
	    int getDensityDpi() {
	    	return view.getMetrics().densityDpi;
	    }
	    
	    /**
	     * Returns a quarter of the shorter screen side in pixels, capped at 0.8 inch using that
	     * side's dpi. Example: portrait width 1080 at xdpi 400 gives 270, which is 0.675 inch and
	     * stays; landscape height 720 at ydpi 200 gives 180, 0.9 inch, capped to 160.
	     */
	    int getRadarSize() {
	    	DisplayMetrics m = view.getMetrics();
	    	float dpi;
	    	int pixels;
	    	if (m.heightPixels < m.widthPixels) {
	    		dpi = m.ydpi;
	    		pixels = m.heightPixels;
	    	} else {
	    		dpi = m.xdpi;
	    		pixels = m.widthPixels;
	    	}
	    	int size = pixels / 4;
	    	if ((size / dpi) > 0.8)
	    		size = (int) (0.8 * dpi);
	    	return size;
	    }


		/**
		 * Runs on the GL thread when the surface is created and on refreshMap; native state is
		 * released first so all textures are loaded again.
		 */
		public void initScene() {
			NativeBridge.release();
			
			int dpi = getDensityDpi();
			
			// Above 160 dpi the scale grows by 0.3 for every further 320 dpi.
			float scaling = 160;
			if (dpi > scaling)
				scaling = scaling * ((dpi - 160.0f) / 320.0f * 0.3f + 1.0f);
			NativeBridge.setScaledDpi((int) scaling);
			host.showSettings();
			
			// Texture id -1 sends the compass bitmap through writeBuffer rather than
			// processBuffer.
			loadBitmapTexture(ResourceIds.drawable.compass, -1);

			
			NativeBridge.setRadarSize(getRadarSize());
			
			// Ids 0 to 3 go through processBuffer as numbered textures.
			loadBitmapTexture(ResourceIds.drawable.gps_nappi, 0);
			loadBitmapTexture(ResourceIds.drawable.gps_nuoli, 1);
			loadBitmapTexture(ResourceIds.drawable.nuoli, 2);
			loadBitmapTexture(ResourceIds.drawable.roles, 3);
		}

		@Override
		public void onDrawFrame(GL10 gl) {

			// pendingState is filled under its own lock because animateTo and animateCompass copy
			// from it on other threads.
			MapState state = view.pendingState;
			
			lastFrameTime = System.currentTimeMillis();
			
			// While an animation runs, the frame uses ownState as just advanced by
			// updateAnimation; otherwise it uses the committed mapState.
			if (view.isAnimating()) {
				view.updateAnimation();
				synchronized (state) {
					state.copyFrom(view.ownState);
				}
				if (state.rotation != state.heading) {
				}
			} else {
				synchronized (state) {	
					view.readState(state);
				}
				if (state.rotation != state.heading) {
				}
			}

			//Adjust view according to last values
			
			if (state.mode == MapMode.OwnLocation) {
				
				NativeBridge.shutdown();
				NativeBridge.flush();
				
				// The heading is offset by 45 degrees before the radian conversion, and pitch is
				// passed only in this mode.
				NativeBridge.setViewport(state.anchorX, state.anchorY, (float) Math.toRadians(state.heading - 45), state.pitch, state.tilt, state.followLocation);
			} else if (state.mode == MapMode.CompassLocation) {
				
				NativeBridge.shutdown();
				NativeBridge.startNative();
				// Compass mode passes the heading without offset and without pitch.
				NativeBridge.setViewport(state.anchorX, state.anchorY, (float) Math.toRadians(state.heading), state.tilt, state.followLocation);
			} else if (state.mode == MapMode.Radar) {
				
				NativeBridge.flush();
				NativeBridge.startNative();
				// Radar mode sends only the sweep angle, converted to radians.
				NativeBridge.setRadarAngle((float) Math.toRadians(state.radarAngle));
			} else {

				NativeBridge.shutdown();
				NativeBridge.flush();

				NativeBridge.startNative();
			}
			
			// Every mode then sets the center, the rotation in radians and the scale.
			NativeBridge.setLocation(state.centerX, state.centerY, state.centerZ, (float) Math.toRadians(state.rotation));
			NativeBridge.setScale(state.scale);
			
			NativeBridge.clear();
			
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			
			// The size is kept so refreshMap can resend it without a new surface callback.
			viewWidth = width;
			viewHeight = height;
			// Clearing paused here is what makes the view ready again after onPause, since resume
			// leaves it set.
			paused = false;
			
			NativeBridge.setViewSize(width, height);
			NativeBridge.setMapBounds((float) host.getLongitude(), (float) host.getBearing(), (float) host.getAccuracy(), (float) host.getLatitude());
			host.refreshFix();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			initScene();
			// surfaceReady is set only after initScene has finished loading the scene.
			surfaceReady = true;
			
			host.clearTrace();
		}

		// Copies the bitmap pixel by pixel into an RGBA buffer and hands it to the native side.
		private void loadBitmapTexture(int resourceId, int textureId) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// ARGB_8888 with no scaling keeps one 32-bit pixel per source pixel at the resource's
			// own size, matching the 4-bytes-per-pixel buffer.
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inScaled = false; // Do not scale given image.
			Bitmap b = BitmapFactory.decodeResource(host.getContext().getResources(), resourceId, opts);
			byte[] pixels = new byte[b.getWidth() * b.getHeight() * 4]; // 4 bytes for rgba per pixel.
			int sx = b.getWidth();
			int pos = 0;
			for (int y = 0; y < b.getHeight(); ++y) {
				for (int x = 0; x < b.getWidth(); ++x) {
					int pixel = b.getPixel(x, y);
					// put into buffer combining to rgba token 
					pos = y * sx + x;

					pixels[pos * 4] = (byte) Color.red(pixel);
					pixels[pos * 4 + 1] = (byte) Color.green(pixel);
					pixels[pos * 4 + 2] = (byte) Color.blue(pixel);
					pixels[pos * 4 + 3] = (byte) Color.alpha(pixel);
				}
			}
			if (textureId > -1)
				NativeBridge.processBuffer(pixels, b.getWidth(), b.getHeight(), textureId);
			else
				NativeBridge.writeBuffer(pixels, b.getWidth(), b.getHeight());
		}
	}		

	/**
	 * Tries a multisampled spec, then a coverage-sampled spec, then a plain spec,
	 * and picks the first returned config with a 5 bit red channel, else the first returned config.
	 */
	public static class FallbackConfigChooser implements GLSurfaceView.EGLConfigChooser {
		// Set when only the coverage-sampled spec matched.
		private boolean useFallback = false;
		/**
		 * One-slot scratch array shared by the counting calls and getConfigAttrib.
		 */
		private int[] configAttribs;
		
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, attribute, configAttribs)) {
				return configAttribs[0];
			}
			return defaultValue;
		}
		
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Allocated per call; num_config below aliases this same array.
			configAttribs = new int[1];
			EGLConfig[] configs = null;
			int[] configSpec =
			    {
			        EGL10.EGL_RED_SIZE, 5,
			        EGL10.EGL_GREEN_SIZE, 6,
			        EGL10.EGL_BLUE_SIZE, 5,
			        EGL10.EGL_DEPTH_SIZE, 16,
			        EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
			        EGL10.EGL_SAMPLE_BUFFERS, 1,
			        EGL10.EGL_SAMPLES, 2,
			        EGL10.EGL_NONE
			    };
			int[] num_config = configAttribs;
			// A null config array with size 0 only counts the matches into num_config[0].
			boolean result = egl.eglChooseConfig(display, configSpec, null, 0, num_config);
			if (!result)
			{
			    throw new IllegalArgumentException("eglChooseConfig failed");
			}

			int numConfigs = num_config[0];
			// No multisampled match: retry with the coverage-sample attributes, and if that
			// matches nothing either, with no sampling attributes at all.
			if (numConfigs <= 0)
			{
				configSpec =
				    new int[] {
				        EGL10.EGL_RED_SIZE, 5,
				        EGL10.EGL_GREEN_SIZE, 6,
				        EGL10.EGL_BLUE_SIZE, 5,
				        EGL10.EGL_DEPTH_SIZE, 16,
				        EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
				        0x30E0, 1, // EGL_COVERAGE_BUFFERS_NV
				        0x30E1, 2, // EGL_COVERAGE_SAMPLES_NV
				        EGL10.EGL_NONE
				    };
				num_config = configAttribs;
				result = egl.eglChooseConfig(display, configSpec, null, 0, num_config);
				if (!result)
				{
				    throw new IllegalArgumentException("2nd eglChooseConfig failed");
				}
				numConfigs = num_config[0];
				if (numConfigs <= 0)
				{
					configSpec =
					    new int[] {
					        EGL10.EGL_RED_SIZE, 5,
					        EGL10.EGL_GREEN_SIZE, 6,
					        EGL10.EGL_BLUE_SIZE, 5,
					        EGL10.EGL_DEPTH_SIZE, 16,
					        EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
					        EGL10.EGL_NONE
					    };
					num_config = configAttribs;
					result = egl.eglChooseConfig(display, configSpec, null, 0, num_config);
					if (!result)
					{
					    throw new IllegalArgumentException("3rd eglChooseConfig failed");
					}
					numConfigs = num_config[0];
					if (numConfigs <= 0)
					{
						throw new IllegalArgumentException("No configs match configSpec");
					}
				}
				else
				{
					useFallback = true;
				}
			}
			
			// Whichever spec produced the count is queried again to fetch the configs themselves.
			configs = new EGLConfig[numConfigs];
			result = egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
			if (!result)
			{
			    throw new IllegalArgumentException("data eglChooseConfig failed");
			}
			
			EGLConfig config = null;

			int choosedIndex = 0;
			// Example: if the configs report red sizes 8, 5, 5, index 1 is chosen; if none is 5,
			// index 0 stays.
			for ( int i = 0; i < configs.length; i++ )
			{
				if (getConfigAttrib( egl, display, configs[i], EGL10.EGL_RED_SIZE, 0 ) == 5)
				{
					choosedIndex = i;
					break;
				}
			}
			// configs is not empty here, because every path that reaches this point has checked
			// numConfigs to be positive.
			config = configs.length > 0 ? configs[choosedIndex]: null;
			if (config == null) {
				throw new IllegalArgumentException("No config chosen");
			}
			return config;
		}
	}
	
	/**
	 * Picks a config with the exact requested color sizes and at least the requested depth and stencil sizes.
	 */
	private static class ComponentConfigChooser implements GLSurfaceView.EGLConfigChooser {

		private static int renderableType = 4;
		/**
		 * The query only requires at least 4 bits per color and the ES 2 renderable type; exact
		 * sizes are enforced afterwards in findMatchingConfig.
		 */
		private static int[] configSpec = {
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_BLUE_SIZE, 4,
			EGL10.EGL_RENDERABLE_TYPE, renderableType,
			EGL10.EGL_NONE
		};

		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;

		public ComponentConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
				int depthSize, int stencilSize) {
			this.redSize = redSize;
			this.greenSize = greenSize;
			this.blueSize = blueSize;
			this.alphaSize = alphaSize;
			this.depthSize = depthSize;
			this.stencilSize = stencilSize;
		}

		/**
		 * Per-instance scratch slot for eglGetConfigAttrib results.
		 */
		private int[] scratch = new int[1];

		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, attribute, scratch)) {
				return scratch[0];
			}
			return defaultValue;
		}

		// Linear search for the first config that meets the requirements.
		public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			// Depth and stencil are checked as minimums, then color and alpha must match exactly;
			// with this view's 5, 6, 5, 0, 16, 0, an RGB565 config with depth 24 passes and an
			// RGBA8888 one does not. Returns null if nothing passes.
			for (EGLConfig config : configs) {
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				if ((d >= depthSize) && (s >= stencilSize)) {
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
					if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
						return config;
					}
				}
			}
			return null;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num_config = new int[1];
			// The first call only counts matches; the second fills the array.
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);
			return findMatchingConfig(egl, display, configs);
		}
	}
	
	/**
	 * The native calls run on the GL thread via queueEvent; when the view is not ready the call is
	 * dropped, not deferred.
	 */
	public void setZoom(final float zoom) {
		if (isViewReady()) {
			queueEvent(new Runnable() {
				public void run() {
					NativeBridge.setZoom(zoom);
					NativeBridge.initialize();
		            requestRender();
				}
			});
		}
	}
	
	/**
	 * Starts a radar sweep: scaleRate becomes the sweep rate in degrees per second, the start
	 * instant is now, and the target end is a day away, so only beginAnimation(false) stops it.
	 */
	public void animateTo(float scaleRate, double newX, double newY, double newAngle) {
		
		// ownState starts from the last frame's state, copied under pendingState's lock.
		synchronized (pendingState) {		
			ownState.copyFrom(pendingState);
		}
		animStart.sweepRate = scaleRate;
		animStart.endTime = System.currentTimeMillis();
		animStart.compassEndTime = animStart.endTime;
		animStart.targetZ = newAngle;
		animStart.targetRotation = ownState.rotation;
		animStart.targetX = newX;
		animStart.targetY = newY;
		animStart.mode = AnimationMode.RadarAnimation;
		animStart.finished = false;
		animStart.targetScale = 0;
		
		animTarget.sweepRate = animStart.sweepRate;
		animTarget.endTime = animStart.endTime + 24 * 3600 * 1000; // one day.. will be ended earlier.
		animTarget.targetZ = newAngle;
		animTarget.targetRotation = animStart.targetRotation;
		animTarget.compassEndTime = 0;
		animTarget.targetX = newX;
		animTarget.targetY = newY;
		animTarget.mode = AnimationMode.RadarAnimation;
		animTarget.finished = false;
		animTarget.targetScale = animStart.targetScale;

		requestRender();
	}
	
	public void setViewSize(final int width, final int height) {
		if (isViewReady()) {
			queueEvent(new Runnable() {
				public void run() {
					NativeBridge.setSize(width, height);
		            requestRender();
				}
			});
		}
	}
	
	// Working copy of the state used while animating.
	MapState ownState = new MapState();
	
	/**
	 * Orbits the view around (lon, lat): zoom follows the duration, while the rotation runs at
	 * rotationSpeed degrees per second toward angle, taking the shorter way round.
	 */
	public void animateCompass(long duration, double rotationSpeed, double zoom, float angle, double lon, double lat) {
		
		synchronized (pendingState) {		
			ownState.copyFrom(pendingState);
		}
		animStart.endTime = System.currentTimeMillis();
		// begin immediately..
		animStart.compassEndTime = animStart.endTime;
		animStart.targetZ = ownState.centerZ;
		animStart.targetRotation = ownState.rotation;
		animStart.targetX = lon;
		animStart.targetY = lat;
		animStart.mode = AnimationMode.CompassRotation;
		animStart.finished = false;
		animStart.targetScale = ownState.scale;
		
		// Example: rotation 350 and angle 10 give diff -340, corrected to (360 - 350) + 10 = 20,
		// target 370; rotation 10 and angle 350 give 340, corrected to -10 - 10 = -20, target -10.
		double diff = angle - ownState.rotation;
		
		// rotate the shorter way round
		if (diff > 180.0) {
			diff = -ownState.rotation - (360.0f - angle);
		} else if (diff < -180.0) {
			diff = (360.0f - ownState.rotation) + angle;
		}
		
		animTarget.endTime = animStart.endTime + duration;
		animTarget.targetZ = zoom;
		animTarget.targetRotation = (float) (ownState.rotation + diff);
		// The rotation takes |diff| / rotationSpeed seconds: 20 degrees at 40 per second ends 500
		// ms after the start.
		animTarget.compassEndTime = (long) (animStart.compassEndTime + 1000.0 * (Math.abs(diff) / rotationSpeed));
		animTarget.targetX = lon;
		animTarget.targetY = lat;
		animTarget.mode = AnimationMode.CompassRotation;
		animTarget.finished = false;
		animTarget.targetScale = ownState.scale;

		requestRender();
	}
	
	/**
	 * Moves center, zoom and scale linearly over duration, while the rotation is set straight to
	 * angle from the first frame. Unlike the other animate calls, the start comes from the
	 * committed mapState, not pendingState.
	 */
	public void animateLocation(long duration, double zoom, float angle, double lon, double lat, float scale) {
		
		readState(ownState);
		animStart.endTime = System.currentTimeMillis();
		// begin immediately..
		animStart.compassEndTime = animStart.endTime;
		animStart.targetZ = ownState.centerZ;
		animStart.targetRotation = ownState.rotation;
		animStart.targetX = ownState.centerX;
		animStart.targetY = ownState.centerY;
		animStart.mode = AnimationMode.LocationAndScale;
		animStart.finished = false;
		animStart.targetScale = ownState.scale;
		
		animTarget.endTime = animStart.endTime + duration;
		// compassEndTime equals endTime, so the compass fraction in updateAnimation matches the
		// location fraction.
		animTarget.compassEndTime = animTarget.endTime;
		animTarget.targetZ = zoom;
		animTarget.targetRotation = angle;
		animTarget.targetX = lon;
		animTarget.targetY = lat;
		animTarget.finished = false;
		animTarget.mode = AnimationMode.LocationAndScale;
		animTarget.targetScale = scale;
		
		requestRender();
	}
	/**
	 * Copies the whole committed state under mapState's lock.
	 */
	public void readState(MapState state) {
		synchronized (mapState) {
			state.copyFrom(mapState);
		}
	}
	
	/**
	 * animTarget is read each frame; animStart holds the start values and the start instant.
	 */
	MapAnimation animTarget = new MapAnimation();
	MapAnimation animStart = new MapAnimation();

	/**
	 * On the GL thread, clears the native textures, adds each name in list order, then requests a
	 * frame.
	 */
	public void loadTextures(final AbstractList<String> names) {
		if (isViewReady()) {
			queueEvent(new Runnable() {
				public void run() {
					NativeBridge.reset();
					for (int i = 0; i < names.size(); ++i)
						NativeBridge.addTexture(names.get(i));
					NativeBridge.stopNative();
		            requestRender();
				}
			});
		}
	}
	

	/**
	 * Queries the default display's metrics once; the renderer calls this from the GL thread.
	 */
	public DisplayMetrics getMetrics() {
		if (metrics == null) {
            WindowManager wm = (WindowManager) host.getContext().getSystemService(Context.WINDOW_SERVICE);
	        metrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(metrics);
		}
		return metrics;
	}
	
	/**
	 * Unlike setRouteLayer, this call and the other plain layer toggles call NativeBridge directly
	 * on the caller's thread and request no frame.
	 */
	public void setTrackLayer(boolean state) {
		if (!state)
			NativeBridge.hideLayer(NativeBridge.TRACK_LAYER);
		else
			NativeBridge.showLayer(NativeBridge.TRACK_LAYER);
	}
	

	/**
	 * Reloads the scene on the GL thread and replays onSurfaceChanged's native calls with the
	 * stored size.
	 */
	public void refreshMap() {
		if (isViewReady()) {
			queueEvent(new Runnable() {
				public void run() {
					renderer.initScene();
					NativeBridge.setViewSize(renderer.viewWidth, renderer.viewHeight);
					NativeBridge.setMapBounds((float) host.getLongitude(), (float) host.getBearing(), (float) host.getAccuracy(), (float) host.getLatitude());
					NativeBridge.initialize();
					host.refreshFix();
		            requestRender();
				}
			});
		}
	}

	public boolean isViewReady() {
		return renderer.isReady();
	}
	
	public boolean isAnimatingLocation() {
		return animTarget.mode == AnimationMode.LocationAndScale && !animTarget.finished;
	}
	
	public boolean isAnimating() {
		return !animTarget.finished;
	}
	
    /**
     * After this the renderer stays not ready until the next onSurfaceChanged.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	renderer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        renderer.resume();
    }

	/**
	 * Advances the running animation by wall-clock time, commits the result to mapState and the
	 * host, and requests the next frame. Returns false only on the frame that completes a location
	 * or compass animation.
	 */
	boolean updateAnimation() {

        boolean continueAnimation = true;
        long curTime = System.currentTimeMillis();
		
        // read actual state first
        readState(ownState);
        
        if (animStart.mode == AnimationMode.RadarAnimation) {
            // sweepRate acts as degrees of sweep per second: 2500 ms at 90 gives 225. This branch
            // never sets finished, so a radar run lasts until beginAnimation(false).
            double rotationAngle = (curTime - animStart.endTime) * (double) animStart.sweepRate / 1000.0;
            ownState.radarAngle = (float) GeoUtils.normalizeAngle(rotationAngle);
	        // Radar mode commits only the own-location group, which carries radarAngle.
	        setOwnLocationMapState(ownState);
        } else {
        	
        	boolean locationMode = animStart.mode == AnimationMode.LocationAndScale;
        	
            // A compass run lasts until compassEndTime while fraction is still measured against
            // endTime. When the rotation outlasts the duration, fraction stays at 1 from endTime
            // on. A zero diff ends the run on its first frame.
            if ((locationMode && curTime < animTarget.endTime) || (animStart.mode == AnimationMode.CompassRotation && curTime < animTarget.compassEndTime)) {
    
				// Location/scale and rotation run on their own timeframes.
	            
				//time fraction
				double fraction = curTime >= animTarget.endTime ? 1.0 : (double)(curTime - animStart.endTime) / (animTarget.endTime - animStart.endTime);
				// Example: with a start of 0, endTime 1000 and compassEndTime 500, at 250 fraction
				// is 0.25 and compass is 0.5.
				double compass = (double)(curTime - animStart.compassEndTime) / (animTarget.compassEndTime - animStart.compassEndTime);
				
	            //interpolation
	            ownState.centerZ = animStart.targetZ + (animTarget.targetZ - animStart.targetZ) * fraction;
	            ownState.scale = animStart.targetScale + (float) fraction * (animTarget.targetScale - animStart.targetScale);
	            if (locationMode) {
		            ownState.centerX = animStart.targetX + (animTarget.targetX - animStart.targetX) * fraction;
		            ownState.centerY = animStart.targetY + ((animTarget.targetY - animStart.targetY) * fraction);
		            ownState.rotation = animTarget.targetRotation;
	            } else {
		            // Start rotation plus compass times the signed difference, then normalized.
		            ownState.rotation = (float) GeoUtils.normalizeAngle(animStart.targetRotation + ((animTarget.targetRotation - animStart.targetRotation) * compass));
		            ownState.heading = ownState.rotation;
		           
		    		// The view center is offset from the anchor (the target lon/lat) along the
		    		// current rotation, with a radius scaled by the interpolated zoom.
		    		GeoUtils.GeoPoint point = offsetForAngle(ownState.rotation, ownState.centerZ);
		            ownState.centerX = animTarget.targetX + point.x;
		            ownState.centerY = animTarget.targetY + point.y;
		    		
					ownState.anchorX = animTarget.targetX;
					ownState.anchorY = animTarget.targetY;
		    		
		    		setOwnLocationMapState(ownState);
	            }
	            setMapState(ownState);
	            
	            host.applyMapState(ownState.centerX, ownState.centerY, ownState.centerZ, ownState.rotation);
	            
	            
	        } else {
	          	// Animation has ended
	            ownState.centerZ = animTarget.targetZ;
	            ownState.centerX = animTarget.targetX;
	            ownState.centerY = animTarget.targetY;
	            ownState.scale = animTarget.targetScale;
	            if (locationMode) {
	            	ownState.rotation = animTarget.targetRotation;
	            } else {
	            	ownState.rotation = animTarget.targetRotation;
	            	ownState.heading = ownState.rotation;
		            
		    		GeoUtils.GeoPoint point = offsetForAngle(ownState.rotation, ownState.centerZ);
		            ownState.centerX = animTarget.targetX + point.x;
		            ownState.centerY = animTarget.targetY + point.y;
					ownState.anchorX = animTarget.targetX;
					ownState.anchorY = animTarget.targetY;
		    		
		    		setOwnLocationMapState(ownState);
	            }
	            // Set before host.onStart, so the host already sees isAnimating as false.
	            animTarget.finished = true;
	            
	            setMapState(ownState);
	            
	            host.applyMapState(ownState.centerX, ownState.centerY, ownState.centerZ, ownState.rotation);
				
	    		host.onStart();
	            
	    		continueAnimation = false;
	        }
        }

        requestRender();
		
		return continueAnimation;
	}

	/**
	 * Stops a running animation by moving both end instants to now, calling host.onStart either
	 * way. With silent true, the next frame takes the ended branch, snaps to the target and calls
	 * host.onStart again; with silent false, the run is marked finished at once, the view stays
	 * where it is, and a radar sweep stops too.
	 */
	public void beginAnimation(boolean silent) {
		if (!animTarget.finished) { // In case of animation in progress..
			// stop animation
			long curTime = System.currentTimeMillis();
			animTarget.endTime = curTime;
			animTarget.compassEndTime = curTime;
			if (!silent) {
				animStart.finished = true;
				animTarget.finished = true;
			}
    		host.onStart();
		}
	}
	
	// State handed to the renderer for the current frame.
	public MapState pendingState = new MapState();

	/**
	 * Replaces the whole committed state, both groups.
	 */
	public void setState(MapState state) {
		synchronized (mapState) {
			mapState.copyFrom(state);
		}
	}
	
	public void setMapState(MapState state) {
		synchronized (mapState) {
			mapState.copyView(state);
		}
	}

	/**
	 * Lets radar writers touch only radarAngle.
	 */
	public void setRadarMapState(MapState state) {
		synchronized (mapState) {
			mapState.copyRadar(state);
		}
	}
	
	public void setOwnLocationMapState(MapState state) {
		synchronized (mapState) {
			mapState.copyOwn(state);
		}
	}
	
	/**
	 * Logs a stack trace when asked to render while not ready, or while the recorded context
	 * equals EGL_NO_CONTEXT, but requests the frame regardless.
	 */
	@Override
	public void requestRender() {
		if (isViewReady()) {
    		if (EGL10.EGL_NO_CONTEXT.equals(ContextFactory.currentContext)) {
    			Log.wtf("RALROVEX OPENGL", "WE HAVE NO CONTEXT ALTHOUGH VIEW IS READY!!!");
    			Exception e = new Exception();
    			e.printStackTrace();
    		}
		} else {
			Log.wtf("RALROVEX OPENGL", "CALLING REQUEST RENDER ALTHOUGH VIEW IS NOT READY!!!");
			Exception e = new Exception();
			e.printStackTrace();
		}
		super.requestRender();
	}
	
	public void setCompassLayer(boolean state) {
		if (!state)
			NativeBridge.hideLayer(NativeBridge.COMPASS_LAYER);
		else
			NativeBridge.showLayer(NativeBridge.COMPASS_LAYER);
	}

	/**
	 * Queues a native resume call followed by a frame.
	 */
	public void clearOverlay() {
		if (isViewReady()) {
			queueEvent(new Runnable() {
				public void run() {
					NativeBridge.resume();
		            requestRender();
				}
			});
		}
	}

	public void setNavLayer(boolean state) {
		if (!state)
			NativeBridge.hideLayer(NativeBridge.NAV_LAYER);
		else
			NativeBridge.showLayer(NativeBridge.NAV_LAYER);
	}

	/**
	 * Unlike the other queued calls, this requests no frame afterwards.
	 */
	public void resetScene() {
		if (isViewReady()) {
			queueEvent(new Runnable() {
				public void run() {
					NativeBridge.reset();
				}
			});
		}
	}

	public void setGridLayer(boolean state) {
		if (!state)
			NativeBridge.hideLayer(NativeBridge.GRID_LAYER);
		else
			NativeBridge.showLayer(NativeBridge.GRID_LAYER);
	}

	/**
	 * Toggles the route layer on the GL thread, then reinitializes the native side and requests a
	 * frame.
	 */
	public void setRouteLayer(final boolean state) {
		if (isViewReady()) {
			queueEvent(new Runnable() {
				public void run() {
					if (!state)
						NativeBridge.hideLayer(NativeBridge.ROUTE_LAYER);
					else
						NativeBridge.showLayer(NativeBridge.ROUTE_LAYER);
					NativeBridge.initialize();
		            requestRender();
				}
			});
		}
	}
}
