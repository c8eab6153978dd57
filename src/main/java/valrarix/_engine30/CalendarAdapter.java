/*
 * Supplies a month grid to an AdapterView, one int per cell: 0 for a padding cell before the first
 * day and 1 to N for the days. The displayed month is held in a Calendar kept on day 1. Each
 * change to it (next, previous, reset) rebuilds the cell array through refresh() and then notifies
 * observers. A second Calendar holds the current time, refreshed only by updateNow(), and decides
 * which cell is drawn grey as today.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter
{
    protected final Calendar month = Calendar.getInstance();
    protected final Calendar now = Calendar.getInstance();
    protected int itemLayoutID = 0;
    /**
     * Empty until the constructor's refreshDays() fills it.
     */
    protected int[] days = new int[0];

    public CalendarAdapter()
    {
        // Pinning to day 1 lets refreshDays read the weekday the month starts on.
        this.month.set(Calendar.DAY_OF_MONTH, 1);
        refreshDays();
    }

    /**
     * Observers are notified only when the layout actually changes.
     */
    public void setItemLayoutID(int id)
    {
        boolean diff = this.itemLayoutID != id;
        this.itemLayoutID = id;
        if (diff) {
            notifyDataSetChanged();
        }
    }

    /**
     * The title pattern comes from the string resource named "calendarview_title_format" and is
     * applied to the displayed month.
     */
    public CharSequence getCurrentMonthTitle(Context context) {
        return DateFormat.format(context.getResources().getString(context.getResources().getIdentifier("calendarview_title_format", "string", context.getPackageName())), this.month);
    }

    public void setNextMonth()
    {
        // Stepping past the last or first month rolls the year and resets the day to 1.
        if (this.month.get(Calendar.MONTH) == this.month.getActualMaximum(Calendar.MONTH)) {
            this.month.set(this.month.get(Calendar.YEAR) + 1, this.month.getActualMinimum(Calendar.MONTH), 1);
        } else {
            this.month.set(Calendar.MONTH, this.month.get(Calendar.MONTH) + 1);
        }
        refresh();
        notifyDataSetChanged();
    }

    public void setPreviousMonth()
    {
        if (this.month.get(Calendar.MONTH) == this.month.getActualMinimum(Calendar.MONTH)) {
            this.month.set(this.month.get(Calendar.YEAR) - 1, this.month.getActualMaximum(Calendar.MONTH), 1);
        } else {
            this.month.set(Calendar.MONTH, this.month.get(Calendar.MONTH) - 1);
        }
        refresh();
        notifyDataSetChanged();
    }

    public void updateNow()
    {
        this.now.setTimeInMillis(System.currentTimeMillis());
        notifyDataSetChanged();
    }

    /**
     * Only month and year are copied from the current time; the day of month stays as it was.
     */
    public void reset() {
        this.month.set(Calendar.MONTH, this.now.get(Calendar.MONTH));
        this.month.set(Calendar.YEAR, this.now.get(Calendar.YEAR));
        refresh();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.days.length;
    }

    @Override
    public Object getItem(int position) {
        return this.days[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled views are reused; with neither a recycled view nor a layout ID set, null is
     * returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = parent.getContext();
        Resources res = context.getResources();
        String pkName = context.getPackageName();
        View v = convertView;
        if ((convertView == null) && (this.itemLayoutID != 0))
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(this.itemLayoutID, null);
        }
        if (v != null)
        {
            TextView dateView = (TextView)v.findViewById(res.getIdentifier("calendarview_date", "id", pkName));

            int day = (Integer)getItem(position);
            // Padding cells are blank, white and neither clickable nor focusable.
            if (day == 0)
            {
                dateView.setClickable(false);
                dateView.setFocusable(false);
                dateView.setText("");
                v.setBackgroundColor(Color.WHITE);
            }
            else
            {
                // Today is the cell whose day matches the stored current time in the same year and
                // month.
                if ((this.month.get(Calendar.YEAR) == this.now.get(Calendar.YEAR)) && (this.month.get(Calendar.MONTH) == this.now.get(Calendar.MONTH)) && (day == this.now.get(Calendar.DAY_OF_MONTH)))
                {
                    v.setBackgroundColor(Color.GRAY);
                }
                else
                {
                    v.setBackgroundColor(Color.WHITE);
                }
                dateView.setText(res.getString(res.getIdentifier("calendarview_day_format", "string", pkName), day));
            }
        }
        return v;
    }

    protected void refresh() {
        refreshDays();
    }

    /**
     * Returns 0, under which a month whose first day has DAY_OF_WEEK d gets d-1 padding cells. It
     * runs from the constructor, so an override cannot rely on subclass fields being set.
     */
    protected int getFirstDayOfWeek() {
        return 0;
    }

    private void refreshDays()
    {
        int firstDayOfWeek = getFirstDayOfWeek();
        int end = this.month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK is 1 for Sunday. When the month starts on day 1, 6*firstDayOfWeek padding
        // cells are reserved, i.e. a full row if the week starts on Monday.
        int day = this.month.get(Calendar.DAY_OF_WEEK);
        int space;
        if (day == 1)
            space = end + 6 * firstDayOfWeek;
        else {
            space = end + day - (firstDayOfWeek + 1);
        }
        // The zero loops below only move dayIndex forward, since a new int array already holds
        // zeros.
        this.days = new int[space];
        int dayIndex;
        if (day > 1)
        {
            for (dayIndex = 0; dayIndex < day - firstDayOfWeek; dayIndex++) {
                this.days[dayIndex] = 0;
            }
        }
        else
        {
            for (dayIndex = 0; dayIndex < 6 * firstDayOfWeek; dayIndex++) {
                this.days[dayIndex] = 0;
            }
            dayIndex = 6 * firstDayOfWeek + 1;
        }
        // Both branches leave dayIndex one past the first day's cell, and the decrement corrects
        // it. E.g. with firstDayOfWeek 0, a 30-day month starting on Wednesday (DAY_OF_WEEK 4)
        // gets 33 cells, zeros at 0..2 and day 1 at index 3.
        dayIndex--;

        int d = 1;
        for (int i = dayIndex; i < this.days.length; i++)
        {
            this.days[i] = (d++);
        }
    }
}
