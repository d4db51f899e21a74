package com.belletec.recyclerview;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose rows are groups, one of which at a time can be expanded: the expanded
 * group is followed by its child rows and its own row is bound expanded. Clicking a group row
 * asks the OnGroupClickListener first, then expands or collapses an expandable group.
 */
public class ExpandableRecyclerView extends RecyclerView {

    /** When false, the subclasses report no selected row. */
    protected boolean selectionEnabled = true;
    /**
     * Holders and the adapter read these listeners through the list.
     */
    private OnGroupClickListener onGroupClickListener;
    private OnDataChangedListener onDataChangedListener;

    public ExpandableRecyclerView(Context context) {
        this(context, null);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpandableAdapter(ExpandableAdapter adapter) {
        setAdapter(adapter);
    }

    /**
     * This overloads RecyclerView.setAdapter. An adapter set through the superclass method that is
     * not an ExpandableAdapter makes getExpandableAdapter return null.
     */
    public void setAdapter(ExpandableAdapter adapter) {
        super.setAdapter(adapter);
    }

    public ExpandableAdapter getExpandableAdapter() {
        Adapter adapter = getAdapter();
        return adapter instanceof ExpandableAdapter ? (ExpandableAdapter) adapter : null;
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        onGroupClickListener = listener;
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        onDataChangedListener = listener;
    }

    /** There are no header rows in this list. */
    public int getHeaderViewsCount() {
        return 0;
    }

    public boolean hasItems() {
        Adapter adapter = getAdapter();
        return adapter != null && adapter.getItemCount() > 0;
    }

    /** Binds every row again, keeping the positions. */
    public void invalidateItems() {
        Adapter adapter = getAdapter();
        if (adapter != null) {
            // Rebinds every row in place, keeping holders and positions, unlike
            // notifyDataSetChanged.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * This does not move the expanded mark. Call setExpandedPosition when rows are inserted above
     * it.
     */
    public static void notifyItemsInserted(RecyclerView recyclerView, int position, int count) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemRangeInserted(position, count);
        }
    }

    public static void notifyItemsRemoved(RecyclerView recyclerView, int position, int count) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemRangeRemoved(position, count);
        }
    }

    /**
     * Rows of an ExpandableRecyclerView. Subclasses describe either groups and children
     * (getGroupCount, getChildCount, createItemViewHolder, bindGroupViewHolder,
     * bindChildViewHolder) or items whose expansion rows are counted by getContentHeight, typed by
     * getItemHeight(item, row) and bound by onBindExpandedViewHolder(holder, item, row) (getCount,
     * onCreateItemViewHolder, onBindItemViewHolder); each group method falls back on its item
     * counterpart.
     */
    public abstract static class ExpandableAdapter<VH extends ExpandableViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /** The list this adapter is attached to, or null. */
        public RecyclerView recyclerView;
        /** The expanded group, or -1. */
        public int expandedPosition = -1;
        /** The number of child rows following the expanded group. */
        public int expandedCount;
        /** The key of the expanded group, that finds it again in a changed list. */
        private Parcelable expandedKey;

        // Items

        public int getCount() {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public int getItemType(int position) {
            return 0;
        }

        /** A key that stays with the item when the list changes, or null. */
        public Parcelable getItemKey(int position) {
            return null;
        }

        public int getPositionForKey(Parcelable key) {
            return -1;
        }

        /**
         * getChildType passes the child index as the second argument, and the result is used as
         * the view type of the child row.
         */
        public int getItemHeight(int position, int width) {
            return 0;
        }

        /**
         * Used as the number of child rows of the expanded group.
         */
        public int getContentHeight(int position) {
            return 0;
        }

        public VH onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Thrown when neither this method nor createItemViewHolder is overridden.
            throw new IllegalStateException(getClass().getName() + " creates no view holders");
        }

        public void onBindItemViewHolder(VH holder, int position) {
        }

        public void onBindExpandedViewHolder(VH holder, int position, int expandableType) {
        }

        public void onItemViewRecycled(VH holder) {
            // Recycling runs onViewRecycled, then onItemViewRecycled, then onHolderRecycled.
            // Overriding one without calling super skips the later ones.
            onHolderRecycled(holder);
        }

        // Groups

        public int getGroupCount() {
            return getCount();
        }

        public Object getGroup(int groupPosition) {
            return getItem(groupPosition);
        }

        protected int getGroupType(int groupPosition) {
            return getItemType(groupPosition);
        }

        public int getChildCount(int groupPosition) {
            return getContentHeight(groupPosition);
        }

        protected int getChildType(int groupPosition, int childPosition) {
            return getItemHeight(groupPosition, childPosition);
        }

        protected VH createItemViewHolder(ViewGroup parent, int viewType) {
            return onCreateItemViewHolder(parent, viewType);
        }

        protected void bindGroupViewHolder(VH holder, int groupPosition) {
            onBindItemViewHolder(holder, groupPosition);
        }

        protected void bindChildViewHolder(VH holder, int groupPosition, int childPosition) {
            onBindExpandedViewHolder(holder, groupPosition, childPosition);
        }

        public void onHolderRecycled(VH holder) {
        }

        public void onViewRecycled(VH holder) {
            onItemViewRecycled(holder);
        }

        // Expansion

        protected final void useStableIds() {
            setHasStableIds(true);
        }

        /** Moves the expanded mark without redrawing, e.g. when rows are inserted above it. */
        public void setExpandedPosition(int position) {
            expandedPosition = position;
            // An out-of-range position keeps the mark as given but counts no children and stores
            // no key.
            expandedCount = position >= 0 && position < getGroupCount() ? getChildCount(position) : 0;
            expandedKey = position >= 0 && position < getGroupCount() ? getItemKey(position) : null;
        }

        public void setExpandedGroup(int groupPosition) {
            setExpandedPosition(groupPosition);
        }

        public Object getExpandedItem() {
            return expandedPosition >= 0 && expandedPosition < getGroupCount() ? getGroup(expandedPosition) : null;
        }

        public int getExpandedRowCount(int position) {
            return position == expandedPosition ? expandedCount : 0;
        }

        /** Expands the group, collapsing any other, or collapses it when it is the expanded one. */
        public void toggleGroup(int groupPosition) {
            // Toggling the expanded group passes -1, which collapses it. A full rebind follows
            // because rows shift.
            setExpandedPosition(groupPosition == expandedPosition ? -1 : groupPosition);
            notifyDataSetChanged();
        }

        /** The expanded group stays expanded where the changed list holds its key, if it has one. */
        public void notifyDataChanged() {
            // Without a key the position is kept as it is, so rows inserted above move the
            // expansion onto another group.
            if (expandedKey != null) {
                // An empty list collapses without asking getPositionForKey. A key that is not
                // found gives -1 and collapses.
                expandedPosition = getGroupCount() > 0 ? getPositionForKey(expandedKey) : -1;
            }
            if (expandedPosition >= getGroupCount()) {
                expandedPosition = -1;
            }
            // Refreshes the child count and the key for the resolved position.
            setExpandedPosition(expandedPosition);
            notifyDataSetChanged();
            if (recyclerView instanceof ExpandableRecyclerView) {
                OnDataChangedListener listener = ((ExpandableRecyclerView) recyclerView).onDataChangedListener;
                if (listener != null) {
                    // Always reported as modified.
                    listener.onDataChanged(true);
                }
            }
        }

        // Rows: the groups in order, the expanded group followed by its children

        /** The group of a row (first) and its child index, -1 for the group row itself. */
        final int[] locate(int row) {
            // Example: with group 2 expanded and three children, rows 0 to 2 are groups 0 to 2,
            // rows 3 to 5 are children 0 to 2 of group 2, and row 6 is group 3 (6 - 3).
            if (expandedPosition >= 0 && row > expandedPosition) {
                if (row <= expandedPosition + expandedCount) {
                    return new int[]{expandedPosition, row - expandedPosition - 1};
                }
                return new int[]{row - expandedCount, -1};
            }
            return new int[]{row, -1};
        }

        /** The list asks for the count before each layout, so the expanded group's children are counted afresh. */
        @Override
        public int getItemCount() {
            int groups = getGroupCount();
            // Recounted here, so a change in the child count shows at the next layout. locate
            // relies on this value matching the count returned.
            expandedCount = expandedPosition >= 0 && expandedPosition < groups ? getChildCount(expandedPosition) : 0;
            return groups + expandedCount;
        }

        @Override
        public int getItemViewType(int row) {
            int[] at = locate(row);
            return at[1] < 0 ? getGroupType(at[0]) : getChildType(at[0], at[1]);
        }

        @Override
        public long getItemId(int row) {
            int[] at = locate(row);
            Parcelable key = getItemKey(at[0]);
            // Without a key, the group position serves as the id.
            long groupId = key != null ? key.hashCode() : at[0];
            // Example: group id 5 gives child 0 the id 5 << 16 plus 1, which is 327681. The +1
            // keeps child 0 off the value groupId << 16.
            return at[1] < 0 ? groupId : (groupId << 16) + at[1] + 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final VH holder = createItemViewHolder(parent, viewType);
            // The holder needs the adapter to handle its own clicks.
            holder.adapter = this;
            // The listener reads the holder's positions at click time, so it follows every rebind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.onViewClicked(view);
                }
            });
            return holder;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int row) {
            VH holder = (VH) viewHolder;
            int[] at = locate(row);
            holder.groupPosition = at[0];
            holder.childPosition = at[1];
            // A recycled holder keeps its flag from its previous row, so reuse for another row can
            // also fire onExpandedChanged.
            boolean wasExpanded = holder.expanded;
            // Only the group row counts as expanded; its child rows never do.
            holder.expanded = at[1] < 0 && at[0] == expandedPosition;
            if (at[1] < 0) {
                bindGroupViewHolder(holder, at[0]);
            } else {
                bindChildViewHolder(holder, at[0], at[1]);
            }
            // This runs after the bind methods, and onExpandedChanged runs last.
            holder.onBind();
            if (wasExpanded != holder.expanded) {
                holder.onExpandedChanged();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            onViewRecycled((VH) holder);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            // Clear the field only when detaching from the list it holds, since attaching to
            // another list replaces it.
            if (this.recyclerView == recyclerView) {
                this.recyclerView = null;
            }
        }
    }

    /**
     * A row: a group row (childPosition -1), possibly expanded, or a child row.
     */
    public static class ExpandableViewHolder extends RecyclerView.ViewHolder {

        protected boolean expanded;
        ExpandableAdapter<?> adapter;
        /**
         * Both positions stay -1 until the first bind, and onViewClicked ignores such holders.
         */
        int groupPosition = -1;
        int childPosition = -1;

        public ExpandableViewHolder(View itemView) {
            super(itemView);
        }

        public boolean isExpandable() {
            // Override this to return true so that clicks expand and collapse the group.
            return false;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public int getGroupPosition() {
            return groupPosition;
        }

        public int getChildPositionInGroup() {
            return childPosition;
        }

        /** Called after every bind. */
        public void onBind() {
        }

        /** Called when a bind changed whether this row is expanded. */
        public void onExpandedChanged() {
        }

        /**
         * A click on a group row goes to the list's OnGroupClickListener; when that does not take
         * it, an expandable group expands or collapses. Child rows take no click here.
         */
        public boolean onViewClicked(View view) {
            // A click is ignored before the first bind and on child rows.
            if (adapter == null || childPosition >= 0 || groupPosition < 0) {
                return false;
            }
            RecyclerView list = adapter.recyclerView;
            if (list instanceof ExpandableRecyclerView) {
                OnGroupClickListener listener = ((ExpandableRecyclerView) list).onGroupClickListener;
                // getItemId returns RecyclerView.NO_ID unless the adapter uses stable ids.
                if (listener != null && listener.onGroupClick((ExpandableRecyclerView) list, view, groupPosition, getItemId())) {
                    return true;
                }
            }
            if (isExpandable()) {
                // Uses the group position from the last bind.
                adapter.toggleGroup(groupPosition);
                return true;
            }
            return false;
        }
    }
}
