/*
 * Base renderer that records the GL surface size, hands lifecycle, surface, sensor and input
 * events to overridable hooks, and owns a RenderManager whose mesh, texture and shader managers it
 * unloads in onDestroy. onSurfaceChanged sets the viewport and calls onSizeChanged only when the
 * size really changes. onContextChangedInternal lets rm react first, then reapplies the stored
 * viewport and calls the subclass hook.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class BaseRenderer implements BatteryCheckTask.BatteryCheckListener {
	public BaseRenderer() {}
	
	@Deprecated
	public BaseRenderer(Context context) {
		// The argument is ignored; context always comes from AppContext in the instance
		// initializer.
		this();
	}
	
	public void onDestroy() {
		rm.meshManager.unload();
		rm.texManager.unload();
		rm.shaderManager.unload();
	}
	public void onPause() {}
	public void onResume() {}
	
	private boolean isPreview = true;
	public void setPreview(boolean isPreview) { this.isPreview = isPreview; }
	
	// Called when the GL context changes
	public void onContextChanged() {}
	/**
	 * Final so the order stays fixed: rm is refreshed before the viewport is reset with the last
	 * known size and before subclasses see the new context.
	 */
	public final void onContextChangedInternal() {
		rm.onContextChanged();
		GL20.gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
		
		onContextChanged();
	}
	
	// Surface changing callback
	public final void onSurfaceChanged(int width, int height) {
		// A repeated call with the same size skips both the viewport call and onSizeChanged.
		if (width != surfaceWidth || height != surfaceHeight) {
			Utility.logD("BaseRenderer.onSurfaceChanged( "+width+", "+height+" )");
			
			surfaceWidth = width;
			surfaceHeight = height;

			GL20.gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
			onSizeChanged();
		}
	}
	
	// Called each frame
	public abstract void onDrawFrame();
	
	// Callbacks for input and sensor events
	public void onAccelerometerChanged(Vector3 gravity, Vector3 impulse) {}
	public void onShakeEvent() {}
	public void onOffsetsChanged(float xOffset, float yOffset) {}
	public void onOffsetsDeltaChanged(float xOffsetDelta, float yOffsetDelta) {}
	public void onSimulatedOffsetsChanged(float xOffset, float yOffset) {}
	public void onSimulatedOffsetsDeltaChanged(float xOffsetDelta, float yOffsetDelta) {}
	public void onOrientationChanged(float azimuth) {}
	public void onCompassChanged(float azimuth, float pitch, float roll) {}
	public void onTouch(float xPos, float yPos, int state) {}
	public void onMultiTouch(float xPos, float yPos, int action, int pointerId) {}
	@Override
	public void onBatteryChanged(float chargePercentage, boolean isConnected) {}
	public void onWallpaperSet() {};
	
	// Triggered when the surface size changes
	protected void onSizeChanged() {}
	
	// Query the GLConfigChooser
	public final GL20ConfigChooser getConfigChooser() { return createConfigChooser(); }
	protected GL20ConfigChooser createConfigChooser() { return new GL20ConfigChooser(); }
	
	private int surfaceWidth;
	private int surfaceHeight;
	protected final int surfaceWidth() { return surfaceWidth; }
	protected final int surfaceHeight() { return surfaceHeight; }
	/**
	 * Before the first surface change both sizes are zero, so float division yields NaN rather
	 * than throwing.
	 */
	protected final float surfaceAspectRatio() { return (float) surfaceWidth / (float) surfaceHeight; }
	protected final boolean isLandscape() { return surfaceWidth() > surfaceHeight(); }
	/**
	 * A square surface, such as 1080 by 1080, counts as portrait.
	 */
	protected final boolean isPortrait() { return !isLandscape(); }
	
	public boolean isPreview() { return isPreview; }
	
	public float getRenderFrequencyMax() { return 1080.0F; }
	
	public Bitmap getScreenshot() {
		return Utility.glScreenshot(0, 0, surfaceWidth(), surfaceHeight());
	}
	
	protected final Context context;
	protected final RenderManager rm;
	
	{
		context = AppContext.getContext();
		rm = new RenderManager(this);
		
	}
}
