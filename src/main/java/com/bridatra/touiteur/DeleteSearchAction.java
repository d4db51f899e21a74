/*
 * Saved-searches column action that deletes a search: picking an entry opens an OK/cancel
 * confirmation, and OK removes the search's key from SavedSearchesDb, starts a SavedSearchDeleter
 * for text searches that have an id, and then drops the entry from the shared adapter list.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.content.DialogInterface;

import com.bridatra.ThemedDialogs;

final class DeleteSearchAction extends SavedSearchesColumn {

    public DeleteSearchAction(Context context, ColumnHost columnHost) {
        super(context, columnHost);
    }

    @Override
    public final int getTitleResId() {
        return R.string.btn_delete_search;
    }

    @Override
    public final void onItemSelected(int position) {
        final SavedSearchAdapter.SearchItem item = (SavedSearchAdapter.SearchItem) adapter.getItem(position);

        final Context ctx = this.adapter.inflater.getContext();
        final ThemedDialogs.ThemedDialogBuilder msgBox = AlertDialogHelper.createAlertDialog(ctx);
        msgBox.setMessage(ctx.getString(R.string.delete_search_confirm, item.text));
        msgBox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                final SavedSearchesDb db = SavedSearchesDb.getInstance();

                // remove returns the previous value, so non-null means the key was stored. When it
                // was not, nothing else happens.
                final boolean removed = db.remove(new SearchKey(item.type, item.text)) != null;
                // Only text searches with an id other than -1 get a SavedSearchDeleter; user
                // searches and entries without an id are removed from the database only.
                if (removed && (item.type == SearchKey.SearchType.Text) && (item.value.id != -1)) {
                    new SavedSearchesDb.SavedSearchDeleter(db, item.value.id).start();
                }
                if (removed) {
                    // The adapter is refreshed only if the item was still in its list.
                    if (adapter.items.remove(item)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        msgBox.setNegativeButton(android.R.string.cancel, null);
        msgBox.show();
    }
}
