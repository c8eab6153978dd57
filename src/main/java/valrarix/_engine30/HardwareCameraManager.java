package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the device's camera hardware to display full-frame preview images on-screen.
 * 
 * <p>This class handles all camera facings and display rotations. Focusing and flash settings are not
 * supported.</p>
 */
@SuppressLint("NewApi")
public class HardwareCameraManager {
	private final Context context;
	/** {@code true} if the device has a camera. */
	private final boolean hasCamera;

	/** The index of the camera to display a preview of. */
	private int cameraIndex = 0;
	/** {@code true} if the game is running in landscape. */
	private boolean isLandscape = true;
	/** {@code true} if the camera manager is enabled. */
	private boolean enabled = true;

	/** {@code true} if the camera is currently outputting preview images. */
	private boolean captureCameraEnabled = false;
	/** {@code true} if the camera should be enabled. */
	private boolean desiredCaptureCameraEnabled = false;

	/** Handle on the {@link android.hardware.Camera}. */
	private android.hardware.Camera captureCamera = null;
	/** Handle on the {@link android.hardware.Camera} ID. */
	private int captureCameraID = -1;
	/** Handle on the {@link android.hardware.Camera} preview {@link GLES11Ext#GL_TEXTURE_EXTERNAL_OES} texture. */
	private int captureSurfaceTextureID = -1;

	/** Used to capture {@link android.hardware.Camera} preview images. */
	private SurfaceTexture captureSurfaceTexture = null;
	/** Used to modify the transformation of the preview texture. */
	private final Matrix4 captureTextureMatrix = new Matrix4();

	/** {@code true} while {@link #captureSurfaceTexture} has valid data to display. */
	private boolean captureSurfaceTextureImageAvailable = false;
	/** {@code true} while {@link #captureSurfaceTextureID} should be updated with new data. */
	private boolean captureSurfaceTextureImageUpdated = false;

	/** The {@link android.hardware.Camera}'s current display rotation. One of {@link Surface#ROTATION_0} and its variants. */
	private int captureCameraRotation = 0;
	/** The {@link android.hardware.Camera}'s facing, either {@link CameraInfo#CAMERA_FACING_FRONT} or 
	 * {@link CameraInfo#CAMERA_FACING_BACK}. */
	private int captureCameraFacing = CameraInfo.CAMERA_FACING_FRONT;
	/** The {@link android.hardware.Camera}'s current display orientation. {@code true} if the game is running in 
	 * landscape. */
	private boolean captureCameraLandscape = false;

	/** The width of the {@link android.hardware.Camera}'s preview image. */
	private int captureCameraPreviewImageWidth = 0;
	/** The height of the {@link android.hardware.Camera}'s preview image. */
	private int captureCameraPreviewImageHeight = 0;
	
	/** {@code true} if {@link #captureCamera} supports zooming.
	 * @see #canCameraZoom() */
	private boolean canZoom = false;
	/** {@code true} if {@link #captureCamera} supports smooth zoom.  */
	private boolean canSmoothZoom = false;
	/** {@code true}  if the camera is currently zooming. */
	private boolean isZooming = false;
	/** Indicates the maximum value for {@link #desiredZoom} and {@link #currentZoom}. If the {@link #captureCamera} 
	 * doesn't support zoom, then this value is 0. */
	private int maxZoom = 0;
	/** The camera's current level of zoom. */
	private int currentZoom = 0;
	/** The level of zoom that #captureCamera should ultimately arrive at. */
	private float desiredZoom = 0f;

	/** {@code true} while the camera is taking a photo. Set to {@code false} when the photo has been taken. */
	private boolean captureCameraPictureInProgress = false;
	/** If {@code true}, camera pictures will be limited by the size of the OpenGL texture buffer. */
	private boolean limitCameraPictureSize = true;

	/** Handles rotating the camera preview to face the correct direction in portrait. */
	private final Matrix4 portraitTransform = new Matrix4();
	/** Handles rotating the camera preview to face the correct direction in landscape. */
	private final Matrix4 landscapeTransform = new Matrix4();

	/** A {@link HardwareCameraListener} to handle camera events. */
	private HardwareCameraListener listener = null;

	/** Called when the preview image has been updated.
	 * @see SurfaceTexture#setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener) */
	private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener()
	{
		@Override
		public void onFrameAvailable(SurfaceTexture texture)
		{
			// This callback may arrive on another thread; the lock pairs with the synchronized
			// onUpdate, which reads and clears these flags.
			synchronized (HardwareCameraManager.this)
			{
				captureSurfaceTextureImageAvailable = true;
				// Only marks the new frame. updateTexImage runs in onUpdate, on the thread that
				// owns the GL context.
				captureSurfaceTextureImageUpdated = true;
			}
		}
	};

	/** Called when the requested picture has been taken. 
	 * @see android.hardware.Camera#takePicture(android.hardware.Camera.ShutterCallback, android.hardware.Camera.PictureCallback, android.hardware.Camera.PictureCallback) */
	private final android.hardware.Camera.PictureCallback pictureListener 
			= new android.hardware.Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, android.hardware.Camera unused)
		{
			if(data != null && data.length > 0)
			{
				try {
					final BitmapFactory.Options options = new BitmapFactory.Options();

					// Query bitmap without creating it to find width and height
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, this fills outWidth and outHeight without
					// allocating pixels, so the size can be picked before memory is spent.
					BitmapFactory.decodeByteArray(data, 0, data.length, options);

					// Validate results
					if(options.outWidth != 0 && options.outHeight != 0)
					{
						// Calculate the max allowed sample size
						int sample = 1;
						// Decode bounds are integer-divided by sample, so the real decoder may
						// round differently; this only estimates the decoded size.
						if(limitCameraPictureSize) {
							final int maxdim = GL20.getTextureDimensionMax();
							if(options.outWidth > options.outHeight) {
								// Doubling keeps inSampleSize a power of two; only the longer side
								// is tested because it is the one that can exceed the GL texture
								// limit. Example: width 5000 with maxdim 2048 gives sample 4,
								// since 5000/4 = 1250.
								while(options.outWidth / sample > maxdim) { 
									sample *= 2;
								}
							}
							else {
								while(options.outHeight / sample > maxdim) {
									sample *= 2;
								}
							}
							// Second cap on top of the power-of-two texture limit: sample grows by
							// one until the decoded pixel count is at most 1048576 (1024*1024).
							// Example: a 4000x3000 JPEG with maxdim 4096 keeps sample 1 from the
							// loops above, then needs sample 4, since 1000*750 = 750000 fits and
							// 1333*1000 does not.
							while((options.outHeight / sample) * (options.outWidth / sample) > 1048576) {
								sample++;
							}
						}
						
						// Create a bitmap with the prefered sample size
						options.inJustDecodeBounds = false;
						options.inSampleSize = sample;
						final Bitmap unpreparedBitmap = BitmapFactory.decodeByteArray(
								data, 0, data.length, options);

						if(unpreparedBitmap != null) {
							
							// Rotate and mirror the bitmap to match the camera orientation and facing
							final Matrix bitmapMatrix = new Matrix();
							int bitmapWidth = unpreparedBitmap.getWidth();
							int bitmapHeight = unpreparedBitmap.getHeight();
							boolean swap = false;
							bitmapMatrix.reset();
							switch(captureCameraRotation) {
							case Surface.ROTATION_90:
								if(captureCameraLandscape) {
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										// Front camera mirror: scale x by -1 flips the image about
										// x = 0, and the translate by bitmapWidth brings it back
										// into view. Both steps are applied last so the flip is in
										// the output's own axes.
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
								}
								else {
									// Portrait case: move the image centre to the origin, rotate,
									// then move it back using the swapped width and height so the
									// result fills the new width x height canvas. The swap must
									// come before the translate back, or the rotated image lands
									// off-canvas.
									bitmapMatrix.postTranslate(-0.5f * bitmapWidth, -0.5f * bitmapHeight);
									bitmapWidth = unpreparedBitmap.getHeight();
									bitmapHeight = unpreparedBitmap.getWidth();
									swap = true;
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
									else {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
									}
								}
								break;

							case Surface.ROTATION_180:
								if(captureCameraLandscape) {
									bitmapMatrix.postTranslate(-0.5f * bitmapWidth, -0.5f * bitmapHeight);
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
									else {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
									}
								}
								else {
									bitmapMatrix.postTranslate(-0.5f * bitmapWidth, -0.5f * bitmapHeight);
									bitmapWidth = unpreparedBitmap.getHeight();
									bitmapHeight = unpreparedBitmap.getWidth();
									swap = true;
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
									else {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
									}
								}
								break;

							case Surface.ROTATION_270:
								if(captureCameraLandscape) {
									bitmapMatrix.postTranslate(-0.5f * bitmapWidth, -0.5f * bitmapHeight);
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
									else {
										bitmapMatrix.postRotate(180);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
									}
								}
								else {
									bitmapMatrix.postTranslate(-0.5f * bitmapWidth, -0.5f * bitmapHeight);
									bitmapWidth = unpreparedBitmap.getHeight();
									bitmapHeight = unpreparedBitmap.getWidth();
									swap = true;
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
									else {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
									}
								}
								break;

							case Surface.ROTATION_0:
							default:
								if(captureCameraLandscape) {
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
								}
								else {
									bitmapMatrix.postTranslate(-0.5f * bitmapWidth, -0.5f * bitmapHeight);
									bitmapWidth = unpreparedBitmap.getHeight();
									bitmapHeight = unpreparedBitmap.getWidth();
									swap = true;
									if(captureCameraFacing ==  CameraInfo.CAMERA_FACING_FRONT) {
										bitmapMatrix.postRotate(-90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
										bitmapMatrix.postScale(-1, 1);
										bitmapMatrix.postTranslate(bitmapWidth, 0);
									}
									else {
										bitmapMatrix.postRotate(90);
										bitmapMatrix.postTranslate(.5f * bitmapWidth, .5f * bitmapHeight);
									}
								}
								break;
							}

							final Bitmap preparedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
									Config.ARGB_8888);
							preparedBitmap.setDensity(unpreparedBitmap.getDensity());
							new Canvas(preparedBitmap).drawBitmap(unpreparedBitmap, bitmapMatrix, null);
							// The source bitmap is recycled right after drawing; only
							// preparedBitmap reaches the listener.
							unpreparedBitmap.recycle();

							if(listener != null)
							{
								// Notify the listener of the result
								if(swap) {
									listener.onPictureTaken(preparedBitmap, captureCameraPreviewImageHeight, 
											captureCameraPreviewImageWidth, captureCameraFacing);
								}
								else {
									listener.onPictureTaken(preparedBitmap, captureCameraPreviewImageWidth, 
											captureCameraPreviewImageHeight, captureCameraFacing);
								}
							}
						}
						else {
							SysLog.writeD("BitmapFactory.decodeByteArray() returned null bitmap");
						}
					}
					else {
						SysLog.writeD("Bad picture dimensions [" + 
								options.outWidth + ", " + options.outHeight + "]");
					}
				}
				catch(Exception exp) {
					exp.printStackTrace();
				}
			}
			else {
				SysLog.writeD("Picture data is empty!");
			}

			// Runs on every outcome, including decode failure, so the next refreshCameraState
			// closes the camera. captureCameraPictureInProgress is cleared there, not here.
			desiredCaptureCameraEnabled = false;
		}
	};

	/** Called as the camera's zoom level changes during a smooth zoom. */
	private final android.hardware.Camera.OnZoomChangeListener zoomListener 
			= new android.hardware.Camera.OnZoomChangeListener()
	{
		@Override
		public void onZoomChange(int zoom, boolean stopped, android.hardware.Camera camera)
		{
			synchronized (HardwareCameraManager.this)
			{
				// Ignores late callbacks from a camera that has since been released or replaced.
				if(camera == captureCamera)
				{
					final int want = Math.round(desiredZoom);
					final int was = currentZoom;
					currentZoom = zoom;

					// A smooth zoom that stopped short of the target (for example, because
					// desiredZoom changed mid-zoom) is restarted toward the new target. isZooming
					// is cleared only when the target is reached.
					if(stopped)
					{
						// Perform another smooth zoom if needed
						if(currentZoom != want) {
							captureCamera.startSmoothZoom(want);
						}
						else {
							isZooming = false;
						}
					}
					else
					{
						// Handle switching smooth zoom direction
						if(was > currentZoom && want > currentZoom ||
								was < currentZoom && want < currentZoom) {
							captureCamera.stopSmoothZoom();
						}
					}
				}
			}
		}
	};


	/**
	 * Creates a new {@link HardwareCameraManager}.
	 * 
	 * @param appctx The application context.
	 */
	public HardwareCameraManager(Context appctx) {
		context = appctx;
		hasCamera = hasCamera(context);

		portraitTransform.setIdentity();
		// Builds x to 1-x: scale first, then translate. In landscape the flip is y to 1-y instead.
		portraitTransform.translate(1, 0, 0);
		portraitTransform.scale(-1, 1, 1);

		landscapeTransform.setIdentity();
		landscapeTransform.translate(0, 1, 0);
		landscapeTransform.scale(1, -1, 1);

		// The check runs after the fields are set, so construction fails on older SDKs even though
		// hasCamera has already probed the camera.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			throw new RuntimeException("HardwareCameraManager is not compatible with Android SDKs lower "
					+ "than " + Build.VERSION_CODES.ICE_CREAM_SANDWICH + "!");
		}
	}

	/**
	 * Creates a new {@link HardwareCameraManager} for the default application who's context will be determine
	 * automatically.
	 * 
	 * @see AppContext#getContext() 
	 */
	public HardwareCameraManager()
	{
		this(AppContext.getContext());
	}
	
	/** Returns {@code true} if the device has a camera. */
	public static boolean hasCamera(Context context)
	{
		boolean has = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		// Not guaranteed to be accurate. Check just to be sure.
		if(!has)
		{
			try {
				// Falls back to opening camera 0. An exception or a null result leaves has false,
				// and the camera is released straight away so it is not held.
				final android.hardware.Camera cam = android.hardware.Camera.open(0);
				if(cam != null) {
					cam.release();
					has = true;
				}
			}
			catch(Exception exp) {}
		}

		return has;
	}
	
	/** Returns a list of all possible {@link CameraInfo}s. The length of the list will be determined by the number of 
	 * cameras available to {@link android.hardware.Camera#open(int)}. */
	public static List<CameraInfo> getCameraInfo()
	{
		final int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
		final List<CameraInfo> cameraInfo = new ArrayList<CameraInfo>();
		
		for(int i = 0; i < numberOfCameras; i++)
		{
			final CameraInfo ci = new CameraInfo();
			android.hardware.Camera.getCameraInfo(i, ci);
			cameraInfo.add(ci);
		}
		
		return cameraInfo;
	}

	/**
	 * Sets the index of the camera to be displayed. If the index doesn't correspond to an existing camera, the first
	 * camera is used.
	 * 
	 * @param camera The index of the camera to be displayed.
	 */
	public void setCameraIndex(int camera) {
		cameraIndex = camera;
	}


	/** 
	 * Indicates if the calling application is running in landscape.
	 * 
	 * @param landscape If {@code true}, camera preview images are displayed in landscape.
	 */
	public void setIsLandscape(boolean landscape) {
		isLandscape = landscape;
	}

	/** 
	 * Enables or disables the camera manager. Disabling it shuts the camera down.
	 * 
	 * @param enable {@code false} to disable the camera manager.
	 */
	public void setEnabled(boolean enable)
	{
		enabled = enable;
		
		if(!enabled) {
			refreshCameraState(true);
		}
	}
	
	/**
	 * Sets the listener for this class.
	 * 
	 * @param hcl The new listener for this class.
	 */
	public void setHardwareCameraListener(HardwareCameraListener hcl) {
		listener = hcl;
	}

	/**
	 * Indicates if camera pictures should be limited to the maximum OpenGL texture size.
	 * 
	 * @param sizelimit If {@code true}, camera pictures will be limited to the maximum OpenGL texture size.
	 * @see #takePhoto() 
	 */
	public void setLimitCameraPictureSize(boolean sizelimit) {
		limitCameraPictureSize = sizelimit;
	}

	/** Returns {@code true} if the camera manager is enabled. */
	public boolean isEnabled()
	{
		return enabled;
	}

	/** Returns {@code true} if the camera is currently initialized. */
	public boolean isCameraEnabled()
	{
		return captureCameraEnabled;
	}

	/** Returns {@code true} if the camera preview image is available and ready for display. */
	public boolean isCameraPreviewImageAvailable() {
		return captureCameraEnabled && captureSurfaceTextureImageAvailable;
	}

	/** Returns {@code true} if the camera's display orientation is in landscape. */
	public boolean isCameraLandscape() {
		return captureCameraLandscape;
	}

	/** Gets the width of camera preview images. */
	public int getPreviewImageWidth() {
		return captureCameraPreviewImageWidth;
	}

	/** Gets the height of camera preview images. */
	public int getPreviewImageHeight() {
		return captureCameraPreviewImageHeight;
	}

	/** Returns the camera's facing, should be one of {@link CameraInfo#CAMERA_FACING_FRONT} or 
	 * {@link CameraInfo#CAMERA_FACING_BACK}. */
	public int getCameraFacing() {
		return captureCameraFacing;
	}
	
	/**
	 * Stops the camera if it is running; does nothing otherwise.
	 */
	public void onPause()
	{
		refreshCameraState(true);
	}

	/**
	 * Restarts the camera if it should be enabled; does nothing otherwise.
	 */
	public void onResume()
	{
		refreshCameraState(false);
	}

	/**
	 * Updates the camera state, allowing for changes in display rotation and orientation, continuing a smooth zoom, and
	 * anything else that might happen.
	 */
	public synchronized void onUpdate()
	{
		refreshCameraState(false);
		// Nothing is updated while a picture is in progress, so the rotation and facing that
		// pictureListener reads stay the same as when takePicture was called.
		if(!captureCameraEnabled || captureCamera == null || captureCameraPictureInProgress) {
			return;
		}

		// Update the matrices
		if(captureSurfaceTextureImageUpdated) {
			// Must run on the GL thread. It latches the newest frame into captureSurfaceTextureID,
			// and the transform is then re-read for that frame.
			captureSurfaceTexture.updateTexImage();
			captureSurfaceTexture.getTransformMatrix(captureTextureMatrix._m);
			if(captureCameraLandscape) {
				// Post-multiplies the camera's texture transform by a fixed flip: y to 1-y in
				// landscape, x to 1-x in portrait. These are set up in the constructor.
				Matrix4.matrixMultiply(captureTextureMatrix, landscapeTransform, captureTextureMatrix);
			}
			else {
				Matrix4.matrixMultiply(captureTextureMatrix, portraitTransform, captureTextureMatrix);
			}
			captureSurfaceTextureImageUpdated = false;
		}

		// Get the current display rotation
		final int rotation = Utility.getDisplayRotation(((WindowManager)
				context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		// The display orientation is recomputed only when the rotation or the requested landscape
		// flag changes. The formula is the same one refreshCameraState uses when it opens the
		// camera.
		if(rotation != captureCameraRotation || isLandscape != captureCameraLandscape) {
			int degrees = 0;

			// Convert from display rotation to camera rotation
			switch(rotation) {
			case Surface.ROTATION_90: degrees = 90;
				break;
			case Surface.ROTATION_180: degrees = 180;
				break;
			case Surface.ROTATION_270: degrees = 270;
				break;
			case Surface.ROTATION_0:
			default: degrees = 0;
			}

			// Check if the display orientation needs to be changed
			final CameraInfo info = new CameraInfo();
			android.hardware.Camera.getCameraInfo(captureCameraID, info);
			if(captureCameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
				degrees = (info.orientation + degrees) % 360;
				degrees = (360 - degrees) % 360; 
			}
			else {
				degrees = (info.orientation - degrees + 360) % 360;
			}

			captureCameraRotation = rotation;
			captureCamera.setDisplayOrientation(degrees);
			final Size preview = captureCamera.getParameters().getPreviewSize();
			captureCameraPreviewImageWidth = Math.max(preview.width, 0);
			captureCameraPreviewImageHeight = Math.max(preview.height, 0);
			captureCameraLandscape = isLandscape;
			captureSurfaceTexture.getTransformMatrix(captureTextureMatrix._m);
			if(captureCameraLandscape) {
				Matrix4.matrixMultiply(captureTextureMatrix, landscapeTransform, captureTextureMatrix);
			}
			else {
				Matrix4.matrixMultiply(captureTextureMatrix, portraitTransform, captureTextureMatrix);
			}
		}

		// Set the desired level of zoom
		final int want = Math.round(desiredZoom);
		if(canZoom && want != currentZoom) {
			if(canSmoothZoom) {
				// Only one smooth zoom is started at a time. Later target changes are handled by
				// zoomListener when the zoom moves or stops.
				if(!isZooming) {
					isZooming = true;
					captureCamera.startSmoothZoom(want);
				}
			}
			else {
				currentZoom = want;
				final Parameters params = captureCamera.getParameters();
				params.setZoom(currentZoom);
				captureCamera.setParameters(params);
			}
		}
	}

	/**
	 * Shuts-down the camera manager.
	 */
	public void onDestroy()
	{
		refreshCameraState(true);
	}
	
	/** Builds the shaders necessary to render the camera manager. */
	public void precache(RenderManager rm)
	{
		rm.shaderManager.createProgram("hardwarecamera", 
				"hardwarecamera_vs", "hardwarecamera_ps");
	}

	/**<p>Binds the preview data, preview texture and preview texture matrix to the given shader program.</p>
	 * <p>Sets the base texture sample to zero.</p>
	 * 
	 * @param program The shader program to bind the camera preview data to.
	 * @return {@code true} if the preview image and matrix were bound, {@code false} if there was no camera to bind.
	 */
	public boolean bindPreviewAll(ShaderProgram program) {
		return bindPreviewAll(program, 0);
	}
	
	/**<p>Binds the preview data, preview texture and preview texture matrix to the given shader program.</p>
	 * 
	 * @param program The shader program to bind the camera preview data to.
	 * @param sample The texture sample number to bind the camera preview texture to. 0 is the base sample.
	 * @return {@code true} if the preview image and matrix were bound, {@code false} if there was no camera to bind.
	 */
	public boolean bindPreviewAll(ShaderProgram program, int sample)
	{
		if(!isCameraPreviewImageAvailable()) {
			return false; // There is no camera to bind
		}
		
		// Activate the camera preview sample on the specified program
		program.setSample(ShaderProgram.ARG_SAMPLE_CAMERA, sample);
		
		// Bind the camera preview texture to the specified sample
		bindPreviewTexture();
		
		// Bind the camera preview matrix
		program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, captureTextureMatrix);
		
		return true;
	}

	/**<p>Sets {@code captureSurfaceTextureID} as the active texture in the {@code TEXTURE_EXTERNAL_OES} slot.</p>
	 * 
	 * @return {@code true} if preview texture was bound, {@code false} if there was no camera to bind.
	 */
	public boolean bindPreviewTexture()
	{
		if(!isCameraPreviewImageAvailable()) {
			return false; // There is no camera to bind
		}
		
		// Activate the camera preview texture id
		GL20.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, captureSurfaceTextureID);

		return true;
	}

	/**
	 * Assigns the camera preview texture matrix;
	 * 
	 * @param texmatrix The matrix to assign the preview texture matrix to.
	 */
	public void getPreviewTextureMatrix(Matrix4 texmatrix) {
		texmatrix.set(captureTextureMatrix);
	}
	
	/**
	 * <p>If the camera is available, takes a picture; otherwise, tries to enable the the camera.</p>
	 * <p>If the camera cannot be enabled because of an error, the call will be ignored.</p>
	 * <p>If {@link #takePhoto()} should not be called, don't call this function! It is possible that the camera will
	 * take a photo immediately after is turned on.</p>
	 */
	public void enableCameraOrTakePicture()
	{
		if(!captureCameraPictureInProgress && enabled)
		{
			if(captureCameraEnabled && captureCamera != null)
			{
				// The first call while the camera is running only marks it as desired; a later
				// call takes the picture. While the camera is off, each call toggles the request.
				if(desiredCaptureCameraEnabled) {
					captureCameraPictureInProgress = true;
					captureCamera.takePicture(null, null, pictureListener);
				}
				else {
					desiredCaptureCameraEnabled = true;
				}
			}
			else {
				// Toggles instead of setting, so a second call before the camera comes up cancels
				// the request.
				desiredCaptureCameraEnabled = !desiredCaptureCameraEnabled;
			}
		}
	}

	/**
	 * Enables the camera if it is disabled. Has no effect if the camera is already enabled.
	 */
	public void enableCamera()
	{
		if(!captureCameraPictureInProgress && enabled) {
			desiredCaptureCameraEnabled = true;
		}
	}

	/**
	 * Disables the camera if it is enabled. Has no effect if the camera is already disabled.
	 */
	public void disableCamera()
	{
		if(!captureCameraPictureInProgress && enabled) {
			desiredCaptureCameraEnabled = false;
		}
	}

	/**
	 * Takes a photo and posts the data to {@link HardwareCameraListener#onPictureTaken(Bitmap, int, int, int)}.
	 */
	public void takePhoto()
	{
		if(!captureCameraPictureInProgress && enabled && captureCameraEnabled && captureCamera != null)
		{
			captureCameraPictureInProgress = true;
			captureCamera.takePicture(null, null, pictureListener);
		}
	}

	/**
	 * Returns {@code true} if the camera supports zoom.
	 */
	public boolean canCameraZoom() {
		return canZoom;
	}
	
	/**
	 * Zooms into the image, up to the maximum allowed by the camera.
	 */
	public void zoomIn()
	{
		if(captureCameraEnabled && canZoom && enabled) {
			desiredZoom = Utility.clamp(desiredZoom + 1, 0, maxZoom);
		}
	}
	
	/**
	 * Zooms into the image, up to the maximum allowed by the camera.
	 * 
	 * @param percent The percentage of the maximum allowed zoom to zoom in on.
	 */
	public void zoomIn(float percent)
	{
		if(captureCameraEnabled && canZoom && enabled) {
			// percent scales maxZoom. Example: maxZoom 30 and percent 0.1 add 3 levels, clamped to
			// the range 0 to maxZoom.
			desiredZoom = Utility.clamp(desiredZoom + maxZoom * percent, 0, maxZoom);
		}
	}

	/**
	 * Zooms out of the image.
	 */
	public void zoomOut()
	{
		if(captureCameraEnabled && canZoom && enabled) {
			desiredZoom = Utility.clamp(desiredZoom - 1, 0, maxZoom);
		}
	}

	/**
	 * Zooms out of the image.
	 * 
	 * @param percent The percentage of the maximum allowed zoom to zoom out on.
	 */
	public void zoomOut(float percent)
	{
		if(captureCameraEnabled && canZoom && enabled) {
			desiredZoom = Utility.clamp(desiredZoom - maxZoom * percent, 0, maxZoom);
		}
	}

	/**
	 * Brings the camera to the state specified by {@link #desiredCaptureCameraEnabled}.
	 * 
	 * @param hardshutdown If {@code true}, the camera is shut down regardless of
	 * {@link #desiredCaptureCameraEnabled}.
	 */
	private synchronized void refreshCameraState(boolean hardshutdown)
	{
		// Returns early unless there is work to do: the enabled state differs from the desired
		// one, a hard shutdown of a running camera was asked for, or the camera index changed
		// while no picture is being taken.
		if(!hasCamera || 
				!(captureCameraEnabled != desiredCaptureCameraEnabled ||
					captureCameraEnabled && hardshutdown ||
					captureCameraID != cameraIndex && !captureCameraPictureInProgress)) {
			return;
		}

		// Any picture in progress is abandoned
		captureCameraPictureInProgress = false;
		
		if(!desiredCaptureCameraEnabled || hardshutdown)
		{
			if(captureCamera != null)
			{
				captureCamera.stopPreview();
				captureCamera.release();
				
				captureCamera = null;
				captureCameraID = -1;
				
				destroyCaptureCameraTexture();
			}
			
			canZoom = false;
			canSmoothZoom = false;
			isZooming = false;
			currentZoom = 0;
			desiredZoom = 0;
			
			captureCameraEnabled = false;
		}
		else if(captureCameraEnabled)
		{
			if(captureCamera != null)
			{
				captureCamera.stopPreview();
				captureCamera.release();
				
				captureCamera = null;
				captureCameraID = -1;
				
				destroyCaptureCameraTexture();
			}
			
			captureCameraEnabled = false;
		}
		
		if(desiredCaptureCameraEnabled && !hardshutdown)
		{
			final int cameras = android.hardware.Camera.getNumberOfCameras();
			if(cameras <= 0) {
				return; // No cameras available
			}
			
			try
			{
				// An out-of-range index falls back to camera 0, as setCameraIndex documents. The index
				// takes that value too, so later updates see the camera as the one asked for.
				if(cameraIndex < 0 || cameraIndex >= cameras) {
					cameraIndex = captureCameraID = 0;
				}
				else {
					captureCameraID = cameraIndex;
				}
				
				int rotation = Utility.getDisplayRotation(((WindowManager)
						context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
				int degrees = 0;
				
				// Convert from display rotation to camera rotation
				switch(rotation) {
				case Surface.ROTATION_90: degrees = 90;
					break;
				case Surface.ROTATION_180: degrees = 180;
					break;
				case Surface.ROTATION_270: degrees = 270;
					break;
				case Surface.ROTATION_0:
				default: degrees = 0;
				}

				captureCamera = android.hardware.Camera.open(captureCameraID);

				// Check if the display orientation needs to be changed
				final CameraInfo info = new CameraInfo();
				android.hardware.Camera.getCameraInfo(captureCameraID, info);
				captureCameraFacing = info.facing;
				if(captureCameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
					// For the front camera, the sum is subtracted from 360 to undo the mirror.
					// Example: orientation 270 at ROTATION_90 gives (270+90)%360 = 0, then
					// (360-0)%360 = 0.
					degrees = (info.orientation + degrees) % 360;
					degrees = (360 - degrees) % 360; 
				}
				else {
					// For the back camera, adding 360 keeps the result non-negative. Example:
					// orientation 90 at ROTATION_270 gives (90-270+360)%360 = 180.
					degrees = (info.orientation - degrees + 360) % 360;
				}

				captureCamera.setDisplayOrientation(degrees);

				captureCameraRotation = rotation;
				captureCameraLandscape = isLandscape;
				
				// Get camera resolution
				final Parameters params = captureCamera.getParameters();
				final Size preview = params.getPreviewSize();
				captureCameraPreviewImageWidth = Math.max(preview.width, 0);
				captureCameraPreviewImageHeight = Math.max(preview.height, 0);
				
				// Get camera zoom support and zoom states
				canZoom = params.isZoomSupported();
				canSmoothZoom = params.isSmoothZoomSupported();
				maxZoom = params.getMaxZoom();
				isZooming = false;
				currentZoom = 0;
				desiredZoom = 0;
				if(canSmoothZoom) {
					captureCamera.setZoomChangeListener(zoomListener);
				}

				// Setup the input texture
				createCaptureCameraTexture();
				
				// Turn on the preview
				captureCamera.startPreview();
				captureCamera.setPreviewTexture(captureSurfaceTexture);

				captureCameraEnabled = true;
			}
			catch(Exception exp) {
				exp.printStackTrace();
				// A failed setup releases what it had opened and stays off until the camera is
				// enabled again, rather than retrying on every update.
				if(captureCamera != null) {
					captureCamera.release();
					captureCamera = null;
				}
				if(captureSurfaceTexture != null) {
					destroyCaptureCameraTexture();
				}
				captureCameraID = -1;
				desiredCaptureCameraEnabled = false;
			}
		}
	}

	/**
	 * Sets up the OpenGL texture {@link #captureSurfaceTextureID} and the {@link #captureSurfaceTexture}. 
	 */
	private void createCaptureCameraTexture()
	{
		captureSurfaceTextureImageAvailable = false;
		captureSurfaceTextureImageUpdated = false;

		// Allocate a temporary buffer to hold the texture ID
		ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4); // Four bytes per integer
		texIDBufferBytes.order(ByteOrder.nativeOrder());
		IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();

		// Generate the texture ID
		GL20.gl.glGenTextures(1, texIDBuffer);
		captureSurfaceTextureID = texIDBuffer.get(0);
		// Bind the texture as EXTERNAL
		GL20.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, captureSurfaceTextureID);

		// Assign filtering to the texture
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR); 
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR); 
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE); 
		GL20.gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
		
		// Bind the texture with this surface
		captureSurfaceTexture = new SurfaceTexture(captureSurfaceTextureID);
		// The listener is attached after construction, so frames before this point do not set the
		// flags that were cleared above.
		captureSurfaceTexture.setOnFrameAvailableListener(frameListener);
	}
	
	/**
	 * Destroys the OpenGL texture {@link #captureSurfaceTextureID} and sets the {@link #captureSurfaceTexture} to 
	 * {@code null}. 
	 */
	private void destroyCaptureCameraTexture()
	{
		// Close the SurfaceTexture
		captureSurfaceTexture.release();
		captureSurfaceTexture = null;

		// Allocate a temporary buffer to hold the texture ID
		final ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4); // Four bytes per integer
		texIDBufferBytes.order(ByteOrder.nativeOrder());
		final IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
		texIDBuffer.put(captureSurfaceTextureID);
		// The buffer is rewound after put so glDeleteTextures reads the ID from index 0.
		texIDBuffer.position(0);
		// Delete the texture
		GL20.gl.glDeleteTextures(1, texIDBuffer);
		captureSurfaceTextureID = -1;
	}

	/**
	 * A simple listener class that allows the calling application to do something with pictures taken from the
	 * capture camera. The picture is already rotated and mirrored to match the camera orientation and facing.
	 */
	public interface HardwareCameraListener {
		/**
		 * Called when a picture has been taken.
		 * 
		 * @param picture The picture that was taken from the capture camera.
		 * @param imgwidth The width of the camera preview image, in the picture's orientation.
		 * @param imgheight The height of the camera preview image, in the picture's orientation.
		 * @param facing Determines which direction the camera is facing. Should be one of {@link CameraInfo#CAMERA_FACING_FRONT}
		 *            or {@link CameraInfo#CAMERA_FACING_BACK}.
		 */
		void onPictureTaken(Bitmap picture, int imgwidth, int imgheight, int facing);
	}
}
