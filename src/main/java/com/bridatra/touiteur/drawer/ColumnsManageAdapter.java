/*
 * Fills the drawer's list while columns are being managed, reading the open columns live from the
 * ColumnSessionDb singleton. Adapter position 0 is a header row that puts the drawer menu adapter
 * back on the list. Any position p from 1 up shows column p-1 of the store. Each column row has an
 * up button and a remove button, which change the store directly and then redraw the whole list
 * with notifyDataSetChanged.
 */
package com.bridatra.touiteur.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belletec.recyclerview.ExpandableRecyclerView;
import com.bridatra.touiteur.ColumnSessionDb;
import com.bridatra.touiteur.R;

/**
 * The drawer's column management: the first row goes back to the drawer's menu, then each open
 * column of the session with a button moving it up one place and one removing it.
 */
public final class ColumnsManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final ExpandableRecyclerView list;
	private final DrawerAdapter menu;
	/**
	 * Shared store; the count and each bound row read it when asked, so the list shows its state
	 * as of the last redraw.
	 */
	private final ColumnSessionDb columnsStore = ColumnSessionDb.getInstance();

	public ColumnsManageAdapter(ExpandableRecyclerView list, DrawerAdapter menu) {
		this.list = list;
		this.menu = menu;
	}

	@Override
	public int getItemCount() {
		// One header row plus one row per column; with no columns the list still shows the header.
		return 1 + columnsStore.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_column_item, parent, false)) { };
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		View row = holder.itemView;
		TextView title = row.findViewById(android.R.id.text1);
		// The first column, at position 1, gets no up button because nothing is above it to swap
		// with; the header gets neither button.
		row.findViewById(R.id.ButtonColumnUp).setVisibility(position > 1 ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.ButtonColumnRemove).setVisibility(position > 0 ? View.VISIBLE : View.GONE);
		if (position == 0) {
			title.setText(R.string.prefs_columns2);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					list.setExpandableAdapter(menu);
				}
			});
			return;
		}
		// Position 3, for example, shows column 2 of the store.
		title.setText(columnsStore.get(position - 1).getDisplayName());
		row.findViewById(R.id.ButtonColumnUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time, not captured at bind, so it is the row's
				// current place; a click on position 3 swaps columns 2 and 1.
				int column = holder.getAdapterPosition() - 1;
				try {
					columnsStore.swapColumns(column, column - 1, true);
				} catch (ColumnSessionDb.DuplicateColumnException e) {
					// not thrown when the listeners are told
				}
				// Two rows changed places, so the whole list is redrawn.
				notifyDataSetChanged();
			}
		});
		row.findViewById(R.id.ButtonColumnRemove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Position p removes column p-1; every row after it moves up one, hence the full
				// redraw.
				columnsStore.removeColumn(holder.getAdapterPosition() - 1);
				notifyDataSetChanged();
			}
		});
	}
}
