/*
 * Runs the hardware camera manager, the battery check task and the zoom gesture detector against
 * Robolectric's emulated device, with a shadow standing in for the platform camera. The shadow
 * records each camera whose preview texture is set and can throw at that step. Its static list and
 * flag are shared by every test, so setup clears them and registers one back camera before each
 * test.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The engine's device parts for other apps: the hardware camera preview, the battery check task
 * and the two-finger zoom gesture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardwareTest.PreviewCamera.class)
public class HardwareTest
{
	/** Counts the cameras whose preview starts, and can fail that step as a lost surface does. */
	@Implements(Camera.class)
	public static class PreviewCamera extends ShadowCamera
	{
		/**
		 * Static because Robolectric makes the shadow instances; the test reads it after the
		 * manager has run.
		 */
		static final List<Camera> started = new ArrayList<Camera>();
		static boolean fail;
		@RealObject Camera real;
		
		@Implementation
		protected void setPreviewTexture(SurfaceTexture texture) throws IOException
		{
			// The camera is recorded before the throw, so a test can still reach the failed camera
			// and check that it was released.
			started.add(real);
			if (fail)
				throw new IOException("preview surface lost");
		}
	}
	
	private final Context context = RuntimeEnvironment.getApplication();
	
	@Before
	public void oneBackCamera()
	{
		AppContext.setContext(context);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		PreviewCamera.started.clear();
		PreviewCamera.fail = false;
	}
	
	@Test
	public void cameraOutOfRangeOpensTheFirstOnceAndAFailedStartIsReleased()
	{
		HardwareCameraManager manager = new HardwareCameraManager(context);
		// Index 5 is past the only camera at index 0; the test expects the manager to open that
		// first one.
		manager.setCameraIndex(5);
		manager.enableCamera();
		manager.onUpdate();
		manager.onUpdate();
		// Three updates still start the preview only once, as the count of 1 below shows.
		manager.onUpdate();
		assertTrue(manager.isCameraEnabled());
		assertEquals(1, PreviewCamera.started.size());
		manager.onDestroy();
		
		PreviewCamera.started.clear();
		PreviewCamera.fail = true;
		manager = new HardwareCameraManager(context);
		manager.enableCamera();
		manager.onUpdate();
		assertFalse(manager.isCameraEnabled());
		// After the preview fails to start, the camera that was opened has been released and the
		// manager reports no camera.
		assertTrue(((ShadowCamera)Shadow.extract(PreviewCamera.started.get(0))).isReleased());
		manager.onUpdate();
		// A later update does not open and try another camera.
		assertEquals(1, PreviewCamera.started.size());
	}
	
	@Test
	public void batteryCheckStoppedByItsListenerRunsNoMore()
	{
		final BatteryCheckTask task = new BatteryCheckTask(context);
		final int[] checks = new int[1];
		task.setBatteryCheckListener(new BatteryCheckTask.BatteryCheckListener()
		{
			@Override
			public void onBatteryChanged(float chargePercentage, boolean isCharging)
			{
				checks[0]++;
				task.stopChecking();
			}
		});
		task.setSimulationMode(true);
		task.startChecking();
		// Five seconds of the main looper's time are run; because the listener stops the task on
		// its first call, the count stays at 1.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals(1, checks[0]);
	}
	
	@Test
	public void cancelledZoomLetsAOneFingerDragThrough()
	{
		ZoomGestureDetector zoom = new ZoomGestureDetector();
		zoom.updateSurfaceDimensions(600, 800);
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[1].x = 300;
		// A second pointer goes down at index 1 with two pointers in all, at (0,0) and (300,0),
		// which is enough to start a zoom.
		zoom.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertTrue(zoom.isZooming());
		zoom.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertFalse(zoom.isZooming());
		// Once cancelled, a one-finger move is not taken by the detector, so onTouchEvent returns
		// false.
		assertFalse(zoom.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0)));
	}
}
