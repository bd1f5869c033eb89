package valrarix._engine30;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/** 
 * 
 * Allows internal event dispatching of sectioned item clicks to a section.
 * Set this OnItemClickListener on a ListView that uses a SectionedAdapter.
 *
 */
public class SectionItemClickListener implements AdapterView.OnItemClickListener
{
	/**
	 * As declared, this is always null, so clicks are routed through the parent's current adapter.
	 */
	private final SectionedAdapter sectionAdapter = null;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if( sectionAdapter == null )
		{
			// This assumes our parent will be using a SectionedAdapter as its adapter... If not,
			// then this will do nothing.
			Adapter a = parent.getAdapter();
			if( a instanceof SectionedAdapter )
			{
				SectionedAdapter s = (SectionedAdapter) a;
				// Passes the flat list position; dispatchItemClick resolves the section and the
				// position within it.
				s.dispatchItemClick(parent, view, position, id);
			}
		}
		else {
			sectionAdapter.dispatchItemClick(parent, view, position, id);
		}
	}
}
