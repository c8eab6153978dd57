package valrarix._engine30.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The widget provider hands the system's updates and deletions to the widget app's service.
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
			return BaseAppWidgetService.class;
		}
	}
	
	@Test
	public void updatesAndDeletionsGoToTheService()
	{
		Context context = RuntimeEnvironment.getApplication();
		Provider provider = new Provider();
		provider.onUpdate(context, AppWidgetManager.getInstance(context), new int[] { 3, 4 });
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE", update.getAction());
		assertEquals(BaseAppWidgetService.class.getName(), update.getComponent().getClassName());
		assertArrayEquals(new int[] { 3, 4 }, update.getIntArrayExtra("appWidgetIDs"));
		
		provider.onDeleted(context, new int[] { 4 });
		Intent removal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS", removal.getAction());
		assertArrayEquals(new int[] { 4 }, removal.getIntArrayExtra("appWidgetIDs"));
	}
}
