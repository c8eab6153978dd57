/*
 * Models one placed home-screen widget, identified by its id, on behalf of a service subclass that
 * owns and drives it. Click intents from the service arrive in processClick, which either handles
 * them at once or holds them for the double-click window by posting a delayed runnable back into
 * the service. The click is then routed to the subclass's single- or double-click handler. Helper
 * methods build the update, configuration-activity and click intents, each tagged with the widget
 * id and optionally extended through the extras callback. The inner bitmap class draws text
 * offscreen so a subclass can place it in RemoteViews.
 */
package valrarix._engine30.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.RemoteViews;

import valrarix._engine30.AppContext;

public abstract class BaseAppWidget {
	/**
	 * Window in milliseconds within which a second click counts as a double click; subclasses can
	 * change it by overriding getDoubleClickMS.
	 */
	private static final long DOUBLE_CLICK_MS = 500;

	protected final int widgetID;
	protected boolean enabled = true;
	/**
	 * Pending deferred single click; it is non-null only while one is scheduled on the service's
	 * handler, and it is cleared when it runs, when it is cancelled or when the widget is
	 * disabled.
	 */
	protected Runnable singleClickRunnable = null;
	/**
	 * Time of the previous click of any kind, written at the end of every processClick call.
	 */
	protected long lastWidgetClickTime = 0;

	public BaseAppWidget(final int widgetIDIn) {
		widgetID = widgetIDIn;
	}
	public int getWidgetID() { return widgetID; }
	public void processClick(final BaseAppWidgetService appWidgetService, final String action) {
		final long currentTimeMS = System.currentTimeMillis();
		// A non-empty single-click action means this click may still become a double click, so the
		// decision is deferred; an empty one means the click is handled now.
		final String actionSingleClick = appWidgetService.getSingleClickActionForClickAction(action);
		if(!TextUtils.isEmpty(actionSingleClick)) {
			// Example with the 500 ms default: clicks at 1000 and 1300 ms give 300 <= 500, so the
			// pending single click is cancelled and only the double-click handler runs.
			if(currentTimeMS - lastWidgetClickTime <= getDoubleClickMS()) {
				if(singleClickRunnable != null) {
					appWidgetService.cancelDelayedTask(singleClickRunnable);
					singleClickRunnable = null;
				}
				handleDoubleClick(action);
			} else if(singleClickRunnable == null) {
				final Intent singleClickIntent = new Intent(actionSingleClick);
				singleClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				singleClickRunnable = new Runnable() {
					@Override
					public void run() {
						// The runnable re-enters the service with the single-click action, which
						// the service routes to processSingleClick for this widget id.
						appWidgetService.onStartCommand(singleClickIntent, 0, 0);
					}
				};
				appWidgetService.sendDelayedTask(singleClickRunnable, getDoubleClickMS());
			}
		} else {
			// An immediate action also drops any deferred single click, so an older click cannot
			// fire after a newer one.
			if(singleClickRunnable != null) {
				appWidgetService.cancelDelayedTask(singleClickRunnable);
				singleClickRunnable = null;
			}
			processSingleClick(appWidgetService, action);
		}
		lastWidgetClickTime = currentTimeMS;
	}
	public void processSingleClick(final BaseAppWidgetService appWidgetService, final String action) {
		// Clearing the field first lets the next click start a fresh deferral instead of being
		// treated as already pending.
		singleClickRunnable = null;
		handleSingleClick(action);
	}
	public void enable(final BaseAppWidgetService appWidgetService) {
		if(!enabled) {
			enabled = true;
		}
	}
	public void disable(final BaseAppWidgetService appWidgetService) {
		if(enabled) {
			// Cancelling here stops a deferred single click from reaching a widget that has been
			// disabled.
			if(singleClickRunnable != null) {
				appWidgetService.cancelDelayedTask(singleClickRunnable);
				singleClickRunnable = null;
			}
			enabled = false;
		}
	}
	public abstract void update(final BaseAppWidgetService appWidgetService
			, final long currentTimeMS);
	public abstract void updateView(final BaseAppWidgetService appWidgetService
			, final long currentTimeMS);
	protected abstract void handleSingleClick(final String action);
	protected abstract void handleDoubleClick(final String action);
	/**
	 * Callback through which callers add their own extras to an intent before it is sent; passing
	 * null adds nothing.
	 */
	protected interface BaseAppWidgetAddIntentExtras {
		public void addExtras(final Intent intent);
	}
	protected void updateAppWidget() { updateAppWidget(null); }
	protected void updateAppWidget(final BaseAppWidgetAddIntentExtras baseAppWidgetAddIntentExtras) {
		// The request goes to the service as a start command, where the update action makes it
		// refresh this widget's views.
		final Intent updateWidgetIntent = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
		updateWidgetIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
		updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		if(baseAppWidgetAddIntentExtras != null) {
			baseAppWidgetAddIntentExtras.addExtras(updateWidgetIntent);
		}
		AppContext.getContext().startService(updateWidgetIntent);
	}
	protected void launchAppWidgetConfigurationActivity() {
		launchAppWidgetConfigurationActivity(null);
	}
	protected void launchAppWidgetConfigurationActivity(final BaseAppWidgetAddIntentExtras baseAppWidgetAddIntentExtras) {
		final Intent configurationIntent = new Intent(AppContext.getContext(), getAppWidgetConfigurationActivityClass());
		configurationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configurationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Flag read by the configuration activity to tell a reopen from the widget apart from
		// first placement.
		configurationIntent.putExtra("appWidgetLaunched", true);
		setAppWidgetValuesForConfigurationActivity(configurationIntent);
		if(baseAppWidgetAddIntentExtras != null) {
			baseAppWidgetAddIntentExtras.addExtras(configurationIntent);
		}
		AppContext.getContext().startActivity(configurationIntent);
	}
	protected long getDoubleClickMS() { return DOUBLE_CLICK_MS; }
	protected abstract Class<? extends BaseAppWidgetService> getAppWidgetServiceClass();
	protected abstract Class<? extends BaseAppWidgetConfigurationActivity>
			getAppWidgetConfigurationActivityClass();
	protected abstract void setAppWidgetValuesForConfigurationActivity(final Intent configurationIntent);
	protected PendingIntent getAppWidgetClickIntent(final String viewAction) {
		return getAppWidgetClickIntent(viewAction, null);
	}
	protected PendingIntent getAppWidgetClickIntent(final String viewAction
			, final BaseAppWidgetAddIntentExtras baseAppWidgetAddIntentExtras) {
		PendingIntent clickPendingIntent = null;
		if(!TextUtils.isEmpty(viewAction)) {
			final Intent clickIntent = new Intent(AppContext.getContext()
					, getAppWidgetServiceClass());
			clickIntent.setAction(viewAction);
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			if(baseAppWidgetAddIntentExtras != null) {
				baseAppWidgetAddIntentExtras.addExtras(clickIntent);
			}
			// The widget id is the request code, and FLAG_UPDATE_CURRENT replaces the extras of a
			// matching pending intent, so two calls with the same action for one widget share a
			// pending intent carrying the latest extras. An empty action returns null.
			clickPendingIntent = PendingIntent.getService(AppContext.getContext(), widgetID
					, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return clickPendingIntent;
	}
	/**
	 * Offscreen ARGB bitmap with one shared Paint; the styled drawing and measuring overloads
	 * change the paint only for their own call and restore it afterwards.
	 */
	protected class CustomTextBitmap {
		final Bitmap bitmap;
		final Canvas canvas;
		final Paint paint;
		public CustomTextBitmap(final int widthPixels, final int heightPixels
				, final boolean shouldDrawRect) {
			bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			// The default text size is the full bitmap height, so a bitmap 40 pixels high draws
			// 40-pixel text until the size is changed.
			paint.setTextSize(heightPixels);
			paint.setTextAlign(Paint.Align.CENTER);
			// The optional red outline is drawn before any text.
			if(shouldDrawRect) {
				final Paint rectPaint = new Paint();
				rectPaint.setStyle(Paint.Style.STROKE);
				rectPaint.setStrokeWidth(10);
				rectPaint.setColor(Color.RED);
				canvas.drawRect(0, 0, widthPixels, heightPixels, rectPaint);
			}
		}
		public void setTextColor(final int textColor) {
			paint.setColor(textColor);
		}
		public void setTextSize(final float textSize) {
			paint.setTextSize(textSize);
		}
		public void setTextAlign(final Paint.Align textAlign) {
			paint.setTextAlign(textAlign);
		}
		public void setAlpha(final int textAlpha) {
			paint.setAlpha(textAlpha);
		}
		public void setTypeface(final Typeface typeface) {
			// A null typeface keeps the current one rather than clearing it.
			if(typeface != null) {
				paint.setTypeface(typeface);
			}
		}
		public void rotate(float rotation, float px, float py) {
			canvas.rotate(rotation, px, py);
		}
		public void drawText(final String text, final float x, final float y) {
			canvas.drawText(text, x, y, paint);
		}
		public void drawText(final String text, final float x, final float y
				, final int textColor, final float textSize, final Paint.Align textAlign
				, final Typeface typeface) {
			// Saving these four settings lets one call draw in a different style without changing
			// the defaults used by the plain drawText.
			final int prevColor = paint.getColor();
			final float prevTextSize = paint.getTextSize();
			final Paint.Align prevTextAlign = paint.getTextAlign();
			final Typeface prevTypeface = paint.getTypeface();
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(textAlign);
			if(typeface != null) {
				paint.setTypeface(typeface);
			}
			drawText(text, x, y);
			paint.setColor(prevColor);
			paint.setTextSize(prevTextSize);
			paint.setTextAlign(prevTextAlign);
			paint.setTypeface(prevTypeface);
		}
		/**
		 * The alpha replaces the colour's own alpha, since the inner call sets the whole colour.
		 * Alpha is saved and restored around the inner call as well.
		 */
		public void drawText(final String text, final float x, final float y
				, final int textColor, final float textSize, final Paint.Align textAlign
				, final Typeface typeface, final int textAlpha) {
			final int prevAlpha = paint.getAlpha();
			paint.setAlpha(textAlpha);
			// Example: textColor 0xFF336699 with textAlpha 0x80 gives 0x80336699. textAlpha must
			// lie between 0 and 255, because larger values shift past the top byte.
			drawText(text, x, y, (textColor & 0x00FFFFFF) | (textAlpha << 24), textSize, textAlign, typeface);
			paint.setAlpha(prevAlpha);
		}
		public void getTextBounds(final String text, final Rect bounds) {
			// Bounds are measured with the current paint; text must not be null.
			paint.getTextBounds(text, 0, text.length(), bounds);
		}
		public void getTextBounds(final String text, final float textSize
				, final Typeface typeface, final Rect bounds) {
			final float prevTextSize = paint.getTextSize();
			final Typeface prevTypeface = paint.getTypeface();
			paint.setTextSize(textSize);
			// Restoring size and typeface afterwards keeps this measurement from changing later
			// drawing.
			if(typeface != null) { paint.setTypeface(typeface); }
			getTextBounds(text, bounds);
			paint.setTextSize(prevTextSize);
			paint.setTypeface(prevTypeface);
		}
		public void setToImageView(final RemoteViews remoteViews, final int imageViewResourceID) {
			// Call this after drawing; the image view shows this bitmap once the RemoteViews are
			// sent through the widget manager.
			remoteViews.setImageViewBitmap(imageViewResourceID, bitmap);
		}
	}
}
