/*
 * Adds a left gap of spacing pixels before every item of a RecyclerView except the one at adapter
 * position 0.
 */
package com.bridatra.touiteur.widgets.thumbnails;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given space between the items of a horizontal list.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    /**
     * The Integer is unboxed here, so a null spacing throws a NullPointerException.
     */
    public SpacingItemDecoration(Integer spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With spacing 8, the gaps fall only between items, 8 pixels each, and none before the
        // first.
        outRect.left = parent.getChildAdapterPosition(view) == 0 ? 0 : spacing;
    }
}
