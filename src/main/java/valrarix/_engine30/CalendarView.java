/*
 * Stacks a header above a GridView of days, both inflated from layouts found by resource name or
 * given through styled attributes. Clicks on the header's previous and next views move the
 * adapter's month. The adapter's change notifications reach a private observer, which posts
 * onChanged() to the main looper, where the header title is rewritten from the adapter. Grid item
 * clicks are passed on to an optional external listener, and the constructor ends by notifying the
 * adapter so the first title is set.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CalendarView extends LinearLayout
        implements AdapterView.OnItemClickListener
{
    private ViewGroup headerLayout;
    private GridView calendarLayout;
    protected final CalendarAdapter adapter;
    /**
     * Registered on the adapter in the constructor and never unregistered here.
     */
    private final CalendarObserver observer = new CalendarObserver();
    /**
     * Bound to the main looper, so title updates run there after the current message, even when
     * the change itself happens on the main thread.
     */
    private final Handler handler;

    private AdapterView.OnItemClickListener itemClickListener = null;

    public CalendarView(Context context)
    {
        this(context, null);
    }

    /**
     * The getDefault* and getCalendarAdapter hooks are called during construction, before subclass
     * fields are initialized, so overrides cannot depend on them.
     */
    public CalendarView(Context context, AttributeSet attribSet) {
        super(context, attribSet);
        this.handler = new Handler(context.getMainLooper());
        Resources res = context.getResources();
        String pkName = context.getPackageName();
        int headerLayoutID = getDefaultHeaderLayoutID();
        int calendarLayoutID = getDefaultCalendarLayoutID();
        int calendarItemLayoutID = getDefaultCalendarItemLayoutID();

        setOrientation(VERTICAL);
        if (attribSet != null)
        {
            // Styled attributes override the default header, grid and item layouts.
            TypedArray a = context.obtainStyledAttributes(attribSet, R.styleable.CalendarView, 0, 0);
            headerLayoutID = a.getResourceId(R.styleable.CalendarView_calendarHeaderLayout, headerLayoutID);
            calendarLayoutID = a.getResourceId(R.styleable.CalendarView_calendarLayout, calendarLayoutID);
            calendarItemLayoutID = a.getResourceId(R.styleable.CalendarView_calendarItemLayout, calendarItemLayoutID);
            a.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        this.headerLayout = ((ViewGroup)inflater.inflate(headerLayoutID, null));
        this.calendarLayout = ((GridView)inflater.inflate(calendarLayoutID, null));
        addView(this.headerLayout);
        addView(this.calendarLayout);

        this.adapter = getCalendarAdapter();
        this.adapter.setItemLayoutID(calendarItemLayoutID);
        this.adapter.registerDataSetObserver(this.observer);
        this.calendarLayout.setAdapter(this.adapter);

        // The header must contain TextViews whose IDs are named "calendarview_previous" and
        // "calendarview_next".
        TextView previous = (TextView)this.headerLayout.findViewById(res.getIdentifier("calendarview_previous", "id", pkName));
        TextView next = (TextView)this.headerLayout.findViewById(res.getIdentifier("calendarview_next", "id", pkName));
        previous.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                CalendarView.this.adapter.setPreviousMonth();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CalendarView.this.adapter.setNextMonth();
            }
        });
        this.calendarLayout.setOnItemClickListener(this);

        // Fires the observer once so the title appears without waiting for a month change.
        this.adapter.notifyDataSetChanged();
    }

    public void updateNow()
    {
        this.adapter.updateNow();
    }

    public void reset() {
        this.adapter.reset();
    }

    /**
     * Only one listener is kept; a new one replaces the old and null removes it.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) { this.itemClickListener = listener; }

    /**
     * position counts padding cells too; the day for a position is the adapter's item there, 0 for
     * padding.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.itemClickListener != null)
            this.itemClickListener.onItemClick(parent, view, position, id);
    }

    protected CalendarAdapter getCalendarAdapter()
    {
        return new CalendarAdapter();
    }

    /**
     * getIdentifier returns 0 when no resource has that name, and the same holds for the two
     * lookups below.
     */
    protected int getDefaultHeaderLayoutID() {
        Context context = getContext();
        Resources res = context.getResources();
        return res.getIdentifier("calendarview_header", "layout", context.getPackageName());
    }

    protected int getDefaultCalendarLayoutID() {
        Context context = getContext();
        Resources res = context.getResources();
        return res.getIdentifier("calendarview_calendar", "layout", context.getPackageName());
    }

    protected int getDefaultCalendarItemLayoutID() {
        Context context = getContext();
        Resources res = context.getResources();
        return res.getIdentifier("calendarview_item", "layout", context.getPackageName());
    }

    /**
     * Runs on the main looper via CalendarObserver; the header must hold a TextView whose ID is
     * named "calendarview_title".
     */
    protected void onChanged()
    {
        Context context = getContext();
        Resources res = context.getResources();
        String pkName = context.getPackageName();
        TextView title = (TextView)this.headerLayout.findViewById(res.getIdentifier("calendarview_title", "id", pkName));
        title.setText(this.adapter.getCurrentMonthTitle(context));
    }

    /**
     * Defers the title refresh by posting it instead of running it inside the adapter's
     * notification.
     */
    private class CalendarObserver extends DataSetObserver {
        private CalendarObserver() {
        }

        public void onChanged() {
            CalendarView.this.handler.post(new Runnable() {
                public void run() {
                    CalendarView.this.onChanged();
                }
            });
        }
    }
}
