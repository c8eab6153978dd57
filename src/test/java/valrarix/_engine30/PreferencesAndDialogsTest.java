/*
 * Exercises the engine's preferences and dialogs inside a live settings activity, driving them the
 * way a user would through clicks and buttons on the latest dialog. Every step that can post work
 * to the main thread is followed by idling the main looper, so dialogs have opened or closed and
 * preferences have been written before anything is asserted. The image test also waits on a
 * background loader that clears the activity's loading dialog field when it is done.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import valrarix.autumn.R;
import valrarix.autumn.WallpaperSettings;

/**
 * The engine's preferences and dialogs for other wallpapers, hosted by this app's settings screen:
 * save/load slots, a list with icons, the calendar, the image crop editor and its picker, and the
 * ringtone dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesAndDialogsTest
{
	/**
	 * JUnit makes a new test object for each test, so each test gets a freshly set-up activity and
	 * its own preference screen.
	 */
	private final WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
	private final SharedPreferences prefs = settings.getPreferenceScreen().getSharedPreferences();
	
	@Test
	public void saveLoadStoresTheChosenPreferencesInASlotAndWritesThemBack()
	{
		PreferenceSaveLoad presets = new PreferenceSaveLoad(settings);
		presets.setKey("presets");
		presets.setSaveSlots(new String[] { "One", "Two" });
		// Only these two keys go into a slot; other preferences are left alone on load.
		presets.setPrefsToSave(new String[] { "pref_tree", "pref_usetimeofday" });
		settings.getPreferenceScreen().addPreference(presets);
		prefs.edit().putString("pref_tree", "oak, red").putBoolean("pref_usetimeofday", true).commit();
		
		click(presets);
		button(DialogInterface.BUTTON_NEUTRAL);	// save into slot One
		// The entry for a string is written as key, the letter s, then the value with its comma
		// escaped, then a comma: oak, red becomes oak\, red.
		assertTrue(prefs.getString("presets_saveload_savedata0", "").contains("pref_tree,soak\\, red,"));
		
		prefs.edit().putString("pref_tree", "birch").putBoolean("pref_usetimeofday", false).commit();
		click(presets);
		button(DialogInterface.BUTTON_POSITIVE);	// load slot One
		// The positive button loads slot One and writes its values back over the changes just
		// made.
		assertEquals("oak, red", prefs.getString("pref_tree", null));
		assertTrue(prefs.getBoolean("pref_usetimeofday", false));
		
		// Backslashes, doubled or ending the value, come back as they were, and the next entry
		// stays its own.
		prefs.edit().putString("pref_tree", "C:\\\\tree\\").commit();
		click(presets);
		button(DialogInterface.BUTTON_NEUTRAL);
		prefs.edit().putString("pref_tree", "birch").putBoolean("pref_usetimeofday", false).commit();
		click(presets);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("C:\\\\tree\\", prefs.getString("pref_tree", null));
		// The boolean after the string is still restored, so the trailing backslash has not
		// swallowed the separator before the next entry.
		assertTrue(prefs.getBoolean("pref_usetimeofday", false));
	}
	
	@Test
	public void listWithIconsStoresTheClickedValue()
	{
		ListPreferenceWithIcon list = new ListPreferenceWithIcon(settings);
		list.setKey("pref_bg");
		list.setEntries(R.array.array_bg_desc);
		list.setEntryValues(R.array.array_bg_value);
		settings.getPreferenceScreen().addPreference(list);
		
		click(list);
		ListView items = (ListView)((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		if (items == null)
		{
			// The dialog can have no list of its own, so the decor view is searched for the first
			// ListView.
			items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}
		assertEquals(6, items.getAdapter().getCount());
		// Row 3 is the fourth of the six entries, whose value is bg_lake.
		items.performItemClick(items.getAdapter().getView(3, null, items), 3, 3);
		idle();
		assertEquals("bg_lake", prefs.getString("pref_bg", null));
	}
	
	@Test
	public void calendarTitlesTheMonthAndPagesForward()
	{
		CalendarView calendar = new CalendarView(settings);
		idle();
		TextView title = calendar.findViewById(R.id.calendarview_title);
		Calendar month = Calendar.getInstance();
		// The expected title is the current month in the default locale, formatted as full month
		// name and year.
		assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()), title.getText().toString());
		calendar.findViewById(R.id.calendarview_next).performClick();
		idle();
		month.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()), title.getText().toString());
	}
	
	@Test
	public void imageEditorCropsToItsAspectRatio()
	{
		DialogImageEditor editor = new DialogImageEditor(settings);
		editor.setAspectRatio(1);
		editor.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		editor.show();
		idle();
		editor.findViewById(R.id.dialog_image_editor_ok).performClick();
		idle();
		Bitmap cropped = editor.getModifiedBitmap();
		assertNotNull(cropped);
		// A 200 by 100 bitmap cropped to ratio 1 comes back square.
		assertEquals(cropped.getWidth(), cropped.getHeight());
		
		// With no ratio set, the crop keeps the bitmap's own 2:1.
		editor = new DialogImageEditor(settings);
		editor.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		editor.show();
		idle();
		editor.findViewById(R.id.dialog_image_editor_ok).performClick();
		idle();
		cropped = editor.getModifiedBitmap();
		// Rounding may leave the width one pixel off twice the height.
		assertEquals(2 * cropped.getHeight(), cropped.getWidth(), 1);
		
		// Turned a quarter, an unbounded view takes the drawable's height as its width.
		RotatableFixedAspectImageView view = new RotatableFixedAspectImageView(settings);
		view.setImageBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		view.setRotation(90);
		int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unbounded, unbounded);
		assertEquals(view.getDrawable().getIntrinsicHeight(), view.getMeasuredWidth());
		assertEquals(view.getDrawable().getIntrinsicWidth(), view.getMeasuredHeight());
	}
	
	@Test
	public void imageButtonAsksForAPicture()
	{
		BaseWallpaperSettingsActivity.PrefButtonImageCustomListener listener =
				settings.new PrefButtonImageCustomListener(BaseWallpaperSettingsActivity.REQUESTCODE_PREF_IMAGE, 0, 1.5f);
		listener.onPreferenceClick(settings.getPreferenceScreen().findPreference("pref_bg"));
		// The picker is started wrapped in a chooser, and the real request is its EXTRA_INTENT.
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		
		// A picked image whose provider has no file path column is still taken, and loads.
		Uri picked = Uri.parse("content://valrarix.test.images/7");
		shadowOf(settings.getContentResolver()).setCursor(picked, new BaseCursor()
		{
			@Override
			public int getColumnIndex(String column)
			{
				// Only DISPLAY_NAME resolves, at column 0; any other column, such as the file
				// path, reports -1.
				return MediaStore.Images.Media.DISPLAY_NAME.equals(column) ? 0 : -1;
			}
			
			@Override
			public int getColumnIndexOrThrow(String column)
			{
				if (getColumnIndex(column) < 0)
					throw new IllegalArgumentException(column);
				return 0;
			}
			
			@Override
			public boolean moveToFirst() { return true; }
			
			@Override
			public void close() {}
		});
		settings.onActivityResult(BaseWallpaperSettingsActivity.REQUESTCODE_PREF_IMAGE, Activity.RESULT_OK, new Intent().setData(picked));
		// A picked image first shows a progress dialog while it loads on another thread.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The loader thread dismisses the dialog when it is done; that happens within this test.
		while (settings.loadingDialog != null)
			Thread.yield();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void ringtoneDialogPreviewsAndInstallsTheTone()
	{
		// Any data source is given default media info, so the emulated player can be prepared from
		// the raw resource.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		BaseWallpaperSettingsActivity.PrefButtonInstallRingtoneListener listener = settings.new PrefButtonInstallRingtoneListener(
				"tone.ogg", R.raw.fluff_tex, R.string.app_name_paid, R.string.ringtone_done);
		listener.onPreferenceClick(null);
		assertEquals(BaseWallpaperSettingsActivity.DIALOG_RINGTONE, (int)shadowOf(settings).getLastShownDialogId());
		// Robolectric's showDialog skips the Bundle form of onCreateDialog that Android calls.
		Bundle args = new Bundle();
		args.putString("internalFileName", "tone.ogg");
		args.putInt("toneResourceID", R.raw.fluff_tex);
		args.putInt("toneDisplayNameID", R.string.app_name_paid);
		args.putInt("toneSetMessageID", R.string.ringtone_done);
		Dialog dialog = settings.onCreateDialog(BaseWallpaperSettingsActivity.DIALOG_RINGTONE, args);
		dialog.show();
		assertTrue(dialog instanceof DialogRingtone);
		
		TextView preview = dialog.findViewById(R.id.ringtone_preview_btn);
		preview.performClick();
		// Once the preview is playing, the same button offers to stop it.
		assertEquals(settings.getString(R.string.ringtone_stop), preview.getText().toString());
		// Closed by a tap outside, the dialog still releases its player.
		Dialog other = settings.onCreateDialog(BaseWallpaperSettingsActivity.DIALOG_RINGTONE, args);
		other.show();
		other.findViewById(R.id.ringtone_preview_btn).performClick();
		other.cancel();
		idle();
		// END is the state a media player reaches once released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(((DialogRingtone)other)._mediaPlayer).getState());
		dialog.findViewById(R.id.ringtone_install_btn).performClick();
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(settings, RingtoneManager.TYPE_RINGTONE);
		// Installing the tone sets the default ringtone, so its URI is no longer null.
		assertNotNull(tone);
		dialog.findViewById(R.id.ringtone_done_btn).performClick();
		idle();
		assertTrue(shadowOf(dialog).hasBeenDismissed());
	}
	
	private void click(android.preference.Preference preference)
	{
		preference.performClick(settings.getPreferenceScreen());
		idle();
	}
	
	private static void button(int which)
	{
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}
	
	/**
	 * Searches depth first and returns the first ListView found, or null when there is none.
	 */
	private static ListView findList(android.view.View view)
	{
		if (view instanceof ListView)
			return (ListView)view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
			{
				ListView found = findList(((android.view.ViewGroup)view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
	
	private static void idle()
	{
		// Runs every task waiting on the main looper, such as dialog shows and dismissals posted
		// by clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
