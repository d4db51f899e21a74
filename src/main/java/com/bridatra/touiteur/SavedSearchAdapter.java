/*
 * List adapter for saved searches. reload copies a snapshot of SavedSearchesDb into SearchItem
 * rows, and getView renders each row with a label and a type icon. DeleteSearchAction reads its
 * items and inflater directly and edits the list in place.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridatra.preferences.FontScale;

import java.util.AbstractMap;
import java.util.ArrayList;

public final class SavedSearchAdapter extends BaseAdapter {

    static final class ViewHolder {
        TextView label;
        View icon;
    }

    public static final class SearchItem {
        /**
         * Text or User; decides the row icon and which entries the deleter handles.
         */
        SearchKey.SearchType type;
        /**
         * Stored token; its id is -1 when the search has none.
         */
        SearchToken value;
        String text;
    }

    public SavedSearchAdapter(Context ctx) {
        this.inflater = LayoutInflater.from(ctx);
        this.searchHistory = SavedSearchesDb.getInstance();
        this.reload();
    }

    /**
     * Rebuilds the list from a single snapshot: all text searches first, then all user searches,
     * with the snapshot's iteration order kept within each group.
     */
    final void reload() {
        this.items = new ArrayList<SearchItem>();
        final AbstractMap<SearchKey, SearchToken> history = this.searchHistory.snapshot();
        for (SearchKey key : history.keySet()) {
            if (key.type == SearchKey.SearchType.Text) {
                final SearchItem item = new SearchItem();
                item.type = SearchKey.SearchType.Text;
                item.text = key.name;
                item.value = history.get(key);
                items.add(item);
            }
        }
        for (SearchKey key : history.keySet()) {
            if (key.type == SearchKey.SearchType.User) {
                final SearchItem item = new SearchItem();
                item.type = SearchKey.SearchType.User;
                item.text = key.name;
                item.value = history.get(key);
                items.add(item);
            }
        }
        // The change notification is posted to the main looper, so it runs on the UI thread even
        // when reload is called elsewhere. The list itself is replaced at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position is the id, so ids change when items are removed.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Recycled views carry their ViewHolder as a tag and skip inflation.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();

        } else {
            convertView = this.inflater.inflate(R.layout.list_item_with_icon, parent, false);

            holder = new ViewHolder();
            holder.label = convertView.findViewById(android.R.id.text1);
            UserPreferences.getInstance();
            // Text size in sp is the integer resource times the user font scale, for example 16 ×
            // 1.25 = 20 sp.
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    parent.getContext().getApplicationContext().getResources().getInteger(R.integer.saved_searches_dialog_item_text_size)
                            * FontScale.getScale());
            holder.icon = convertView.findViewById(R.id.ImageAccountPicture);

            convertView.setTag(holder);
        }

        final SearchItem item = items.get(position);

        holder.label.setText(item.text);

        // The layout may lack the icon view; in that case only the label is set.
        if (null != holder.icon) {
            // User searches show the profile drawable, and text searches show list_showreplies.
            if (SearchKey.SearchType.Text != item.type) {
                holder.icon.setBackgroundResource(R.drawable.btn_profile_pressed);
            } else {
                holder.icon.setBackgroundResource(R.drawable.list_showreplies);
            }
        }

        return convertView;
    }

    final SavedSearchesDb searchHistory;
    final LayoutInflater inflater;

    ArrayList<SearchItem> items;

}
