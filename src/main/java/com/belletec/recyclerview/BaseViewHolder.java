package com.belletec.recyclerview;

import android.view.View;

/**
 * A row holder that hears of every change of its bound or expanded state through
 * onViewStateChanged.
 */
public abstract class BaseViewHolder extends ExpandableRecyclerView.ExpandableViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /** Called after the row was bound or its expanded state changed. */
    protected void onViewStateChanged() {
    }

    @Override
    public void onBind() {
        super.onBind();
        // This runs after the adapter has set the positions and the expanded flag, so the subclass
        // sees the new state.
        onViewStateChanged();
    }

    @Override
    public void onExpandedChanged() {
        super.onExpandedChanged();
        // On a bind that also changes the expansion, onViewStateChanged runs twice, once from
        // onBind and once here.
        onViewStateChanged();
    }
}
