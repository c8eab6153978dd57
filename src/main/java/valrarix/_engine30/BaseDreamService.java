package valrarix._engine30;

import android.service.dreams.DreamService;

/**
 * Daydream that shows the renderer from createRenderer full screen in a RendererSurfaceView; the
 * view's thread starts on attach, draws while dreaming and ends on detach.
 */
public abstract class BaseDreamService extends DreamService
{
	private RendererSurfaceView view;
	
	protected abstract BaseRenderer createRenderer();
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		setInteractive(false);
		setFullscreen(true);
		// Set before createRenderer, so the renderer built next sees this context.
		AppContext.setContext(this);
		view = new RendererSurfaceView(this, createRenderer());
		setContentView(view);
		view.onCreate();
	}
	
	@Override
	public void onDreamingStarted()
	{
		super.onDreamingStarted();
		view.onResume();
	}
	
	@Override
	public void onDreamingStopped()
	{
		// Drawing stops before the dream itself does.
		view.onPause();
		super.onDreamingStopped();
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		// The view's thread ends while the window still exists.
		view.onDestroy();
		super.onDetachedFromWindow();
	}
}
