package com.belletec.recyclerview;

/**
 * Told after the adapter of an ExpandableRecyclerView reports a change of its data.
 */
public interface OnDataChangedListener {
    /**
     * notifyDataChanged always passes true.
     */
    void onDataChanged(boolean isDataModified);
}
