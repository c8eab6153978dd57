package valrarix.autumn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as the Android host: `mvn -q test -Dtest=Start`. It does only
 * the system's part (see Host): opens the how-to, settings and upsell screens, saving each as a
 * PNG under target/screens/; binds the wallpaper service and drives its engine (visible, a
 * home-screen swipe, a changed preference, hidden, destroyed); attaches the daydream, lets it draw,
 * stops it. The engine's own log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Start
{
	/**
	 * Runs before each part; sending the log to stdout is what shows the engine's own log.
	 */
	@Before
	public void device()
	{
		ShadowLog.stream = System.out;
		Host.device();
	}
	
	/**
	 * Native graphics mode makes root.draw fill the bitmap with real pixels, so the PNGs show the
	 * screens.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void part1Screens() throws Exception
	{
		// The part1, part2 and part3 names set the run order under NAME_ASCENDING; renaming one
		// moves it.
		System.out.println("== 1. Screens");
		screen("howto", Robolectric.buildActivity(HowToActivity.class).setup().get());
		screen("settings", Robolectric.buildActivity(WallpaperSettings.class).setup().get());
		screen("upsell", Robolectric.buildActivity(UpsellActivity.class).setup().get());
	}
	
	@Test
	public void part2Wallpaper() throws Exception
	{
		System.out.println("== 2. Live wallpaper");
		// Frames are reported as differences from this count, leaving out those from earlier
		// parts.
		final int framesBefore = Host.swapCount();
		Host.Wallpaper wallpaper = Host.attachWallpaper();
		wallpaper.show(true);
		Host.run(3000);
		System.out.println("frames swapped while visible: " + (Host.swapCount() - framesBefore));
		
		System.out.println("camera before the swipe: " + IsolatedRenderer.camVector);
		wallpaper.swipe(1.0f);
		Host.run(1500);
		System.out.println("camera after the swipe to the last home screen: " + IsolatedRenderer.camVector);
		
		System.out.println("changing the tree to oak and the background to lake");
		wallpaper.service.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, 0).edit()
				.putString("pref_tree", "oak").putString("pref_bg", "bg_lake").commit();
		Host.run(1000);
		
		wallpaper.show(false);
		wallpaper.destroy();
		System.out.println("frames swapped in all: " + (Host.swapCount() - framesBefore));
	}
	
	@Test
	public void part3Dream() throws Exception
	{
		System.out.println("== 3. Daydream");
		final int framesBefore = Host.swapCount();
		Host.Dream dream = Host.attachDream();
		Host.run(2000);
		System.out.println("frames swapped by the dream: " + (Host.swapCount() - framesBefore));
		dream.stop();
		System.out.println("dream stopped and detached");
	}
	
	private static void screen(String name, Activity activity) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Width and height come from the laid-out decor view (480x800 at mdpi); createBitmap
		// throws if either is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// The path is relative, so the folder is made under the working directory on the first
		// run.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + activity.getClass().getSimpleName() + " saved to " + file);
	}
}
