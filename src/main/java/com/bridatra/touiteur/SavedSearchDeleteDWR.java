/*
 * Lets the user pick a saved search from a dialog and deletes it after a confirmation alert that
 * names it. The item is fetched from tm by the picked index, and an OK/Cancel alert is shown. Only
 * when OK is pressed and the database removal returns true is the item also removed from tm.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.content.DialogInterface;

import com.bridatra.AlertBuilder;

class SavedSearchDeleteDWR extends SavedSearchDWR {

    private DBSavedSearches mSavedDB = DBSavedSearches.getInstance();

    public SavedSearchDeleteDWR(final Context context, final OutputFragmentHandler outputHandler) {
        super(context, outputHandler);
    }

    @Override
    public void onSelectItemDialogWR(final int whichButton) {
        // whichButton is used as the item index passed to tm.getItem.
        final SavedSearchesAdapter.SavedSearchItem item = (SavedSearchesAdapter.SavedSearchItem) tm.getItem(whichButton);
        final Context context = tm.inflater.getContext();

        final AlertBuilder.AlertBuild ad = AlertBuilder.build(context, false);
        ad.setTitle(android.R.string.dialog_alert_title);
        ad.setMessage(context.getString(R.string.delete_search_confirm, item.name));
        final DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Removing from tm only after the database reports success keeps the shown list in
                // step with the stored searches.
                if (mSavedDB.remove(item)) {
                    tm.remove(item);
                }
            }
        };
        ad.setPositiveButton(android.R.string.ok, btnListener);
        ad.setNegativeButton(android.R.string.cancel, null);
        ad.show();
    }

    @Override
    public int getTitle() {
        return R.string.btn_delete_search;
    }

}
