/*
 * Flattens a list of captioned sections into one list adapter: each section adds a header row,
 * built by the subclass through getHeaderView, followed by the rows of its own adapter. Every
 * position-based method walks the sections in order, subtracting each section's row count plus one
 * until the position falls inside a section. Headers use view type 0 and each section's types
 * follow in their own block. Observers registered here are also attached to every section's
 * adapter, so changes inside a section reach the list directly.
 */
package valrarix._engine30;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter
{
	/**
	 * Receives clicks on section rows with both the flat list position and itemIndex, the row's
	 * index inside its section's adapter.
	 */
	public interface OnSectionedAdapterItemClickListener
	{
		void onSectionedAdapterItemClick(final AdapterView<?> parent, final View view, final Adapter adapter, final int position, final int itemIndex, final long id);
	};
	

    private List<Section> _sections = new ArrayList<Section>();
    private int TYPE_SECTION_HEADER = 0;

    /**
     * Kept so that sections added later get the same observers and removeAllSections can detach
     * them from the section adapters.
     */
    private List<DataSetObserver> sectionObservers = new ArrayList<DataSetObserver>();	// pointers to observers attached to this object, which we'll need to manage ourselves
    

    public void addSection(String caption, Adapter adapter, final OnSectionedAdapterItemClickListener listener)
    {
        final Section section = new Section(caption, adapter, listener);
        
        for (DataSetObserver observer : sectionObservers)
        	section.registerDataSetObserver(observer);

        _sections.add(section);
        
        // The row count has grown by the new adapter's count plus one header, so observers are
        // told to refresh.
        notifyDataSetChanged();
    }
    

    public void removeAllSections()
    {
        // Observers are detached from each old section adapter before the sections are dropped, so
        // those adapters stop notifying this list.
        for (Section section : _sections)
        {
        	for (DataSetObserver observer : sectionObservers)
        		section.unregisterDataSetObserver(observer);
        }
        
        _sections.clear();
        
        notifyDataSetChanged();
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
        
        // The list holds one entry per observer, while super and each section adapter are still
        // asked to register it.
        if (!sectionObservers.contains(observer))
        	sectionObservers.add(observer);

        for (Section section : _sections)
        	section.registerDataSetObserver(observer);
    }
    

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);
        
        if (sectionObservers.contains(observer))
        	sectionObservers.remove(observer);

    	for (Section section : _sections)
            section.unregisterDataSetObserver(observer);
    }

    @Override
    public Object getItem(int position)
    {
        Object result = null;

        for (Section section : _sections)
        {
            // Position 0 within a section is its header, for which the Section object itself is
            // returned; with sections of 3 and 2 rows, position 4 is the second header and
            // position 5 is item 0 of the second section.
            if (position == 0)
            	return section;
            
            int size = section.adapter.getCount() + 1;
            if (position < size)
            	return section.adapter.getItem(position - 1);

            position -= size;
        }
        
        // A position past the last section yields null.
        return result;
    }
    
    

    @Override
    public int getCount()
    {
    	int total = 0;
    	
        for (Section section : _sections)
            total += section.adapter.getCount() + 1; // add one for header

        return total;
    }

    
    @Override
    public int getViewTypeCount()
    {
      int total = 1; // one for the header, plus those from sections
      
      for (Section section : _sections)
          total += section.adapter.getViewTypeCount();
      
      return total;
    }

  
    @Override
    public int getItemViewType(int position)
    {
        int type = TYPE_SECTION_HEADER + 1;

        for (Section section : _sections)
        {
            if (position == 0)
            	return TYPE_SECTION_HEADER;
            
            int size = section.adapter.getCount() + 1;
            if (position < size)
            	return type + section.adapter.getItemViewType(position - 1);

            position -= size;
            // With section adapters of 2 and 1 view types, the first section uses types 1 to 2 and
            // the second uses 3, which getViewTypeCount counts as 4 in total.
            type += section.adapter.getViewTypeCount();
        }
        
        // -1 marks a position beyond the last section.
        return -1;
    }

    
    public boolean areAllItemsSelectable()
    {
        return false;
    }


    @Override
    public boolean isEnabled(int position)
    {
        // Header rows report as disabled, so only section rows respond to clicks.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        
        int sectionIndex = 0;

        for (Section section : _sections)
        {
            if (position == 0) {
            	// Headers and rows receive the same convertView; the list recycles by
            	// getItemViewType, so a header is only handed a recycled header view.
            	view = getHeaderView(section.caption, sectionIndex, convertView, parent);
            	break;
            }
            
            int size = section.adapter.getCount() + 1;
            if (position < size) {
            	view = section.adapter.getView(position - 1, convertView, parent);
                break;
            }

            position -= size;
            sectionIndex++;
        }
        
        // Null when the position lies past the last section.
        return view;
    }


    @Override
    public long getItemId(int position) {
        // Ids are just flat positions, so they shift when sections are added or removed.
        return position;
    }


    public void onSectionItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
    {
    	Section section = null;
    	
    	// adjust index to subelement
    	int itemIndex = position;
    	
        for (Section s : _sections)
        {
        	final int size = s.adapter.getCount() + 1;
        	
        	// itemIndex 0 at a section is its header; it then turns negative and matches no later
        	// section, so header clicks reach no listener. With sections of 3 and 2 rows, position
        	// 5 becomes 1 after the first section, picks the second, and passes itemIndex 0.
        	if ((itemIndex > 0) && (itemIndex < size))
        	{
        		section = s;
        		break;
        	}
        	
        	itemIndex -= size;
        }
        
        if ((null != section) && (null != section.listener))
        	section.listener.onSectionedAdapterItemClick(parent, v, section.adapter, position, itemIndex - 1, id);
    }


    /**
     * index is the section's zero-based order among the sections.
     */
    abstract protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent);


    /**
     * Ties a caption and click listener to a child adapter; observer calls are passed straight to
     * that adapter.
     */
    class Section
    {
        String caption;
        Adapter adapter;
        
        OnSectionedAdapterItemClickListener listener;

        Section(String caption, Adapter adapter, final OnSectionedAdapterItemClickListener listener)
        {
            this.caption = caption;
            this.adapter = adapter;
            this.listener = listener;
        }
        
        
        public void registerDataSetObserver(DataSetObserver observer)
        {
        	adapter.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        	adapter.unregisterDataSetObserver(observer);
        }
    }
}
