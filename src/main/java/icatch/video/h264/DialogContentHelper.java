/*
 * Backs a one-line text list with a SimpleAdapter that shows each row map's value under the item
 * name key.
 */
package icatch.video.h264;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of a list dialog, one map per row holding its text under itemName(). The screen that owns
 * the dialog fills the rows in setContent; adapter() shows them.
 */
public class DialogContentHelper {
	private String m_itemName;
	private List<HashMap<String, Object>> m_list = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter m_adapter;

	DialogContentHelper(Context context, String itemName) {
		m_itemName = itemName;
		// The adapter holds m_list itself, so changes made through list() show after
		// notifyDataSetChanged.
		m_adapter = new SimpleAdapter(context, m_list, android.R.layout.simple_list_item_1,
				new String[] {itemName}, new int[] {android.R.id.text1});
	}

	public List<HashMap<String, Object>> list() { return m_list; }
	public String itemName() { return m_itemName; }
	public SimpleAdapter adapter() { return m_adapter; }

	public void setContent(String[] values) {
	}

	public void setContent(int count) {
	}

	public void cleanList() {
		// Clears and notifies while holding the helper's lock, so code that locks the same helper
		// sees either the old rows or none.
		synchronized (this) {
			m_list.clear();
			m_adapter.notifyDataSetChanged();
		}
	}
}
