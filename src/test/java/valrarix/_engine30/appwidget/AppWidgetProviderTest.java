/*
 * Three tests check how a widget app plugs into the engine's widget base classes. The nested
 * Provider, Configuration and Widget classes each supply only the hooks those bases ask for, and
 * each names BaseAppWidgetService as the service. Provider gets update and deletion calls, and the
 * test reads back the service intents Robolectric recorded. Configuration goes through its full
 * activity lifecycle with a widget id in its launch intent, then its OK button is clicked. Widget
 * only serves to reach its inner CustomTextBitmap, whose pixels are scanned for the alpha the text
 * was drawn with.
 */
package valrarix._engine30.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The widget provider hands the system's updates and deletions to the widget app's service, and
 * the configuration screen's OK adds the widget and starts that service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetProviderTest
{
	/** A widget app's provider names its service. */
	public static class Provider extends BaseAppWidgetProvider
	{
		@Override
		protected Class<? extends BaseAppWidgetService> getAppWidgetServiceClass()
		{
			// Returning the base service class itself lets the tests match started intents by that
			// class name.
			return BaseAppWidgetService.class;
		}
	}
	
	/** A widget app's configuration screen names its service and lists its preferences. */
	public static class Configuration extends BaseAppWidgetConfigurationActivity
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Added after super.onCreate; the settings XML fills the list that the first test
			// counts.
			addPreferencesFromResource(valrarix._engine30.R.xml.settings);
		}
		
		@Override
		protected Class<? extends BaseAppWidgetService> getAppWidgetServiceClass()
		{
			return BaseAppWidgetService.class;
		}
		
		@Override
		protected SharedPreferences getGlobalPrefs()
		{
			// The preference manager's own shared preferences, the store that the preference
			// screen writes to.
			return getPreferenceManager().getSharedPreferences();
		}
		
		@Override
		protected void initializeFromExistingAppWidget(Intent baseAppWidgetIntent) {}
		
		@Override
		protected void setAppWidgetUpdateIntentValues(Intent intent) {}
	}
	
	@Test
	public void configurationOkAddsTheWidgetAndStartsItsService()
	{
		// The widget id 9 goes in under EXTRA_APPWIDGET_ID, the key the system uses when it opens
		// a widget configuration screen.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), Configuration.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
		// setup() takes the activity through create, start and resume, so the preference list and
		// OK button exist.
		Configuration activity = Robolectric.buildActivity(Configuration.class, launch).setup().get();
		// The list must hold at least one row from the settings XML.
		assertTrue(activity.getListView().getCount() > 0);
		// One click must set the result, start the service and finish the screen.
		activity.findViewById(valrarix._engine30.R.id.baseappwidget_configurationactivity_ok_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result carries the same id back, so the system knows which widget was configured.
		assertEquals(9, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// getNextStartedService returns the oldest start still recorded; that service intent must
		// also carry the id 9.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BaseAppWidgetService.class.getName(), service.getComponent().getClassName());
		assertEquals(9, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
	
	@Test
	public void updatesAndDeletionsGoToTheService()
	{
		Context context = RuntimeEnvironment.getApplication();
		Provider provider = new Provider();
		// Both ids from one update go in a single service intent, under the "appWidgetIDs" extra.
		provider.onUpdate(context, AppWidgetManager.getInstance(context), new int[] { 3, 4 });
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE", update.getAction());
		assertEquals(BaseAppWidgetService.class.getName(), update.getComponent().getClassName());
		assertArrayEquals(new int[] { 3, 4 }, update.getIntArrayExtra("appWidgetIDs"));
		
		// The removal intent holds only the deleted id, 4.
		provider.onDeleted(context, new int[] { 4 });
		Intent removal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS", removal.getAction());
		assertArrayEquals(new int[] { 4 }, removal.getIntArrayExtra("appWidgetIDs"));
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real text drawing
	public void widgetTextDrawnWithAnAlphaIsThatTransparent()
	{
		// CustomTextBitmap is an inner class, so creating one needs a Widget instance.
		BaseAppWidget.CustomTextBitmap text = new Widget().new CustomTextBitmap(64, 64, false);
		// The last argument, 128, is the alpha the text should come out with.
		text.drawText("W", 32, 56, Color.RED, 64, Paint.Align.CENTER, null, 128);
		int most = 0;
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				most = Math.max(most, Color.alpha(text.bitmap.getPixel(x, y)));
		// The tolerance of 2 allows for rounding when the alpha is blended.
		assertEquals(128, most, 2);
	}
	
	/** A widget app's widget; only its text bitmap is used here. */
	private static class Widget extends BaseAppWidget
	{
		/**
		 * The base constructor gets 1; nothing in these tests depends on that value.
		 */
		Widget() { super(1); }
		@Override public void update(BaseAppWidgetService service, long currentTimeMS) {}
		@Override public void updateView(BaseAppWidgetService service, long currentTimeMS) {}
		@Override protected void handleSingleClick(String action) {}
		@Override protected void handleDoubleClick(String action) {}
		@Override protected Class<? extends BaseAppWidgetService> getAppWidgetServiceClass() { return BaseAppWidgetService.class; }
		@Override protected Class<? extends BaseAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass() { return Configuration.class; }
		@Override protected void setAppWidgetValuesForConfigurationActivity(Intent configurationIntent) {}
	}
}
