package valrarix._engine30;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens the sections into one list; each section occupies one header row followed by its
 * adapter's rows.
 */
public abstract class SectionedAdapter extends BaseAdapter
{
	/**
	 * A callback interface that all event listeners must implement to respond
	 * to section item clicks.
	 *
	 */
	public interface OnSectionItemClickListener
	{
		/** 
		 * @param position The position of the view that was clicked
		 * @param sectionAdapter The adapter associated with the section clicked
		 * @param sectionPosition The position within the section of the view that was clicked
		 * @param id The item id as returned from BaseAdapter.getItemId
		 */
		void onSectionItemClick(AdapterView<?> parent, View view, Adapter sectionAdapter, int position, int sectionPosition, long id);
	}
	
	
	/**
	 * Represents a single section.
	 *
	 */
	class Section
	{
		String title;
		Adapter adapter;
		OnSectionItemClickListener listener;
		
		
		Section(String t, Adapter a, OnSectionItemClickListener l)
		{
			title = t;
			adapter = a;
			listener = l;
		}
		
		
		public void registerObserver(DataSetObserver observer)
		{
			adapter.registerDataSetObserver(observer);
		}
		
		
		public void unregisterObserver(DataSetObserver observer)
		{
			adapter.unregisterDataSetObserver(observer);
		}
	}
	
	
	private List<Section> sections = new ArrayList<Section>();
	/**
	 * Headers use type 0; child adapter types are shifted to start at 1.
	 */
	private int headerViewType = 0;
	/**
	 * Remembered so that sections added later are registered with existing observers too.
	 */
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	/** 
	 * Creates a header view type for our child adapters to retrieve.
	 * 
	 * @param title The title of the section
	 * @param type The view type of the header
	 * @param convertView The convertView passed into the subadapter of this child list
	 * @param parent The parent passed into the subadapter of this child list
	 */
	protected abstract View getHeaderView(String title, int type, View convertView, ViewGroup parent);
	
	
	public void dispatchItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Section currentSection = null;
		int currentOffset = 0;

		for( Section s : sections )
		{
			// For sections of 2 and 3 items, rows are 0 header, 1-2 items, 3 header, 4-6 items.
			int count = s.adapter.getCount() + 1;
			// The strict lower bound skips the header row. For example, position 5 falls in the
			// second section at offset 3, giving section position 1.
			if( ( position > currentOffset ) && ( position < ( currentOffset + count ) ) )
			{
				currentSection = s;
				break;
			}
			else {
				currentOffset += count;
			}
		}

		if( (currentSection != null) && (currentSection.listener != null) )
		{
			// Position within the section, not counting its header
			currentSection.listener.onSectionItemClick(parent, view, currentSection.adapter, position, position - currentOffset - 1, id);
		}
	}
	
	
	/** 
	 * Adds a section. The {@code OnSectionItemClickListener} here will only be called if an 
	 * item in this adapter is clicked and you use this class as the onItemClickListener
	 * to call dispatchItemClick.
	 * 
	 * @param section The section title
	 * @param adapter The section's adapter
	 */
	public void addSection(String section, Adapter adapter, OnSectionItemClickListener listener)
	{
		Section s = new Section(section, adapter, listener);
		
		// Observers registered before this section existed are attached to its adapter as well.
		for( DataSetObserver o : observers )
		{
			s.registerObserver(o);
		}
		
		sections.add(s);
		notifyDataSetChanged();
	}


	@Override
	public int getCount()
	{
		int total = 0;
		for( Section s : sections )
		{
			// Add one for the header of this item
			total += s.adapter.getCount() + 1;
		}
		
		return total;
	}


	@Override
	public Object getItem(int position)
	{
		// Determine which section we're in and then return what we're
		// looking for based on that.
		for( Section s : sections )
		{
			// The header row returns the Section object itself rather than an item.
			if (position == 0)
			{
				// The zero position will correspond to the header.
				return s;
			}

			int size = s.adapter.getCount() + 1;
			if( position < size )
			{
				return s.adapter.getItem(position - 1);
			}

			position -= size;
		}

		return null;
	}


	@Override
	public long getItemId(int position)
	{
		// Ids are flat positions, so they shift whenever a section above changes size.
		return position;
	}


	@Override
	public int getItemViewType(int position)
	{
		// For example, if section A has 2 view types and section B has 1, headers are 0, A's rows
		// are 1-2 and B's rows are 3. This stays below getViewTypeCount.
		int type = headerViewType + 1;
		
		for( Section s : sections )
		{
			// Header view type
			if( position == 0 )
			{
				return headerViewType;
			}

			int size = s.adapter.getCount() + 1;
			if( position < size )
			{
				return type + s.adapter.getItemViewType(position - 1);
			}

			position -= size;
			type += s.adapter.getViewTypeCount();
		}
		
		// Out-of-range positions give -1, which isEnabled treats as enabled.
		return -1;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int sectionIndex = 0;
		for( Section s : sections )
		{
			if (position == 0)
			{
				// For header views, the section index is passed as the type (0-based)
				return getHeaderView(s.title, sectionIndex, convertView, parent);
			}
			
			int size = s.adapter.getCount() + 1;
			if( position < size )
			{
				return s.adapter.getView(position - 1, convertView, parent);
			}
			
			position -= size;
			sectionIndex++;
		}
		
		return null;
	}


	@Override
	public int getViewTypeCount()
	{
		// One slot for the shared header type, plus the types of every section.
		int total = 1;
		
		for( Section s : sections )
		{
			total += s.adapter.getViewTypeCount();
		}
		
		return total;
	}


	@Override
	public boolean isEnabled(int position)
	{
		// Disable header views
		int type = getItemViewType(position);
		// Header rows are not clickable.
		return (type != headerViewType);
	}
	
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Also registers on every child adapter, so child data changes notify the list directly.
		super.registerDataSetObserver(observer);
		
		// The list keeps each observer only once, for sections added later.
		if( !observers.contains(observer) )
		{
			observers.add(observer);
		}
		
		for( Section s : sections )
		{
			s.registerObserver(observer);
		}
	}
	
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		super.unregisterDataSetObserver(observer);
		
		if( observers.contains(observer) )
		{
			observers.remove(observer);
		}
		
		for( Section s : sections )
		{
			s.unregisterObserver(observer);
		}
	}
}
