/*
 * Adapts saved searches from DBSavedSearches into list rows, each showing the search name and an
 * icon chosen by type. Items are built on construction and rebuilt by refresh. remove changes only
 * the in-memory list and redraws it, leaving the store untouched.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;

public class SavedSearchesAdapter extends BaseAdapter {

	private ArrayList<SavedSearchItem> items;
	final LayoutInflater inflater;
	private final DBSavedSearches savedSearchesDb;
	
	public SavedSearchesAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);
		savedSearchesDb = DBSavedSearches.getInstance();
		loadItems();
	}

	/**
	 * Notifies the list only when the item was present, so removing an unknown item causes no
	 * redraw.
	 */
	public void remove(SavedSearchItem item) {
		if (items.remove(item))
			notifyDataSetChanged();
	}

	/**
	 * One row: type chooses the icon and the column built on selection, info carries the query and
	 * id, and name is the displayed text.
	 */
	static class SavedSearchItem {
		SearchKind.SearchType type;
		SearchInfo info;
		String name;
	}
	
	/**
	 * Two passes put all Text searches before all User searches. Within each group the order is
	 * the map's key iteration order, and kinds of any other type are left out.
	 */
	private void loadItems() {
		items = new ArrayList<>();
		AbstractMap<SearchKind, SearchInfo> savedColumns = savedSearchesDb.getSavedColumns();
		for (SearchKind kind : savedColumns.keySet()) {
			if (kind.type==SearchKind.SearchType.Text) {
				SavedSearchItem savedItem  = new SavedSearchItem();
				savedItem.type = SearchKind.SearchType.Text;
				savedItem.name = kind.name;
				savedItem.info = savedColumns.get(kind);
				items.add(savedItem);
			}
		}
		for (SearchKind kind : savedColumns.keySet()) {
			if (kind.type==SearchKind.SearchType.User) {
				SavedSearchItem savedItem  = new SavedSearchItem();
				savedItem.type = SearchKind.SearchType.User;
				savedItem.name = kind.name;
				savedItem.info = savedColumns.get(kind);
				items.add(savedItem);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes for later rows after a remove.
		return position;
	}

	private static class ViewHolder {
		TextView text;
		View icon;
	}
	
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View v;
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, which avoids repeated
        // findViewById calls.
        if (convertView!=null) {
        	v = convertView;
        	holder = (ViewHolder) v.getTag();
        } else {
            v = inflater.inflate(R.layout.list_item_with_icon, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) v.findViewById(android.R.id.text1);
            holder.icon = v.findViewById(R.id.ImageAccountPicture);
            v.setTag(holder);
        }
        
        // bind the data to the view object
        SavedSearchItem item = items.get(position);

    	holder.text.setText(item.name);
    	// Checked because the layout may lack the icon view. Text searches get one icon and every
    	// other type the profile icon.
    	if (holder.icon!=null) {
    		if (SearchKind.SearchType.Text!=item.type)
    			holder.icon.setBackgroundResource(R.drawable.btn_profile_pressed);
    		else
    			holder.icon.setBackgroundResource(R.drawable.list_showreplies);
    	}
        
        // return the view
        return v;
    }

	/**
	 * Refreshes the store's data first so that loadItems reads the new saved columns.
	 */
	public void refresh() {
		savedSearchesDb.refresh();
		loadItems();
	}

}
