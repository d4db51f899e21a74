/*
 * Shows a themed multiple-choice list of user names whose checkmarks come from the caller's
 * checkedItems array, and reports each toggle and the OK press through ReplyUsersListener. The
 * adapter disables the row equal to excludedUser, so that row can't be toggled. The dialog field
 * is assigned before show() renders any row, which getView relies on to reach the ListView. Cancel
 * only dismisses, without calling the listener.
 */
package com.bridatra.touiteur.helpers.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bridatra.ThemedDialogs;
import com.bridatra.touiteur.R;

public final class ReplyUsersDialog  {
	AlertDialog dialog;
	/**
	 * Compared with equals against every item on each bind and enable check, so it must be set
	 * before show() for the first rows to reflect it.
	 */
	public String excludedUser = "";

	/**
	 * checkedItems is only read, never written: every bound row re-applies checkedItems[position],
	 * so a caller that doesn't update the array from onItemToggled will see toggles revert when
	 * rows are re-bound.
	 */
	public final void show(@NonNull final Context context,
                  final String[] items,
						/*
						 if (checkedItems.length != items.length)
						 OutOfBounds might be thrown
						 */
                  @NonNull final boolean[] checkedItems,
                  final ReplyUsersListener listener) {
		this.dialog = ThemedDialogs.create(context)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.reply_view_users_title)
				.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, items) {
					// the excluded user can't be toggled
					@Override
					public final boolean isEnabled(final int position) {
						// A disabled position is not clickable in the ListView, so onItemClick
						// never fires for the excluded user.
						if (items[position].equals(excludedUser))
							return false;
						return super.isEnabled(position);
					}

                    // Enabled state is set on every bind, both ways, because a recycled
                    // convertView keeps whatever state it had for the row it last showed.
                    @Override
					public final View getView(final int position, final View convertView, final ViewGroup parent) {
						final View itemView = super.getView(position, convertView, parent);
						if (items[position].equals(excludedUser))
							itemView.setEnabled(false);
						else {
							itemView.setEnabled(true);
							dialog.getListView().setItemChecked(position, checkedItems[position]);
						}
						// The check state is re-applied for every row, the excluded one included,
						// so the excluded user keeps whatever checkedItems says.
						dialog.getListView().setItemChecked(position, checkedItems[position]);
						return itemView;
					}
				}, null)
				.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onPositiveClick(listener, dialogInterface, i))
				.setNegativeButton(android.R.string.cancel, ReplyUsersDialog::onNegativeClick)
				.createDialog();
		final ListView listView = dialog.getListView();
		// Set after createDialog() so the list supports several checks; setAdapter alone gives no
		// multiple-choice mode.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// In multiple-choice mode the ListView updates the check state before calling this
		// listener, so isChecked on the clicked view is already the new value.
		listView.setOnItemClickListener((adapterView, view, i, l) ->
				onItemClick(listener, adapterView, view, i, l));
		listView.setDivider(null);
		listView.setDividerHeight(-1);
		dialog.show();
	}

	/**
	 * AlertDialog closes itself after a button click, so only the listener is told; per-item
	 * changes were already reported through onItemToggled.
	 */
	private static void onPositiveClick(final ReplyUsersListener listener, final DialogInterface dialogInterface, final int i) {
		if (listener != null) {
			listener.onConfirmed();
		}
	}

	private static void onNegativeClick(@NonNull final DialogInterface dialogInterface, final int i) {
		dialogInterface.dismiss();
	}

	private static void onItemClick(final ReplyUsersListener listener, final AdapterView<?> adapterView, final View view, final int i, final long l) {
		if (listener != null) {
			// The cast holds because simple_list_item_multiple_choice rows have a CheckedTextView
			// as their root view.
			listener.onItemToggled(i, ((CheckedTextView)view).isChecked());
		}
	}

	public interface ReplyUsersListener {
		void onConfirmed();

		void onItemToggled(int pos, boolean checked);
	}
}
