/*
 * Forwards list item clicks to a SectionedAdapter, which hands each one to the listener of the
 * section holding that row.
 */
package valrarix._engine30;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class SectionedAdapterItemClickListener implements AdapterView.OnItemClickListener
{
	private final SectionedAdapter sectionedAdapter;
	
	
	public SectionedAdapterItemClickListener()
	{
		// With no adapter given, the list's current adapter is looked up on every click.
		sectionedAdapter = null;
	}

	
	public SectionedAdapterItemClickListener(final SectionedAdapter sectionedAdapter)
	{
		this.sectionedAdapter = sectionedAdapter;
	}

	

	@Override
	public void onItemClick(final AdapterView<?> parent, View v, final int position, final long id)
	{
		if (sectionedAdapter == null)
		{
			final Adapter adapter = parent.getAdapter();
			
			// Clicks on a list whose adapter is not a SectionedAdapter are ignored.
			if (adapter instanceof SectionedAdapter)
			{
				((SectionedAdapter) adapter).onSectionItemClick(parent, v, position, id);
			}
		}
		else
		{
			sectionedAdapter.onSectionItemClick(parent, v, position, id);
		}
	}
}
