/*
 * Live wallpaper base that owns one renderer and one render thread for the whole service and
 * forwards each engine's surface, visibility, scroll, touch and sensor events to that renderer.
 * onCreate builds both through createRenderer and starts the thread. Each WallpaperEngine records
 * its surface in an EglSurfaceState; when it becomes visible, it makes itself the active engine,
 * hands that surface to the thread, resumes the thread and registers its listeners. Only the
 * active engine pauses the thread and unregisters listeners when hidden, so an engine hidden after
 * another became visible leaves the shared thread running. Accelerometer readings are low-pass
 * filtered and, with magnetic field readings, turned into device orientation angles.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public abstract class BaseWallpaperService<DerivedRenderer extends RenderCallbacks> extends WallpaperService {
	/**
	 * Shared by every engine the service creates.
	 */
	protected DerivedRenderer renderer;
	private RendererThread renderThread;
	/**
	 * Master switch for scrolling the scene by launcher offsets or touch.
	 */
	protected boolean offsetsEnabled = true;
	/**
	 * Service-wide, so every engine reads and writes the same flag. While true, launcher offsets
	 * are not forwarded and touch drives scrolling; onOffsetsChanged clears it once the launcher
	 * reports a real offset change.
	 */
	private boolean offsetsActive = true;

	/**
	 * Turns the device tilt angle into a renderer rotation. ORIENTATION_UNKNOWN resets the
	 * rotation to 0. With rotationCompensation on, the display rotation is added and wrapped: a
	 * reading of 300 on a display at ROTATION_90 gives 390 % 360 = 30.
	 */
	private class OrientationListener extends OrientationEventListener {
		WallpaperEngine engine;
		private boolean enabled;
		private boolean rotationCompensation;
		private Display display;

		public boolean isEnabled() { return enabled; }

		protected OrientationListener() {
			super(null);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation==OrientationEventListener.ORIENTATION_UNKNOWN)
				engine.getService().renderer.setRotation(0);
			else {
				if (rotationCompensation) {
					switch (EngineUtils.getDisplayRotation(display)) {
						case Surface.ROTATION_90: orientation += 90; break;
						case Surface.ROTATION_180: orientation += 180; break;
						case Surface.ROTATION_270: orientation += 270; break;
					}
					orientation = orientation%360;
				}
				
				engine.getService().renderer.setRotation(orientation);
			}
		}
	}



	/**
	 * Feeds accelerometer readings to the renderer as a smoothed vector plus its fast-changing
	 * part, and fires onAccelChanged on sharp movement. When magnet handling is on, it also stores
	 * raw readings on the engine and derives azimuth, pitch and roll in degrees.
	 */
	private class SensorListener implements SensorEventListener {
		WallpaperEngine engine;
		private boolean accelEnabled, linearEnabled, magnetEnabled;
		
		public boolean isEnabled() {
			return accelEnabled || linearEnabled || magnetEnabled; }
		public boolean isLinearEnabled() { return linearEnabled; }
		public boolean isMagnetEnabled() { return magnetEnabled; }
		
		private long lastTimestamp;
		private Vec3 smoothedAccel, accelDelta;
		
		private Vec3 gravityVec;

		private Vec3 linearAccel;

		/**
		 * Compared against the squared length of linearAccel, so it is in squared acceleration
		 * units.
		 */
		private float linearThreshold;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
		/**
		 * Reused buffers that SensorManager fills in place on every event.
		 */
		private float[] rotationMatrix;
		private float[] inclinationMatrix;
		private float[] remappedMatrix;
		private float[] orientationValues;
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			    final double dT;
			    
				// The first event seeds the filter with the raw reading; dT then comes out 0, the
				// blend weight is 1 and the delta is zero, so no jump is reported.
				if(lastTimestamp == 0) {
					lastTimestamp = event.timestamp;
					smoothedAccel.set(event.values[0], event.values[1], event.values[2]);
			    } 
			    
					dT = (event.timestamp-lastTimestamp) * 1e-09; // 1sec=1e9nanoseconds
					lastTimestamp = event.timestamp;
					
					final double cutoffFrequency = 0.08333333333333333; //cuttoff period in seconds
					
					// low-pass filter the accelerometer; the delta keeps the fast changes
					float a = (float) (cutoffFrequency/(dT+cutoffFrequency));
					// Example: at 50 Hz dT is 0.02 s, so a = 0.0833 / 0.1033 ≈ 0.81 and each
					// reading moves the smoothed value about 19% of the way; slower delivery
					// lowers a and follows the raw value faster.
					smoothedAccel.x = (a) * smoothedAccel.x + (1f-a) * event.values[0];
					smoothedAccel.y = (a) * smoothedAccel.y + (1f-a) * event.values[1];
					smoothedAccel.z = (a) * smoothedAccel.z + (1f-a) * event.values[2];

					accelDelta.x = event.values[0] - smoothedAccel.x;
					accelDelta.y = event.values[1] - smoothedAccel.y;
					accelDelta.z = event.values[2] - smoothedAccel.z;
					
					
				engine.getService().renderer.onSensorValues(smoothedAccel, accelDelta);
				
				if (isLinearEnabled()) {
					// gravityVec slowly tracks the delta at 1/60 per event and is subtracted from
					// it, leaving the short spike; a spike of length 3 gives 9, which is compared
					// with linearThreshold.
					Vec3.addScaled(gravityVec, gravityVec, accelDelta, 1f/60f);
					Vec3.subtract(linearAccel, accelDelta, gravityVec);
					float val = linearAccel.length();
					val  = val*val;
					
					if (val>linearThreshold) {
						engine.getService().renderer.onAccelChanged();
					}
				}
				
				
				if (isMagnetEnabled()) {
					// Raw, unfiltered readings are kept for the rotation matrix; hasAccel and
					// hasMagnet hold it back until both sensors have reported since the last
					// visibility change.
					engine.hasAccel = true; 
					engine.gravity[0] = event.values[0];
					engine.gravity[1] = event.values[1];
					engine.gravity[2] = event.values[2];
				}
			}
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				if (isMagnetEnabled()) {
					engine.hasMagnet = true;
					engine.geomagnetic[0] = event.values[0];
					engine.geomagnetic[1] = event.values[1];
					engine.geomagnetic[2] = event.values[2];
				}
			}
			
			// remap the rotation matrix to the current display rotation
			if (isMagnetEnabled() && engine.hasAccel && engine.hasMagnet) {
				// getRotationMatrix returns false for unusable input, such as free fall, and the
				// renderer then gets no new angles. The remap keeps the angles relative to the
				// screen as it is currently rotated; getOrientation yields radians, which are
				// converted to degrees.
				if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, engine.gravity, engine.geomagnetic)) {
					switch (EngineUtils.getDisplayRotation(((WindowManager) engine.getService().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())) {
						default:case Surface.ROTATION_0:
							SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
							break;
						case Surface.ROTATION_90:
							SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
							break;
						case Surface.ROTATION_180:
							SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
							break;
						case Surface.ROTATION_270:						
							SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
							break;
					}
					
					SensorManager.getOrientation(remappedMatrix, orientationValues);
					
					
					engine.getService().renderer.setOrientation((float)Math.toDegrees(orientationValues[0]), (float)Math.toDegrees(orientationValues[1]), (float)Math.toDegrees(orientationValues[2]));
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public class WallpaperEngine extends Engine {
		/**
		 * Set by the first non-preview offset report; later reports are compared with it.
		 */
		private boolean initialOffsetSet;
		private float baseOffset;
		private boolean touchEnabled;

		private SensorListener accelListener = null;
		private OrientationListener orientationListener = null;
		private SensorListener magnetListener = null;
		private final EglSurfaces.EglSurfaceState surfaceInfo = new EglSurfaces.EglSurfaceState();

		private float lastTouchX;
		/**
		 * Horizontal scroll in the range 0 to 1; 0.5 is the centre used for previews.
		 */
		private float scrollPosition = 0.5f;
		private BatteryMonitor batteryMonitor = null;
		private boolean startedRendering = false;

		/**
		 * Written by SensorListener through its engine field and cleared as flags by resetFlags on
		 * each visibility change.
		 */
		private final float[] gravity = new float[3];
		private final float[] geomagnetic = new float[3];
		private boolean hasAccel, hasMagnet;

		public WallpaperEngine() {
			super();
			initialOffsetSet = false;
			touchEnabled = false;
			hasAccel = hasMagnet = false;

			setTouchEventsEnabled(true);
			// Offset notifications are requested only where the setter exists, API 15 and up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				setOffsetNotificationsEnabled(true);
		}

		private void resetFlags() {
			hasAccel = hasMagnet = false;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			if (batteryMonitor != null)
				batteryMonitor.stop();
		}

		final BaseWallpaperService getService() {
			return BaseWallpaperService.this;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {

			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

			// Previews ignore launcher offsets. The first report sets the base and is always
			// forwarded.
			if (!isPreview()) {
				if (!initialOffsetSet) {
					baseOffset = xOffset;
					initialOffsetSet = true;
					scrollPosition = baseOffset;
					renderer.onOffsetsChanged(xOffset, yOffset);
				}
				// touch scrolling stays active while the launcher keeps reporting the initial offset
				offsetsActive = (offsetsEnabled && (touchEnabled || (offsetsActive && xOffset == baseOffset))) ? true
						: false;

				// Example: the launcher first reports 0.5; while it keeps sending 0.5 the flag
				// stays true and touch scrolls. A report of 0.75 makes it false, and with
				// touchEnabled false it cannot turn true again, so launcher offsets are forwarded
				// from then on.
				if (!offsetsActive) {
					renderer.onOffsetsChanged(xOffset, yOffset);
				}
			}
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			EngineUtils.log(String.format("BaseWallpaperEngine.onSurfaceChanged( surface %x, %d, %d", holder.hashCode(), width, height));
			
			EngineUtils.log("     surface was " + surfaceInfo.toString());
			EngineUtils.log(String.format("     rendered at %d, %d", renderer.getWidth(), renderer.getHeight()));

			// Only the size is recorded here; the render thread receives surfaceInfo when this
			// engine becomes visible or its surface is destroyed.
			surfaceInfo.setSize(width, height);
			
			EngineUtils.log("     surface now " + surfaceInfo.toString());
		} 
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			EngineUtils.log("BaseWallpaperEngine.onSurfaceCreated()");
			super.onSurfaceCreated(holder);
			
			surfaceInfo.setHolder(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {

			EngineUtils.log("BaseWallpaperEngine.onSurfaceDestroyed()");
			// The render thread is notified before the superclass call.
			renderThread.onSurfaceDestroyed(surfaceInfo);
			
			super.onSurfaceDestroyed(holder);
		}

		@SuppressLint("NewApi")
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			float touchX = 0, touchY = 0;
			int pointerID = 0;
			int touchType = 0;
			int pointerCount = 0, historySize = 0;

			if (event != null) {

				
				// Cases fall through: DOWN records lastTouchX so its own delta is 0, MOVE scrolls,
				// and all three reach onTouch. Example: dragging 324 px left on a 1080 px surface
				// gives 324 / 1080 / 3 = 0.1, and scrollPosition is clamped to 0..1. Pointer
				// actions that getAction does not report as DOWN, MOVE or UP reach the default
				// case.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchX = event.getX();
				case MotionEvent.ACTION_MOVE:
					float touchXPos = event.getX();
					float delta = (lastTouchX - touchXPos) / surfaceInfo.getWidth() / 3;
					lastTouchX = touchXPos;
					scrollPosition = Math.max(Math.min(scrollPosition + delta, 1), 0);
					// The scene is scrolled only while touch scrolling is active or in preview;
					// onScrollDelta and onScrollPosition are reported either way.
					if((offsetsActive || isPreview()) && offsetsEnabled) {
						renderer.scrollBy(delta, 0);
						renderer.onOffsetsChanged(scrollPosition, 0);
					}
					
					
					renderer.onScrollDelta(delta, 0);
					renderer.onScrollPosition(scrollPosition, 0);
				case MotionEvent.ACTION_UP:
					renderer.onTouch(event.getX(), event.getY(), event.getAction());

					break;
				default:
					break;
				}

				// A second, per-pointer pass using masked actions, so the renderer receives the
				// three-argument callback above as well as these pointer-id callbacks. A MOVE
				// sends its historical samples, oldest first, before the current positions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					touchType = event.getActionMasked();
					switch (touchType) {
					case MotionEvent.ACTION_MOVE:
						pointerCount = event.getPointerCount();
						historySize = event.getHistorySize();

						for (int h = 0; h < historySize; h++) {
							for (int p = 0; p < pointerCount; p++) {
								touchX = event.getHistoricalX(p, h);
								touchY = event.getHistoricalY(p, h);
								pointerID = event.getPointerId(p);
								renderer.onTouch(touchX, touchY, touchType, pointerID);
							}
						}

						for (int p = 0; p < pointerCount; p++) {
							touchX = event.getX(p);
							touchY = event.getY(p);
							pointerID = event.getPointerId(p);
							renderer.onTouch(touchX, touchY, touchType, pointerID);
						}
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
						int pointerIndex = event.getActionIndex();
						touchX = event.getX(pointerIndex);
						touchY = event.getY(pointerIndex);
						pointerID = event.getPointerId(pointerIndex);
						renderer.onTouch(touchX, touchY, touchType, pointerID);
						break;
					default:
						break;
					}
				}
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			EngineUtils.log("BaseWallpaperEngine.onVisibilityChanged( " + (visible ? "true" : "false") + " )");
			if (visible) {
				// The engine that became visible last owns the shared render thread; its surface
				// is made current before the thread resumes.
				activeEngine = this;
				renderThread.onSurfaceCurrent(surfaceInfo);
				if (isPreview()) {
					scrollPosition = 0.5f;
					renderer.onOffsetsChanged(scrollPosition, 0);
				}

				renderThread.onResume();
				renderer.setPreview(isPreview());

				// No rotation is computed until both sensors report fresh readings.
				resetFlags();

				if (accelListener != null && accelListener.isEnabled()) {
					SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
					sm.registerListener(accelListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_UI);

				}

				if (magnetListener != null && magnetListener.isEnabled()) {
					SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
					Sensor magnetSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

					// On a device without a magnetometer, no magnetic listener is registered.
					if (magnetSensor != null) {
						sm.registerListener(magnetListener, magnetSensor, SensorManager.SENSOR_DELAY_UI);

					}
				}

				if (orientationListener != null && orientationListener.isEnabled())
					orientationListener.enable();

				if (batteryMonitor != null)
					batteryMonitor.start();

				// onStart is sent once per engine, the first time it is visible outside preview.
				if (!startedRendering && visible)
					if (!isPreview()) {
						startedRendering = true;
						renderer.onStart();
					}
			} else {
				if (this == activeEngine) {

					renderThread.onPause();

					// prevent leaking sensor listeners
					if (accelListener != null)
						((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(accelListener);

					if (magnetListener != null)
						((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(magnetListener);

					if (orientationListener != null)
						orientationListener.disable();

					if (batteryMonitor != null)
						batteryMonitor.stop();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		AppResources.init(this);

		EngineUtils.log("BaseWallpaperService.onCreate()");
		super.onCreate();
		// The renderer is created before the thread that is built around it; the thread is started
		// here and finished in onDestroy.
		if (renderer == null)
			renderer = createRenderer();

		if (renderThread == null)
			renderThread = new RendererThread(renderer);
		renderThread.start();

	}

	abstract protected DerivedRenderer createRenderer();

	private WallpaperEngine activeEngine; // not exposed to deriving classes

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	@Override
	public void onDestroy() {
		EngineUtils.log("BaseWallpaperService.onDestroy()");
		renderThread.finish();

		super.onDestroy();
	}

}
