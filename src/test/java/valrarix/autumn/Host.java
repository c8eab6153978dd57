package valrarix.autumn;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The system's part, for the start and the tests: a live-wallpaper phone with its screen on, the
 * wallpaper manager binding the wallpaper service and driving its engine, and the dream manager
 * attaching the daydream. It calls the framework's own binder interfaces; where the framework hands
 * a value through one of its fields (the engine's window, the dream's manager), it sets or reads
 * that field.
 */
final class Host
{
	/**
	 * Same value as WindowManager.LayoutParams.TYPE_WALLPAPER.
	 */
	private static final int TYPE_WALLPAPER = 2013;
	
	static void device()
	{
		// Without the live-wallpaper feature the how-to screen leaves out its set-wallpaper
		// button.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature("android.software.live_wallpaper", true);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
	}
	
	/** A wallpaper engine as the wallpaper manager holds it. */
	static final class Wallpaper
	{
		final WallpaperService service;
		final IWallpaperEngine engine;
		
		Wallpaper(WallpaperService service, IWallpaperEngine engine)
		{
			this.service = service;
			this.engine = engine;
		}
		
		void show(boolean visible) throws Exception
		{
			engine.setVisibility(visible);
			idle();
		}
		
		/** A home-screen swipe: the window manager sends the new offset to the engine's window. */
		void swipe(float xOffset) throws Exception
		{
			// mEngine and mWindow are the framework's private fields, so these names must match
			// the platform's wallpaper service.
			final Object window = field(field(engine, "mEngine"), "mWindow");
			window.getClass().getMethod("dispatchWallpaperOffsets", float.class, float.class, float.class, float.class, float.class, boolean.class)
					.invoke(window, xOffset, 0.5f, 0.25f, 0f, 1f, false);
			idle();
		}
		
		void destroy() throws Exception
		{
			engine.destroy();
			idle();
		}
	}
	
	static Wallpaper attachWallpaper() throws Exception
	{
		final WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
		final IWallpaperService binder = IWallpaperService.Stub.asInterface(
				service.onBind(new Intent(android.service.wallpaper.WallpaperService.SERVICE_INTERFACE)));
		// A one-element array lets the anonymous connection hand the engine out.
		final IWallpaperEngine[] engine = new IWallpaperEngine[1];
		final IWallpaperConnection connection = new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine attached, int displayId) { engine[0] = attached; }
			public void engineShown(IWallpaperEngine shown) {}
			public ParcelFileDescriptor setWallpaper(String name) { return null; }
			public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) {}
			public void onLocalWallpaperColorsChanged(android.graphics.RectF area, android.app.WallpaperColors colors, int displayId) {}
		};
		binder.attach(connection, new Binder(), TYPE_WALLPAPER, false, 480, 800, new Rect(), Display.DEFAULT_DISPLAY,
				android.app.WallpaperManager.FLAG_SYSTEM, null);
		// engine[0] is read only after idling, once attachEngine has been delivered; before that
		// it is null.
		idle();
		return new Wallpaper(service, engine[0]);
	}
	
	/** A daydream as the dream manager holds it. */
	static final class Dream
	{
		final IDreamService binder;
		ActivityController<DreamActivity> activity;
		
		Dream(IDreamService binder)
		{
			this.binder = binder;
		}
		
		/** Stops the dream, and the activity manager destroys its finished activity. */
		void stop() throws Exception
		{
			binder.detach();
			idle();
			// The activity's remaining lifecycle is driven here, as the activity manager would
			// after the dream finishes it.
			activity.pause().stop().destroy();
			idle();
		}
	}
	
	/**
	 * Attaches the dream: the dream manager starts its activity, the dream fills the activity's
	 * window, and the compositor hands the dream's surface view a surface.
	 */
	static Dream attachDream() throws Exception
	{
		final DreamService service = Robolectric.buildService(DreamService.class).create().get();
		final Dream dream = new Dream(IDreamService.Stub.asInterface(
				service.onBind(new Intent(android.service.dreams.DreamService.SERVICE_INTERFACE))));
		set(service, "mDreamManager", new DreamManager() {
			@Override
			public void startDreamActivity(Intent intent)
			{
				dream.activity = Robolectric.buildActivity(DreamActivity.class, intent).setup();
			}
		});
		dream.binder.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
			public void sendResult(Bundle data) {}
		});
		idle();
		
		final SurfaceView view = findSurfaceView(dream.activity.get().getWindow().getDecorView());
		final SurfaceHolder holder = view.getHolder();
		// The surface callbacks are called by hand, with format 1 (PixelFormat.RGBA_8888) and the
		// wallpaper's 480 by 800.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 1, 480, 800);
		}
		return dream;
	}
	
	/** Lets the render thread draw while the main looper delivers the system's messages. */
	static void run(long millis) throws InterruptedException
	{
		// Wall-clock time, since the render thread runs in real time.
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			idle();
			// The sleep gives the render thread time between message deliveries.
			Thread.sleep(20);
		}
	}
	
	/** Runs until the stand-in has presented the given number of further frames, or 10 s pass. */
	static int runFrames(int frames) throws Exception
	{
		// Counted from the current total; returns the frames seen, fewer than asked if 10 s pass
		// first.
		final int start = swapCount();
		final long end = System.currentTimeMillis() + 10000;
		while (swapCount() - start < frames && System.currentTimeMillis() < end)
		{
			run(20);
		}
		return swapCount() - start;
	}
	
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Frames the GL stand-in presented; its EGL lives outside Robolectric's sandbox. */
	static int swapCount() throws Exception
	{
		// invoke(null): getSwapCount is static on the EGL object's class.
		return (Integer)EGLContext.getEGL().getClass().getMethod("getSwapCount").invoke(null);
	}
	
	private static SurfaceView findSurfaceView(View view)
	{
		// Depth first; returns the first surface view found, or null if there is none.
		if (view instanceof SurfaceView)
		{
			return (SurfaceView)view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				final SurfaceView found = findSurfaceView(((ViewGroup)view).getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
	
	private static Field declared(Object owner, String name) throws NoSuchFieldException
	{
		// getDeclaredField sees only one class's own fields, so the search climbs the superclasses
		// until one declares it.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		// Reached only when no class up to Object declares the field.
		throw new NoSuchFieldException(name);
	}
	
	static Object field(Object owner, String name) throws Exception
	{
		return declared(owner, name).get(owner);
	}
	
	private static void set(Object owner, String name, Object value) throws Exception
	{
		declared(owner, name).set(owner, value);
	}
	
	/** The system's dream manager, as far as a dream calls it. */
	private static class DreamManager extends IDreamManager.Stub
	{
		public void dream() {}
		public void awaken() {}
		public void setDreamComponents(ComponentName[] components) {}
		public ComponentName[] getDreamComponents() { return null; }
		public ComponentName getDefaultDreamComponentForUser(int userId) { return null; }
		public void testDream(int userId, ComponentName component) {}
		public boolean isDreaming() { return false; }
		public boolean isDreamingOrInPreview() { return false; }
		public boolean canStartDreaming(boolean isScreenOn) { return true; }
		public void finishSelf(IBinder token, boolean immediate) {}
		public void startDozing(IBinder token, int screenState, int reason, int brightness) {}
		public void stopDozing(IBinder token) {}
		public void forceAmbientDisplayEnabled(boolean enabled) {}
		public ComponentName[] getDreamComponentsForUser(int userId) { return null; }
		public void setDreamComponentsForUser(int userId, ComponentName[] components) {}
		public void setSystemDreamComponent(ComponentName component) {}
		public void registerDreamOverlayService(ComponentName component) {}
		public void startDreamActivity(Intent intent) {}
		public void setDreamIsObscured(boolean isObscured) {}
	}
}
