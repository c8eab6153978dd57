package valrarix.autumn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as the Android host: `mvn -q test -Dtest=Start`. It does only
 * the system's part: opens the how-to, settings and upsell screens (saving each as a PNG under
 * target/screens/), binds the wallpaper service and drives its engine like the wallpaper manager
 * (attach, visible, a home-screen swipe, a changed preference, hidden, destroyed), then attaches
 * the daydream, starts and stops it. The engine's own log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Start
{
	private static final int TYPE_WALLPAPER = 2013;
	
	@Before
	public void device()
	{
		ShadowLog.stream = System.out;
		// A live-wallpaper capable phone with its screen on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature("android.software.live_wallpaper", true);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void part1Screens() throws Exception
	{
		System.out.println("== 1. Screens");
		screen("howto", Robolectric.buildActivity(HowToActivity.class).setup().get());
		screen("settings", Robolectric.buildActivity(WallpaperSettings.class).setup().get());
		screen("upsell", Robolectric.buildActivity(UpsellActivity.class).setup().get());
	}
	
	@Test
	public void part2Wallpaper() throws Exception
	{
		System.out.println("== 2. Live wallpaper");
		final int framesBefore = swapCount();
		WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
		IWallpaperService binder = IWallpaperService.Stub.asInterface(
				service.onBind(new Intent(android.service.wallpaper.WallpaperService.SERVICE_INTERFACE)));
		final IWallpaperEngine[] engine = new IWallpaperEngine[1];
		IWallpaperConnection connection = new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine attached, int displayId) { engine[0] = attached; }
			public void engineShown(IWallpaperEngine shown) {}
			public ParcelFileDescriptor setWallpaper(String name) { return null; }
			public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) {}
			public void onLocalWallpaperColorsChanged(android.graphics.RectF area, android.app.WallpaperColors colors, int displayId) {}
		};
		binder.attach(connection, new Binder(), TYPE_WALLPAPER, false, 480, 800, new Rect(), Display.DEFAULT_DISPLAY,
				android.app.WallpaperManager.FLAG_SYSTEM, null);
		idle();
		engine[0].setVisibility(true);
		run(3000);
		System.out.println("frames swapped while visible: " + (swapCount() - framesBefore));
		
		// A swipe to the last home screen: the window manager sends the new offsets to the
		// engine's window.
		final Object engineObject = field(engine[0], "mEngine");
		final Object window = field(engineObject, "mWindow");
		window.getClass().getMethod("dispatchWallpaperOffsets", float.class, float.class, float.class, float.class, float.class, boolean.class)
				.invoke(window, 1.0f, 0.5f, 0.25f, 0f, 1f, false);
		run(1000);
		System.out.println("camera after the swipe: " + IsolatedRenderer.camVector + " frames " + (swapCount() - framesBefore));
		run(1000);
		System.out.println("camera after the swipe: " + IsolatedRenderer.camVector + " frames " + (swapCount() - framesBefore));
		
		service.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, 0).edit()
				.putString("pref_tree", "oak").putString("pref_bg", "bg_lake").commit();
		run(1000);
		
		engine[0].setVisibility(false);
		run(200);
		engine[0].destroy();
		idle();
		System.out.println("frames swapped in all: " + (swapCount() - framesBefore));
	}
	
	@Test
	public void part3Dream() throws Exception
	{
		System.out.println("== 3. Daydream");
		// The dream manager starts the dream's activity, whose window the dream then fills.
		final ActivityController<?>[] dreamActivity = new ActivityController<?>[1];
		DreamService service = Robolectric.buildService(DreamService.class).create().get();
		setField(service, "mDreamManager", new DreamManager() {
			@Override
			public void startDreamActivity(Intent intent)
			{
				dreamActivity[0] = Robolectric.buildActivity(DreamActivity.class, intent).setup();
			}
		});
		IDreamService binder = IDreamService.Stub.asInterface(
				service.onBind(new Intent(android.service.dreams.DreamService.SERVICE_INTERFACE)));
		final int framesBefore = swapCount();
		binder.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
			public void sendResult(Bundle data) { System.out.println("dreaming started"); }
		});
		idle();
		
		// The compositor hands the dream's surface view its surface.
		SurfaceView view = findSurfaceView(dreamActivity[0].get().getWindow().getDecorView());
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 1, 480, 800);
		}
		run(2000);
		System.out.println("frames swapped by the dream: " + (swapCount() - framesBefore));
		
		binder.detach();
		idle();
		dreamActivity[0].pause().stop().destroy();
		idle();
		System.out.println("dream stopped and detached");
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
	
	private static void screen(String name, Activity activity) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + activity.getClass().getSimpleName() + " saved to " + file);
	}
	
	private static SurfaceView findSurfaceView(View view)
	{
		if (view instanceof SurfaceView)
		{
			return (SurfaceView)view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				SurfaceView found = findSurfaceView(((ViewGroup)view).getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
	
	/** Lets the render thread draw while the main looper delivers the system's messages. */
	private static void run(long millis) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			idle();
			Thread.sleep(20);
		}
	}
	
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Frames the GL stand-in presented; its EGL lives outside Robolectric's sandbox. */
	private static int swapCount() throws Exception
	{
		return (Integer)EGLContext.getEGL().getClass().getMethod("getSwapCount").invoke(null);
	}
	
	/** The framework's own fields that the system side hands values through. */
	private static Field declared(Object owner, String name) throws NoSuchFieldException
	{
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
	
	private static Object field(Object owner, String name) throws Exception
	{
		return declared(owner, name).get(owner);
	}
	
	private static void setField(Object owner, String name, Object value) throws Exception
	{
		declared(owner, name).set(owner, value);
	}
}
