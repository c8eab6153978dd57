/*
 * Each test builds one screen with Robolectric's setup(), clicks its buttons by id, and checks
 * either the intent the click started or that the screen is finishing. Started intents are read
 * back from the activity's shadow, or from the application's shadow when the starting activity is
 * not the one that records them. Host.device() turns on the live-wallpaper feature and the screen.
 * Tests that skip it see the how-to screen without live-wallpaper support. The text helper reads a
 * TextView's string so it can be compared with the resource text expected in the paid build.
 */
package valrarix.autumn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import valrarix._engine30.HowToNookActivity;
import valrarix._engine30.ShortcutActivity;

/**
 * The how-to (launcher), upsell, Nook how-to and shortcut screens and where their buttons lead.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Test
	public void howToSetsThisWallpaperAndHidesTheUpgradeInThePaidBuild()
	{
		// Called before the activity is built; the how-to layout depends on this feature, as the
		// test without it shows.
		Host.device();
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
		// The paid text and the hidden upgrade button both mark this as the paid build.
		assertEquals(activity.getString(R.string.howto_text1_paid), text(activity, R.id.howto_description));
		assertEquals(View.GONE, activity.findViewById(R.id.button_upgrade).getVisibility());
		
		activity.findViewById(R.id.button_takeme).performClick();
		Intent set = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, set.getAction());
		// The extra names this app's WallpaperService by package and class, so the system's picker
		// opens on this wallpaper.
		assertEquals(new ComponentName("valrarix.autumn", "valrarix.autumn.WallpaperService"),
				set.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		
		activity.findViewById(R.id.button_otherproducts).performClick();
		Intent products = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, products.getAction());
		// Only the URL prefix is checked, not the full developer page.
		assertTrue(products.getDataString().startsWith("http://market.android.com/developer"));
		
		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	@Config(qualifiers = "land")
	public void landscapeScreensHaveTheSameTextsAndButtons()
	{
		// Needed here too, or the how-to screen would use its no-support layout in landscape as
		// well.
		Host.device();
		HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
		assertEquals(howTo.getString(R.string.howto_text1_paid), text(howTo, R.id.howto_description));
		howTo.findViewById(R.id.button_close).performClick();
		assertTrue(howTo.isFinishing());
		
		UpsellActivity upsell = Robolectric.buildActivity(UpsellActivity.class).setup().get();
		// The landscape upsell layout must place the same fourth string in bullet3.
		assertEquals(upsell.getString(R.string.upsell_text4), text(upsell, R.id.upsell_bullet3));
		upsell.findViewById(R.id.button_2).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(upsell).getNextStartedActivity().getAction());
	}
	
	@Test
	public void howToWithoutLiveWallpapersShowsOnlyTheNoSupportNote()
	{
		// Without Host.device() live wallpapers are off, so the set-wallpaper button is not in the
		// layout at all; the close button still finishes the screen.
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
		assertNull(activity.findViewById(R.id.button_takeme));
		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void upsellShowsItsTextsAndOpensTheFullVersion()
	{
		UpsellActivity activity = Robolectric.buildActivity(UpsellActivity.class).setup().get();
		assertEquals(activity.getString(R.string.upsell_text1), text(activity, R.id.upsell_desc));
		assertEquals(activity.getString(R.string.upsell_text2), text(activity, R.id.upsell_bullet1));
		// Bullet ids run one behind the string numbers, so bullet5 holds upsell_text6.
		assertEquals(activity.getString(R.string.upsell_text6), text(activity, R.id.upsell_bullet5));
		
		activity.findViewById(R.id.button_1).performClick();
		// button_1 opens the store page for this package over http.
		assertEquals("http://market.android.com/details?id=valrarix.autumn",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// button_3 only closes the screen and starts nothing.
		activity.findViewById(R.id.button_3).performClick();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void shortcutsOpenTheStoreAndFinish()
	{
		// Shortcut screens do their work while being created, so by the end of setup() the view
		// intent is started and the screen is already finishing.
		Activity products = Robolectric.buildActivity(ShortcutActivity.OtherProductsShortcut.class).setup().get();
		assertEquals(Intent.ACTION_VIEW, shadowOf(products).getNextStartedActivity().getAction());
		assertTrue(products.isFinishing());
		
		Activity review = Robolectric.buildActivity(ShortcutActivity.ReviewShortcut.class).setup().get();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=valrarix.autumn", market.getDataString());
		assertTrue(review.isFinishing());
	}
	
	@Test
	public void nookHowToOpensTheSettingsByTheirAction()
	{
		HowToNookActivity activity = Robolectric.buildActivity(HowToNookActivity.class).setup().get();
		activity.findViewById(R.id.button_settings).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// The button starts the settings screen by an action string, not by naming a class.
		assertEquals("valrarix.autumn.WallpaperSettings", settings.getAction());
		// The manifest routes that action to the settings screen.
		assertEquals(WallpaperSettings.class.getName(),
				activity.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
	}
	
	private static String text(Activity activity, int id)
	{
		// The cast assumes the id belongs to a TextView; any other view type throws a
		// ClassCastException.
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
