/*
 * Extends the framework list preference so that the preference row and each dialog entry show a
 * drawable whose name is built from a prefix and the entry value. The constructor reads the
 * prefix, layouts and highlight settings from XML attributes, and falls back to built-in defaults.
 * onCreateView picks the widget layout by API level, and onBindView sets the icon for the stored
 * value. When the dialog is built, its buttons are cleared and a ListView backed by the inner
 * adapter is used in place of the usual list. A tap is handled by onItemClick, which stores the
 * value and dismisses the dialog, and setIconForItem is shared by the row and the adapter.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class ListPreferenceWithIcon extends ListPreference implements AdapterView.OnItemClickListener
{
	// Configuration
	private String prefix = "";
	/**
	 * The layouts ending in 23 are used on API level 10 and below, and the others on newer levels.
	 */
	private int widgetLayoutResID = R.layout.listpreferencewithicon_widget;
	private int widgetLayout23ResID = R.layout.listpreferencewithicon_widget_23;
	private int listItemLayoutResID = R.layout.listpreferencewithicon_listitem;
	private int listItemLayout23ResID = R.layout.listpreferencewithicon_listitem_23;
	private int listItemHighlightDrawableResID = R.drawable.listpreferencewithicon_listitem_highlight;
	/**
	 * This colour is applied only to the entry that matches the stored value; other entries get
	 * back the colours saved in defaultTextColors.
	 */
	private int listItemHighlightTextColor = Color.BLACK;
	
	// Rendering data
	private ColorStateList defaultTextColors;

	/**
	 * With no attributes, the prefix is taken from getKey() once, here; a key assigned later does
	 * not change it unless setPrefix is called.
	 */
	public ListPreferenceWithIcon(Context context)
	{
		this(context, null);
	}

	public ListPreferenceWithIcon(Context context, AttributeSet attribSet)
	{
		super(context, attribSet);
		
		if (attribSet != null)
		{
			// The TypedArray is recycled once every value has been read out of it.
			TypedArray ta = context.obtainStyledAttributes(attribSet, R.styleable.ListPreferenceWithIcon, 0, 0);
			// When the prefix attribute is absent the preference key is used, so icons default to
			// "<key>_<value>".
			prefix = ta.getString(R.styleable.ListPreferenceWithIcon_prefix);
			if (prefix == null)
			{
				prefix = getKey();
			}
			// Any attribute not set keeps the built-in default.
			widgetLayoutResID = ta.getResourceId(R.styleable.ListPreferenceWithIcon_widgetlayout, R.layout.listpreferencewithicon_widget);
			widgetLayout23ResID = ta.getResourceId(R.styleable.ListPreferenceWithIcon_widgetlayout23, R.layout.listpreferencewithicon_widget_23);
			listItemLayoutResID = ta.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout, R.layout.listpreferencewithicon_listitem);
			listItemLayout23ResID = ta.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout23, R.layout.listpreferencewithicon_listitem_23);
			listItemHighlightDrawableResID = ta.getResourceId(R.styleable.ListPreferenceWithIcon_listitemhighlightdrawable, R.drawable.listpreferencewithicon_listitem_highlight);
			listItemHighlightTextColor = ta.getColor(R.styleable.ListPreferenceWithIcon_listitemhighlighttextcolor, Color.BLACK);
			ta.recycle();
		}
		else
		{
			prefix = getKey();
		}
	}
	
	/**
	 * This affects only later icon lookups; views that are already bound keep their icons until
	 * they are bound again.
	 */
	public void setPrefix(String p)
	{
		prefix = p;
	}

	public String getPrefix()
	{
		return prefix;
	}
	
	/**
	 * This takes effect the next time onCreateView runs, because the widget layout is applied
	 * there.
	 */
	public void setWidgetLayoutResID(int viewLayoutResID)
	{
		widgetLayoutResID = viewLayoutResID;
	}

	public int getWidgetLayoutResID()
	{
		return widgetLayoutResID;
	}
	
	public void setWidgetLayout23ResID(int viewLayout23ResID)
	{
		widgetLayout23ResID = viewLayout23ResID;
	}

	public int getWidgetLayout23ResID()
	{
		return widgetLayout23ResID;
	}
	
	/**
	 * Only rows inflated after this call use the new layout; recycled rows keep the one they were
	 * inflated with.
	 */
	public void setListItemLayoutResID(int listItemLayoutResID)
	{
		this.listItemLayoutResID = listItemLayoutResID;
	}

	public int getListItemLayoutResID()
	{
		return listItemLayoutResID;
	}
	
	public void setListItemLayout23ResID(int listItemLayout23ResID)
	{
		this.listItemLayout23ResID = listItemLayout23ResID;
	}

	public int getListItemLayout23ResID()
	{
		return listItemLayout23ResID;
	}
	
	public void setListItemHighlightDrawableResID(int listItemHighlightDrawableResID)
	{
		this.listItemHighlightDrawableResID = listItemHighlightDrawableResID;
	}

	public int getListItemHighlightDrawableResID()
	{
		return listItemHighlightDrawableResID;
	}

	public void setListItemHighlightTextColor(int listItemHighlightTextColor)
	{
		this.listItemHighlightTextColor = listItemHighlightTextColor;
	}

	public int getListItemHighlightTextColor()
	{
		return listItemHighlightTextColor;
	}

	/**
	 * The value is stored by the parent, and notifyChanged runs only when it really differs, so
	 * the row rebinds and shows the new icon. For example, setting "red" when the value is already
	 * "red" skips the notify.
	 */
	@Override
	public void setValue(final String value)
	{
		// The comparison is done before super.setValue, because afterwards getValue already
		// returns the new value and the result would always be unchanged.
		final boolean changed = !TextUtils.equals(getValue(), value);
		super.setValue(value);

		if (changed)
		{
			notifyChanged();
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The widget resource must be set before super.onCreateView inflates the row, or the row
		// would not use the chosen layout.
		if (android.os.Build.VERSION.SDK_INT <= 10)
			setWidgetLayoutResource(widgetLayout23ResID);
		else
			setWidgetLayoutResource(widgetLayoutResID);

		final View view = super.onCreateView(parent);

		return view;
	}
	
	@Override
	protected void onBindView(final View view)
	{
		super.onBindView(view);
		
		// The view id is resolved by name at runtime. If the layout has no such view,
		// setIconForItem receives null and leaves it alone.
		final ImageView imageView =
				(ImageView) view.findViewById(getContext().getResources().getIdentifier("listpreference_icon", "id", getContext().getPackageName()));
		setIconForItem(getValue(), imageView);
	}
	
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder)
	{
		// The parent's list setup is not called. With all three buttons cleared, a choice is
		// committed only through onItemClick.
		final ListView listView = createListView();
		
		// Remove the button bindings
		builder.setPositiveButton(null, null);
		builder.setNeutralButton(null, null);
		builder.setNegativeButton(null, null);

		// Add our custom list display
		listView.setAdapter(createListAdapter());
		// Taps on entries are handled by this preference itself.
		listView.setOnItemClickListener(this);
		builder.setView(listView);
	}

	protected ListView createListView()
	{
		final ListView listView = new ListView(getContext());
		listView.setTextFilterEnabled(false);
		return listView;
	}

	protected ListAdapterWithIcons createListAdapter()
	{
		return new ListAdapterWithIcons();
	}

	/**
	 * Each position indexes the parallel arrays of entries (display text) and entry values.
	 * getCount uses the entries length, so both arrays are read as the same length.
	 */
	protected class ListAdapterWithIcons extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return getEntries().length;
		}

		@Override
		public Object getItem(final int position)
		{
			// This returns the stored value and not the label; onItemClick and the highlight check
			// both rely on that.
			return getEntryValues()[position];
		}

		public Object getItemDisplayValue(final int position)
		{
			return getEntries()[position];
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final ViewGroup view;

			if (convertView == null)
			{
				final LayoutInflater layoutInflater =
						(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (android.os.Build.VERSION.SDK_INT <= 10)
					view = (ViewGroup)layoutInflater.inflate(listItemLayout23ResID, null);
				else
					view = (ViewGroup)layoutInflater.inflate(listItemLayoutResID, null);
				
				// The text colours are captured only when a row is newly inflated, before any
				// highlight is applied, so they hold the layout's own colours for unselected rows.
				TextView txt = (TextView)view.findViewById(getContext().getResources().getIdentifier("listpreferencewithicon_listitem_text", "id", getContext().getPackageName()));

				// Save the default color 
				defaultTextColors = txt.getTextColors();
			}
			else
			{
				view = (ViewGroup)convertView;
			}
			
			TextView txt = (TextView)view.findViewById(getContext().getResources().getIdentifier("listpreferencewithicon_listitem_text", "id", getContext().getPackageName()));
			
			// Set the value
			final String itemValue = (String)getItem(position);
			final String itemDisplayValue = (String)getItemDisplayValue(position);
			
			// A recycled row may still carry an earlier highlight, so each branch sets both the
			// background and the text colour.
			if (TextUtils.equals(itemValue, getValue()))
			{
				// setBackground exists only from API 16, so level 15 and below use
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT <= 15)
					view.setBackgroundDrawable(getContext().getResources().getDrawable(listItemHighlightDrawableResID));
				else
					view.setBackground(getContext().getResources().getDrawable(listItemHighlightDrawableResID));
				txt.setTextColor(listItemHighlightTextColor);
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT <= 15)
					view.setBackgroundDrawable(null);
				else
					view.setBackground(null);
				txt.setTextColor(defaultTextColors);
			}
			
			txt.setText(itemDisplayValue);
			
			ImageView iv =
					(ImageView) view.findViewById(getContext().getResources().getIdentifier("listpreferencewithicon_listitem_icon", "id", getContext().getPackageName()));
			setIconForItem(itemValue, iv);
			
			return view;
		}
	}
	
	/**
	 * The drawable name is the prefix, an underscore and the lower-cased value; for example,
	 * prefix "theme" and value "Dark" give "theme_dark". An empty or null value, or a null view,
	 * leaves the image as it is.
	 */
	private void setIconForItem(String item, ImageView imageView)
	{
		if (!TextUtils.isEmpty(item))
		{
			if (imageView != null)
			{
				// Locale.ENGLISH keeps the lower-casing independent of the device locale, for
				// example the dotless i of Turkish.
				final String icon_name = prefix + "_" + item.toLowerCase(Locale.ENGLISH);
				final int resid =
						getContext().getResources().getIdentifier(icon_name, "drawable", getContext().getPackageName());
	
				// getIdentifier returns 0 when no drawable has that name, and that 0 is what gets
				// passed here.
				imageView.setImageResource(resid);
			}
		}
	}
	
	/**
	 * Left empty so that the parent's result handling does not run; the value is already set in
	 * onItemClick.
	 */
	@Override
	protected void onDialogClosed(final boolean positiveResult)
	{
		
	}

	@Override
	public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id)
	{
		final String itemValue = (String)((Adapter)listView.getAdapter()).getItem(position);
		final String currentSelectedItem = getValue();
		
		// The change listener is consulted only when the value differs, and if it returns false
		// the old value stays.
		if (!TextUtils.equals(itemValue, currentSelectedItem) && callChangeListener(itemValue))
		{
			setValue(itemValue);
		}
		
		// The dialog is dismissed in every case, including when the same entry is tapped again.
		final Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.dismiss();
		}

		return;
	}
}
