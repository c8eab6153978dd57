/*
 * Builds the settings activity through Robolectric, opens each preference's dialog with a click
 * through the preference screen, works the dialog's views and buttons, and checks the value that
 * lands in the wallpaper's shared preferences. Each dialog is fetched with
 * ShadowDialog.getLatestDialog, so it must be read right after the click that opens it.
 */
package valrarix.autumn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen: its preferences, their dialogs, and the reset of the colours.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * These are the keys the screen must declare; a missing one fails the first test, with that
	 * key as the assertion message.
	 */
	private static final String[] KEYS = {
		"pref_tree", "pref_leaf_color", "pref_bg", "pref_wind_speed", "pref_fluff_size", "pref_fluff_color",
		"pref_lightcolor", "pref_usetimeofday", "pref_superfastday",
		"pref_lightcolor1", "pref_lightcolor2", "pref_lightcolor3", "pref_lightcolor4", "pref_defaultcolors"
	};
	
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own fully set-up
	 * activity.
	 */
	private final WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
	private final SharedPreferences prefs = settings.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, 0);
	
	@Test
	public void listsEveryPreferenceTheRendererReads()
	{
		for (String key : KEYS)
		{
			assertNotNull(key, find(key));
		}
	}
	
	@Test
	public void resetWritesTheDefaultColours()
	{
		// Non-default values are written first, so the reset has something to overwrite; commit
		// stores them before the click.
		prefs.edit().putString("pref_lightcolor3", "0 0 0 1").putString("pref_fluff_color", "1 0 0 1").commit();
		click("pref_defaultcolors");
		assertEquals(settings.getString(R.string.pref_lightcolor3_default), prefs.getString("pref_lightcolor3", null));
		assertEquals(settings.getString(R.string.pref_fluff_color_default), prefs.getString("pref_fluff_color", null));
	}
	
	@Test
	public void colourItemOpensItsEditorAndStoresTheText()
	{
		click("pref_lightcolor");
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditTextPreference)find("pref_lightcolor")).getEditText().setText("0.5 0.5 1 1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("0.5 0.5 1 1", prefs.getString("pref_lightcolor", null));
	}
	
	@Test
	public void sliderMapsItsBarOntoTheRangeAndKeepsTheValueOnlyOnOk()
	{
		click("pref_fluff_size");
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		SeekBar bar = dialog.findViewById(R.id.SliderBar);
		// Range 5..40 from settings.xml: the bar runs 0..35 and starts at the default, 15.
		assertEquals(35, bar.getMax());
		// The default of 15 minus the minimum of 5 gives progress 10; likewise 40 minus 5 gives
		// the max of 35.
		assertEquals(10, bar.getProgress());
		assertEquals(settings.getString(R.string.pref_fluff_size_min),
				((TextView)dialog.findViewById(R.id.SliderLabelLeft)).getText().toString());
		
		bar.setProgress(35);
		// Progress 35 plus the minimum 5 is shown as 40.
		assertEquals("40", ((TextView)dialog.findViewById(R.id.SliderLabelCenter)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("40", prefs.getString("pref_fluff_size", null));
		
		click("pref_fluff_size");
		dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		((SeekBar)dialog.findViewById(R.id.SliderBar)).setProgress(0);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		// The negative button drops the moved bar, so the stored value stays 40, and the reopened
		// dialog starts from it at progress 35, not from 0.
		assertEquals("40", prefs.getString("pref_fluff_size", null));
		click("pref_fluff_size");
		assertEquals(35, ((SeekBar)ShadowDialog.getLatestDialog().findViewById(R.id.SliderBar)).getProgress());
	}
	
	@Test
	public void listsOfferEveryTreeAndStoreTheChoice()
	{
		click("pref_tree");
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(8, dialog.getListView().getCount());
		ListView list = dialog.getListView();
		// Position 6 is the seventh of the eight entries, whose stored value is oak; the item view
		// is taken straight from the adapter.
		list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
		// The list posts its dismiss to the dialog's window, which Robolectric never runs.
		dialog.dismiss();
		Host.idle();
		assertEquals("oak", prefs.getString("pref_tree", null));
	}
	
	private Preference find(String key)
	{
		return settings.getPreferenceScreen().findPreference(key);
	}
	
	private void click(String key)
	{
		// Every test opens a dialog, or for pref_defaultcolors triggers the reset, through this
		// click.
		find(key).performClick(settings.getPreferenceScreen());
	}
}
