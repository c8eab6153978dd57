package valrarix.autumn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import valrarix._engine30.AppContext;
import valrarix._engine30.Vector4;

/**
 * The wallpaper and the daydream, driven from their services as the system drives them; the GL
 * stand-in counts the frames presented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class WallpaperTest
{
	@Before
	public void device()
	{
		Host.device();
	}
	
	@Test
	public void visibleEngineDrawsTheSceneAndStopsWhenHidden() throws Exception
	{
		Host.Wallpaper wallpaper = Host.attachWallpaper();
		try
		{
			wallpaper.show(true);
			assertTrue(Host.runFrames(10) >= 10);
			// The camera sits on its path, half way at the middle home screen.
			assertEquals(0f, IsolatedRenderer.camVector.x, 0.01f);
			assertEquals(-140f, IsolatedRenderer.camVector.y, 0.01f);
			
			wallpaper.show(false);
			// The first 100 ms let a frame already under way finish; no swap may follow in the
			// next 300 ms.
			Host.run(100);
			final int hidden = Host.swapCount();
			Host.run(300);
			assertEquals(hidden, Host.swapCount());
		}
		finally
		{
			wallpaper.destroy();
		}
	}
	
	@Test
	public void homeScreenSwipeMovesTheCameraAlongItsPath() throws Exception
	{
		Host.Wallpaper wallpaper = Host.attachWallpaper();
		try
		{
			wallpaper.show(true);
			Host.runFrames(5);
			wallpaper.swipe(1.0f);
			// 45 frames because the camera eases toward the end; x gets 3 units of slack, y 1.
			Host.runFrames(45);
			// Near the path's end (60, -160, 70), eased toward it frame by frame.
			assertEquals(60f, IsolatedRenderer.camVector.x, 3f);
			assertEquals(-160f, IsolatedRenderer.camVector.y, 1f);
		}
		finally
		{
			wallpaper.destroy();
		}
	}
	
	@Test
	public void changedPreferencesReachTheRunningScene() throws Exception
	{
		Host.Wallpaper wallpaper = Host.attachWallpaper();
		try
		{
			wallpaper.show(true);
			Host.runFrames(5);
			// Cleared so only texture loads after the change are matched.
			ShadowLog.clear();
			wallpaper.service.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, 0).edit()
					.putString("pref_tree", "oak").putString("pref_leaf_color", "red")
					.putString("pref_bg", "bg_lake").commit();
			Host.runFrames(5);
			
			// The render thread loads the new tree's leaves in the one colour, its bark and the new
			// background, each from its own texture.
			assertTrue(logged("TextureManager reading oak_red"));
			assertTrue(logged("TextureManager reading bark_oak"));
			assertTrue(logged("TextureManager reading bg_lake"));
			// Any log line containing default image fails the test, so every named texture must
			// load.
			assertFalse(logged("default image"));
		}
		finally
		{
			wallpaper.destroy();
		}
	}
	
	@Test
	public void daydreamDrawsTheSameSceneUntilStopped() throws Exception
	{
		// Cleared so the bark line below comes from this dream; with no tree stored it reads
		// maple.
		ShadowLog.clear();
		Host.Dream dream = Host.attachDream();
		assertTrue(Host.runFrames(10) >= 10);
		assertTrue(logged("TextureManager reading bark_maple"));
		dream.stop();
		final int stopped = Host.swapCount();
		Host.run(200);
		// 200 ms after the stop with no new swap shows the dream no longer draws.
		assertEquals(stopped, Host.swapCount());
	}
	
	@Test
	public void timeOfDayLightsTheSceneWithTheNightColourAtMidnight()
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, 0);
		prefs.edit().putBoolean("pref_usetimeofday", true).putBoolean("pref_superfastday", true)
				.putString("pref_lightcolor1", "0.1 0.2 0.3 1").commit();
		// The renderer runs outside any service here, so the application context is set first.
		AppContext.setContext(RuntimeEnvironment.getApplication());
		IsolatedRenderer renderer = new IsolatedRenderer();
		renderer.onSurfaceChanged(480, 800);
		renderer.onContextChangedInternal();
		// The super-fast day starts at midnight, which is night wherever the phone is; the blended
		// colour reaches the light one frame after it is worked out.
		renderer.onDrawFrame();
		renderer.onDrawFrame();
		assertColour(0.1f, 0.2f, 0.3f, IsolatedRenderer.finalLightColor);
		
		prefs.edit().putBoolean("pref_usetimeofday", false).putString("pref_lightcolor", "1 0 0 1").commit();
		// Idled so the preference change is handled before the next frame is drawn.
		Host.idle();
		renderer.onDrawFrame();
		assertColour(1, 0, 0, IsolatedRenderer.finalLightColor);
		// Ambient is a quarter of the light plus a quarter.
		assertColour(0.5f, 0.25f, 0.25f, IsolatedRenderer.finalAmbientColor);
	}
	
	private static void assertColour(float r, float g, float b, Vector4 colour)
	{
		// Only red, green and blue are compared; alpha is not checked.
		assertEquals(r, colour.x, 1e-4f);
		assertEquals(g, colour.y, 1e-4f);
		assertEquals(b, colour.z, 1e-4f);
	}
	
	private static boolean logged(String text)
	{
		// Searches every line logged since the last ShadowLog.clear().
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg.contains(text))
			{
				return true;
			}
		}
		return false;
	}
}
