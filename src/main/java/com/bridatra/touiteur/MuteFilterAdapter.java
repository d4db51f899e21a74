/*
 * Shows the mute filters of DBMutes as an editable list. Position 0 is an entry row for adding a
 * text mute, and each later position shows one filter with an on/off checkbox and a delete button.
 * Every edit writes through DBMutes and then reload() re-reads all filters and redraws every row,
 * so the list kept here is only a copy. Each row is built in code as a LinearLayout with the text
 * view as child 0 and the button as child 1, and binding depends on that order.
 */
package com.bridatra.touiteur;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The mutes of DBMutes, as the drawer shows them (Manage mutes): a row to mute a word, then a row
 * for each mute, whose box turns it on or off and whose button removes it.
 */
final class MuteFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Filters are grouped in the order of FilterType.values(), and within each type in the order
	 * DBMutes returns them.
	 */
	private final ArrayList<DBMutes.TouitFilter> filters = new ArrayList<>();

	MuteFilterAdapter() {
		reload();
	}

	private void reload() {
		filters.clear();
		for (DBMutes.FilterType type : DBMutes.FilterType.values())
			filters.addAll(DBMutes.instance.getFiltersOfType(type));
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// The extra item is the entry row, so an empty filter list still shows one row.
		return filters.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0, the entry row, gets an EditText; type 1, a filter row, gets a CheckBox.
		return position == 0 ? 0 : 1;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LinearLayout row = new LinearLayout(parent.getContext());
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView text = viewType == 0 ? new EditText(parent.getContext()) : new CheckBox(parent.getContext());
		// A width of 0 with weight 1 lets the text take all the width the button leaves.
		row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(parent.getContext());
		button.setText(viewType == 0 ? R.string.menu_mute2 : R.string.delete_title);
		row.addView(button);
		return new RecyclerView.ViewHolder(row) {
		};
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		ViewGroup row = (ViewGroup) holder.itemView;
		final TextView text = (TextView) row.getChildAt(0);
		View button = row.getChildAt(1);
		if (position == 0) {
			button.setOnClickListener(v -> {
				// a word or a hashtag, as the tweet's mute dialog adds them
				if (DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_TEXT, text.getText().toString(), true) != null)
					text.setText(null);
				// The list reloads even when addFilter returns null; the typed text then stays in
				// the field.
				reload();
			});
			return;
		}
		// Positions are shifted by one for the entry row, so position 3 shows filters[2].
		final DBMutes.TouitFilter filter = filters.get(position - 1);
		CheckBox box = (CheckBox) text;
		// The listener is cleared first so that setChecked on a recycled row doesn't fire the
		// previous filter's listener and write to DBMutes.
		box.setOnCheckedChangeListener(null);
		box.setText(filter.type == DBMutes.FilterType.FILTER_USER ? "@" + filter.text
				: filter.type == DBMutes.FilterType.FILTER_RETWEET ? "RT @" + filter.text : filter.text);
		box.setChecked(filter.enabled);
		box.setOnCheckedChangeListener((view, checked) -> {
			// A toggle re-adds the same type and text with the new enabled state and keeps its
			// sync flag.
			DBMutes.instance.addFilter(filter.type, filter.text, checked, filter.sync);
			reload();
		});
		button.setOnClickListener(v -> {
			DBMutes.instance.removeFilter(filter);
			reload();
		});
	}
}
