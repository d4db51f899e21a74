/*
 * Tracks the ticks of a multi-choice dialog: checked starts as a copy of each entry's selected
 * flag, and onClick updates only that array, so the entries keep their prior state for comparison.
 */
package com.bridatra.touiteur.profile.list;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Listener for the list choice dialog
 */
public final class ListChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public ListChoiceListener(ArrayList<ListEntry> listEntries) {
        lists = listEntries;
        initChecked(listEntries);

    }

    final ArrayList<ListEntry> lists;
    boolean[] checked;

    private void initChecked(ArrayList<ListEntry> entries) {
        checked = new boolean[entries.size()];
        for (int i = 0; i < entries.size(); i++)
            checked[i] = entries.get(i).selected;
    }

    /**
     * True when the tick at pos differs from the entry's selected flag; pos must be valid for
     * both.
     */
    static boolean isChanged(int pos, boolean[] originalselected, ArrayList<ListEntry> newChoices) {
        return originalselected[pos] != newChoices.get(pos).selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int pos, boolean isChecked) {
        checked[pos] = isChecked;
    }
}
