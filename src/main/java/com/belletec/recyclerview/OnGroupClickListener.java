package com.belletec.recyclerview;

import android.view.View;

/**
 * Told when a group row of an ExpandableRecyclerView is clicked; returning true consumes the click,
 * so the group does not expand or collapse.
 */
public interface OnGroupClickListener {
    /**
     * id is the holder's item id, and is RecyclerView.NO_ID without stable ids.
     */
    boolean onGroupClick(ExpandableRecyclerView parent, View clickedView, int groupPosition, long id);
}
