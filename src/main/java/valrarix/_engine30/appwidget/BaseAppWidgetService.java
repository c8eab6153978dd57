/*
 * Background service that holds the widgets of one provider, keyed by widget id. Every start
 * command first matches the enabled state to the screen, runs update on all widgets, then
 * dispatches the intent: refresh views, remove widgets, clicks, deferred single clicks, or
 * otherwise create or update a widget from the intent extras. While enabled, a self-reposting
 * runnable on the main-looper handler sends the update action through onStartCommand on each
 * interval. A screen receiver enables or disables the service, and disabling also cancels the
 * widgets' deferred clicks. Widgets schedule those delayed clicks through sendDelayedTask on the
 * same handler.
 */
package valrarix._engine30.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.widget.RemoteViews;

import valrarix._engine30.AppContext;

public abstract class BaseAppWidgetService extends Service {
	protected BaseAppWidgetScreenStateReceiver screenStateReceiver = null;
	/**
	 * Default period of the update tick; a negative value from getUpdateIntervalMS turns the tick
	 * off.
	 */
	private final static long UPDATE_INTERVAL_MS = 5000; // ms
	/**
	 * Widgets by id; within this class, entries are added in onCreate and in the fallback branch
	 * of onStartCommand, and removed only by the remove action.
	 */
	protected final SparseArray<BaseAppWidget> appWidgets = new SparseArray<BaseAppWidget>();
	protected boolean enabled = false;
	protected Handler updateHandler = null;
	protected PowerManager powerManager = null;
	protected AppWidgetManager appWidgetManager = null;
	/**
	 * The update action with no widget id, so each tick refreshes every widget the manager lists
	 * for the provider.
	 */
	protected Intent widgetUpdateIntent = null;
	protected final AppWidgetServiceUpdater appWidgetServiceUpdater = new AppWidgetServiceUpdater();

	public BaseAppWidgetService() {
	}
	protected abstract Class<? extends BaseAppWidgetProvider> getAppWidgetProviderClass();
	// Override this method to determine if an event should be processed immediately, or if there could
	// be a double-click event.
	public abstract String getSingleClickActionForClickAction(String action);
	protected abstract BaseAppWidget createAppWidget(final int widgetIDIn);
	protected abstract BaseAppWidget createAppWidgetFromIntent(final int widgetID
			, final Intent intent);
	protected abstract void updateAppWidgetFromIntent(final BaseAppWidget appWidget
			, final Intent intent);
	protected abstract void deleteAppWidget(final BaseAppWidget appWidget);
	protected abstract boolean isClickAction(final String action);
	protected abstract boolean isSingleClickAction(final String action);
	protected long getUpdateIntervalMS() { return UPDATE_INTERVAL_MS; }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any intents are built, since they and the widget code take their
		// context from AppContext.
		AppContext.setContext(this);
		// The main-looper handler runs both the update tick and the widgets' delayed clicks on the
		// main thread.
		updateHandler = new Handler(getMainLooper());
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		widgetUpdateIntent = new Intent(AppContext.getContext(), getClass());
		widgetUpdateIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
		// Widget creation.
		appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(AppContext.getContext()
				, getAppWidgetProviderClass()));
		// Widgets already placed get fresh objects when the service starts.
		for(int i = 0; i < appWidgetIDs.length; i++) {
			BaseAppWidget appWidget = createAppWidget(appWidgetIDs[i]);
			appWidgets.put(appWidgetIDs[i], appWidget);
		}
		// Screen state receiver.
		screenStateReceiver = new BaseAppWidgetScreenStateReceiver(this);
		IntentFilter screenStateIntentFilter = new IntentFilter();
		screenStateIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenStateReceiver, screenStateIntentFilter);
		// Enable the service.
		if(powerManager != null) {
			// With no power manager, the screen is treated as on.
			if(powerManager.isScreenOn()) {
				enable();
			}
		} else {
			enable();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disable the service.
		disable();
		unregisterReceiver(screenStateReceiver);
	}
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// One timestamp is shared by the update and the view refresh in this call.
		long currentTimeMS = System.currentTimeMillis();
		// Check if we should enable or disable.
		if(powerManager != null) {
			if(enabled) {
				if(!powerManager.isScreenOn()) {
					disable();
				}
			} else {
				if(powerManager.isScreenOn()) {
					enable();
				}
			}
		}
		// Updates.
		update(currentTimeMS);
		// Handle the intent's action.
		if(intent != null) {
			final String action = intent.getAction();
			final int appWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID
					, AppWidgetManager.INVALID_APPWIDGET_ID);
			final int[] appWidgetIDs = intent.getIntArrayExtra("appWidgetIDs");
			if(TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE")) {
				// A single id takes precedence over the id array, and with neither the manager's
				// full list is used.
				if(appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
					int[] theAppWidgetIDs = {
						appWidgetID,
					};
					updateWidgetViews(theAppWidgetIDs, currentTimeMS);
				} else if(appWidgetIDs != null) {
					updateWidgetViews(appWidgetIDs, currentTimeMS);
				} else {
					int[] theAppWidgetIDs = appWidgetManager.getAppWidgetIds(
						new ComponentName(AppContext.getContext(), getAppWidgetProviderClass()));
					updateWidgetViews(theAppWidgetIDs, currentTimeMS);
				}
			} else if(TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS")) {
				final int[] removeAppWidgetIDs = intent.getIntArrayExtra("appWidgetIDs");
				if(removeAppWidgetIDs != null) {
					for(int i = 0; i < removeAppWidgetIDs.length; i++) {
						BaseAppWidget appWidget = appWidgets.get(removeAppWidgetIDs[i]);
						if(appWidget != null) {
							appWidgets.remove(removeAppWidgetIDs[i]);
							deleteAppWidget(appWidget);
						}
					}
				}
			} else if(isClickAction(action)) {
				BaseAppWidget appWidget = appWidgets.get(appWidgetID);
				if(appWidget != null) {
					appWidget.processClick(this, action);
				}
			} else if(isSingleClickAction(action)) {
				BaseAppWidget appWidget = appWidgets.get(appWidgetID);
				if(appWidget != null) {
					appWidget.processSingleClick(this, action);
				}
			} else {
				// Any other action with a valid id creates the widget from the intent if it is
				// unknown, or updates it, then refreshes only its views; without an id the intent
				// is ignored.
				if(appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
					int[] theAppWidgetIDs = {
							appWidgetID,
					};
					BaseAppWidget appWidget = appWidgets.get(appWidgetID);
					if(appWidget == null) {
						appWidget = createAppWidgetFromIntent(appWidgetID, intent);
					} else {
						updateAppWidgetFromIntent(appWidget, intent);
					}
					appWidgets.put(appWidgetID, appWidget);
					updateWidgetViews(theAppWidgetIDs, currentTimeMS);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	public void sendDelayedTask(Runnable task, long delayMS) {
		// Tasks are dropped silently if this is called before onCreate has made the handler.
		if(updateHandler != null) {
			updateHandler.postDelayed(task, delayMS);
		}
	}
	public void cancelDelayedTask(Runnable task) {
		if(updateHandler != null) {
			updateHandler.removeCallbacks(task);
		}
	}
	public synchronized void enable() {
		if(!enabled) {
			long updateIntervalMS = getUpdateIntervalMS();
			if(updateIntervalMS >= 0) {
				Time time = new Time();
				time.setToNow();
				// Aligns the first tick to an interval boundary using whole seconds: with 5000 ms
				// and the clock at second 23, offset is 23000 % 5000 = 3000, so the first tick
				// comes 2000 ms later, at second 25.
				long offset = ((time.second * 1000) % updateIntervalMS);
				if(updateHandler != null) {
					updateHandler.postDelayed(appWidgetServiceUpdater
							, updateIntervalMS - offset);
				}
			}
			for(int i = 0; i < appWidgets.size(); i++) {
				BaseAppWidget appWidget = appWidgets.valueAt(i);
				if(appWidget != null) {
					// The base widget's enable only sets its flag, while its disable also cancels
					// a deferred click.
					appWidget.enable(this);
				}
			}
			enabled = true;
		}
	}
	public synchronized void disable() {
		if(enabled) {
			if(updateHandler != null) {
				// Removing the updater stops the self-reposting chain.
				updateHandler.removeCallbacks(appWidgetServiceUpdater);
			}
			for(int i = 0; i < appWidgets.size(); i++) {
				BaseAppWidget appWidget = appWidgets.valueAt(i);
				if(appWidget != null) {
					appWidget.disable(this);
				}
			}
			enabled = false;
		}
	}
	public void updateAppWidget(final int appWidgetID, final RemoteViews remoteViews) {
		if(appWidgetManager != null) {
			if(appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
				appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
			}
		}
	}
	protected class BaseAppWidgetScreenStateReceiver extends BroadcastReceiver {
		protected final BaseAppWidgetService service;
		public BaseAppWidgetScreenStateReceiver(final BaseAppWidgetService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen broadcasts only toggle the tick and widget state; enable and disable are
			// synchronized like onStartCommand.
			if (TextUtils.equals(Intent.ACTION_SCREEN_OFF, intent.getAction())) {
				service.disable();
			} else if (TextUtils.equals(Intent.ACTION_SCREEN_ON, intent.getAction())) {
				service.enable();
			}
		}
	}
	protected void update(final long currentTimeMS) {
		for(int i = 0; i < appWidgets.size(); i++) {
			BaseAppWidget appWidget = appWidgets.valueAt(i);
			if(appWidget != null) {
				appWidget.update(this, currentTimeMS);
			}
		}
	}
	protected void updateWidgetViews(final int[] widgetIDs, final long currentTimeMS) {
		for(int i = 0; i < widgetIDs.length; i++) {
			// Ids with no widget object are skipped.
			BaseAppWidget appWidget = appWidgets.get(widgetIDs[i]);
			if(appWidget != null) {
				appWidget.updateView(this, currentTimeMS);
			}
		}
	}
	private class AppWidgetServiceUpdater implements Runnable {
		public void run() {
			// Each tick schedules the next one a full interval after itself, so later ticks follow
			// the run time rather than the aligned boundary.
			updateHandler.postDelayed(this, getUpdateIntervalMS());
			onStartCommand(widgetUpdateIntent, 0, 0);
		}
	}
}
