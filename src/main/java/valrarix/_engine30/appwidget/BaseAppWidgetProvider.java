/*
 * Turns the system's widget update and delete callbacks into service starts, each with its own
 * action string and the affected IDs under the extra "appWidgetIDs"; the subclass picks which
 * service receives them.
 */
package valrarix._engine30.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the system's widget updates and deletions to the widget app's BaseAppWidgetService, which
 * keeps the widgets.
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider
{
	protected abstract Class<? extends BaseAppWidgetService> getAppWidgetServiceClass();
	
	@Override
	public void onUpdate(Context context, android.appwidget.AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		startService(context, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE", appWidgetIds);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		startService(context, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS", appWidgetIds);
	}
	
	/**
	 * The service has to match these action strings and that extra key to tell updates from
	 * removals.
	 */
	private void startService(Context context, String action, int[] appWidgetIds)
	{
		final Intent intent = new Intent(context, getAppWidgetServiceClass());
		intent.setAction(action);
		intent.putExtra("appWidgetIDs", appWidgetIds);
		context.startService(intent);
	}
}
