/*
 * Tests SectionedAdapter, which joins titled sections into one list of rows. Each section adds one
 * header row followed by its own adapter's rows. The tests cover the row count, view types,
 * enabled rows, item lookup and views, and the mapping of a flat click to a section position. They
 * also check that data-set observers are notified by new sections and by changes inside them.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionedAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> clicks = new ArrayList<String>();

	/**
	 * Headers show title plus the type they are given, so the text reveals which type reaches
	 * getHeaderView.
	 */
	private final SectionedAdapter adapter = new SectionedAdapter() {
		@Override
		protected View getHeaderView(String title, int type, View convertView, ViewGroup parent) {
			TextView header = new TextView(context);
			header.setText(title + type);
			return header;
		}
	};

	private ArrayAdapter<String> items(String... names) {
		// Copying into an ArrayList matters because Arrays.asList is fixed-size, and
		// ArrayAdapter.add on it would throw.
		return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(names)));
	}

	private SectionedAdapter.OnSectionItemClickListener listener(final String name) {
		return new SectionedAdapter.OnSectionItemClickListener() {
			public void onSectionItemClick(AdapterView<?> parent, View view, Adapter sectionAdapter, int position, int sectionPosition, long id) {
				// Records the section name, the item at the local position, and flat/local
				// positions, e.g. "B b1 5/1".
				clicks.add(name + " " + sectionAdapter.getItem(sectionPosition) + " " + position + "/" + sectionPosition);
			}
		};
	}

	@Test
	public void flattensSectionsAndDispatchesClicksInsideTheSection() {
		adapter.addSection("A", items("a0", "a1"), listener("A"));
		adapter.addSection("B", items("b0", "b1", "b2"), listener("B"));

		// Rows: 0 header A, 1-2 a0 a1, 3 header B, 4-6 b0 b1 b2
		assertEquals(7, adapter.getCount());
		// Three view types: 0 for headers, then one per section (1 for A, 2 for B).
		assertEquals(3, adapter.getViewTypeCount());
		assertFalse(adapter.isEnabled(0));
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(1, adapter.getItemViewType(2));
		assertEquals(2, adapter.getItemViewType(6));
		assertEquals("a1", adapter.getItem(2));
		assertEquals("b1", adapter.getItem(5));
		// B's header receives 1, even though its row reports view type 0.
		assertEquals("B1", ((TextView) adapter.getView(3, null, null)).getText().toString());
		assertEquals("b2", ((TextView) adapter.getView(6, null, new ListView(context))).getText().toString());

		ListView list = new ListView(context);
		list.setAdapter(adapter);
		// SectionItemClickListener converts a flat position to the section's listener and local
		// position.
		list.setOnItemClickListener(new SectionItemClickListener());
		list.performItemClick(null, 5, 5);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 3, 3);
		list.performItemClick(null, 0, 0);
		// Clicks on header rows 3 and 0 produce no entry; the two item clicks are recorded in
		// order.
		assertEquals("[B b1 5/1, A a0 1/0]", clicks.toString());
	}

	@Test
	public void observersHearSectionsAddedLater() {
		final int[] changes = new int[1];
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		ArrayAdapter<String> later = items("c0");
		adapter.addSection("C", later, null);
		// Adding a section notifies observers once, and a later change inside that section's
		// adapter notifies them again.
		assertEquals(1, changes[0]);
		later.add("c1");
		assertEquals(2, changes[0]);
		assertEquals(3, adapter.getCount());
	}
}
