/*
 * Receives the loaded list entries, and the entries again after a membership update.
 */
package com.bridatra.touiteur.profile.list;

import java.util.ArrayList;

public interface ListPickerCallback {
    void onListsLoaded(ArrayList<ListEntry> result);
    void onListsChanged(ArrayList<ListEntry> result);
}
