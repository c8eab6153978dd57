/*
 * Runs one renderer per wallpaper engine on its own RendererThread. Each engine builds its
 * renderer and starts the thread in onCreate, before any surface exists. Surface callbacks pass an
 * EGL surface holder to the thread, visibility changes pause and resume it, and onDestroy ends it.
 * Offsets and touches go straight to the renderer from the engine's callbacks, not through the
 * thread.
 */
package valrarix._engine30;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Live wallpaper service whose engines each draw a renderer from createRenderer on their own
 * RendererThread, the way RendererSurfaceView does for a view.
 */
public abstract class BaseWallpaperService<T extends BaseRenderer> extends WallpaperService
{
	/**
	 * Called once per engine, so a preview engine and a home-screen engine each get their own
	 * renderer.
	 */
	protected abstract T createRenderer();
	
	@Override
	public Engine onCreateEngine()
	{
		// The system may call this more than once, and each call builds a separate engine with its
		// own thread.
		return new RendererEngine();
	}
	
	public class RendererEngine extends Engine
	{
		/**
		 * One holder per engine, reused each time the surface is recreated.
		 */
		private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
		private T renderer;
		private RendererThread rendererThread;
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			// The renderer reads the context while it is built.
			AppContext.setContext(BaseWallpaperService.this);
			renderer = createRenderer();
			// Preview state is read once here and is not updated later.
			renderer.setPreview(isPreview());
			rendererThread = new RendererThread(renderer);
			// The thread runs from here on but has no surface to draw to until onSurfaceCreated
			// hands it one.
			rendererThread.start();
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// Stops the thread; the engine creates no new thread after this.
			rendererThread.finish();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			// Hidden engines pause their thread, so a wallpaper that is not visible does not keep
			// drawing.
			if (visible)
				rendererThread.onResume();
			else
				rendererThread.onPause();
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			// The holder has to wrap the new surface before the thread is told to make it current.
			eglSurfaceHolder.setSurface(holder);
			rendererThread.onSurfaceCurrent(eglSurfaceHolder);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			// A resize only updates the holder's size; the thread is not signalled here.
			eglSurfaceHolder.onSurfaceResized(width, height);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Lets the thread release its EGL surface before the system destroys the window.
			rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			// Only the fractional offsets are passed on; the step and pixel offsets are dropped.
			renderer.onOffsetsChanged(xOffset, yOffset);
		}
		
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			// Passes the raw action code, so multi-touch pointer indices packed into it reach the
			// renderer unmasked.
			renderer.onTouch(event.getX(), event.getY(), event.getAction());
		}
	}
}
