/*
 * Connects an Android SurfaceView to a RendererThread: lifecycle calls are forwarded to the
 * thread, and surface callbacks update one EGL surface holder that is handed to the thread.
 */
package valrarix._engine30;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class RendererSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	public interface RenderSizeListener {
		void onRenderSizeChanged(int width, int height);
	}

	private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
	private final RendererThread rendererThread;

	private RenderSizeListener sizeListener;

	public RendererSurfaceView(Context context, BaseRenderer renderer) {
		super(context);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// The thread is only created here; onCreate starts it and onDestroy finishes it.
		rendererThread = new RendererThread(renderer);
	}

	public void onCreate() {
		rendererThread.start();
	}

	public void onDestroy() {
		rendererThread.finish();
	}

	public void onPause() {
		rendererThread.onPause();
	}

	public void onResume() {
		rendererThread.onResume();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Utility.logD(String.format("RendererSurfaceView.surfaceChanged(%d, %d)", width, height));
		// The holder learns the new size before the optional listener runs.
		eglSurfaceHolder.onSurfaceResized(width, height);

		if (sizeListener != null) {
			sizeListener.onRenderSizeChanged(width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Utility.logD("RendererSurfaceView.surfaceCreated()");
		// The surface is stored in the holder before the thread is told it may use it.
		eglSurfaceHolder.setSurface(holder);
		rendererThread.onSurfaceCurrent(eglSurfaceHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Utility.logD("RendererSurfaceView.surfaceDestroyed()");
		rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
	}

	public void setSizeListener(RenderSizeListener listener) {
		sizeListener = listener;
	}
}
