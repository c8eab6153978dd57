/*
 * Configuration screen for one widget: it reads the widget id and a reopen flag from the launching
 * intent and lets a subclass load existing settings. On OK it returns RESULT_OK and starts the
 * widget service with the id plus subclass extras, while Cancel or backing out leaves the result
 * cancelled.
 */
package valrarix._engine30.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseWallpaperSettingsActivity;

public abstract class BaseAppWidgetConfigurationActivity extends BaseWallpaperSettingsActivity {
	protected int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	protected abstract Class<? extends BaseAppWidgetService> getAppWidgetServiceClass();
	protected int getConfigurationActivityLayoutResourceID() {
		return AppContext.getResourceID("baseappwidget_configurationactivity", "layout");
	}
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent launchedIntent = getIntent();
		boolean isLaunchedFromAppWidgetMenu = false;
		final Bundle extras = launchedIntent.getExtras();
		if(extras != null) {
			// Widget id, and the reopen flag set when the widget itself launches this screen.
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID
					, AppWidgetManager.INVALID_APPWIDGET_ID);
			isLaunchedFromAppWidgetMenu = extras.getBoolean("appWidgetLaunched"
					, false);
		}
		// If no widget id is passed in the intent...
		if(widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// ... alert the widget manager and finish the activity.
			setResult(RESULT_CANCELED);
			// finish only schedules the close; the rest of onCreate still runs after this branch.
			onFinish();
			finish();
		} else {
			final Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			// The result is preset as cancelled with the id, so leaving without OK tells the host
			// that the placement was cancelled.
			setResult(RESULT_CANCELED, resultValue);
		}
		if(isLaunchedFromAppWidgetMenu) {
			// Only a launch from an existing widget reloads its settings; first placement starts
			// from defaults.
			initializeFromExistingAppWidget(launchedIntent);
		}
		setContentView(getConfigurationActivityLayoutResourceID());
		View okButton = findViewById(AppContext.getResourceID("baseappwidget_configurationactivity_ok_button"
				, "id"));
		View cancelButton = findViewById(AppContext.getResourceID("baseappwidget_configurationactivity_cancel_button"
				, "id"));
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewIn) {
				updateAppWidget();
				onFinish();
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewIn) {
				onFinish();
				finish();
			}
		});
	}

	protected abstract void initializeFromExistingAppWidget(final Intent baseAppWidgetIntent);
	protected void onFinish() {
	}

	protected void updateAppWidget() {
		if(widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
			final Intent resultValue = new Intent();
			// The service intent carries no action, so the service handles it in its final branch,
			// creating or updating the widget from these extras, unless the subclass's click tests
			// accept a null action.
			final Intent serviceValue = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			serviceValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			setResult(RESULT_OK, resultValue);
			setAppWidgetUpdateIntentValues(serviceValue);
			startService(serviceValue);
			// Resetting the id makes a repeated call do nothing.
			widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
		}
	}
	protected abstract void setAppWidgetUpdateIntentValues(final Intent intent);
}
