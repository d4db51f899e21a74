/*
 * Wraps an expandable list adapter and presents its groups in the order header groups, wrapped
 * groups, footer groups. Each position method first subtracts the header count, then the wrapped
 * group count, to pick the source; header and footer groups never have children. Header and footer
 * changes are bracketed by pushChangingHeader and popChangingHeader, a nesting counter that delays
 * the refresh: only the outermost pop invalidates the list view and notifies observers, and only
 * if something changed. Data set observers are registered on the wrapped adapter, and this
 * adapter's notifications are forwarded to it.
 */
package com.bridatra.widgets.scroll;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an ExpandableListAdapter and adds header and footer groups around its groups.
 */
public class HeaderViewExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Equality compares only the view reference, so contains and remove in the add and remove
     * methods match entries by view and ignore data and isSelectable.
     */
    static class ViewInfo {
        /** The view to add as a header **/
        public View view;
        //** The data backing the view. This is returned from getGroup(int). **/
        public Object data;
        //** <code>true</code> if the row is selectable, false otherwise. **/
        public boolean isSelectable;

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof ViewInfo))
                return false;
            if (((ViewInfo) o).view != view)
                return false;
            return true;
        }

    }

    private final ExpandableListAdapter mAdapter;
    private final ArrayList<ViewInfo> mHeaderViewInfos;
    private final ArrayList<ViewInfo> mFooterViewInfos;

    /**
     * Create a HeaderViewExpandableListAdapter wrapping the provided ExpandableListAdapter.
     * @param header The list of header View and data to put in the list
     * @param footer The list of footer View and data to put in the list
     * @param adapter The ExpandableListAdapter to wrap. Can not be null.
     */
    public HeaderViewExpandableListAdapter(List<ViewInfo> header, List<ViewInfo> footer, ExpandableListAdapter adapter)
    {
        mAdapter = adapter;
        // A null list gives an empty one; a given list is copied into a new one, so later changes
        // to the caller's list are not seen here.
        if (header == null)
            mHeaderViewInfos = new ArrayList<ViewInfo>();
        else
            mHeaderViewInfos = new ArrayList<ViewInfo>(header);
        if (footer == null)
            mFooterViewInfos = new ArrayList<ViewInfo>();
        else
            mFooterViewInfos = new ArrayList<ViewInfo>(footer);
    }

    /**
     * @return The Adapter associated with this HeaderViewExpandableListAdapter
     */
    public ExpandableListAdapter getWrappedExpandableAdapter()
    {
        return mAdapter;
    }

    boolean addHeader(ViewInfo vi, ListView view)
    {
        boolean result = false;
        // The push comes before the check, and both branches pop, so the counter stays balanced.
        pushChangingHeader();
        // An entry whose view is already present is not added again, and false is returned.
        if (!mHeaderViewInfos.contains(vi))
        {
            mHeaderViewInfos.add(vi);

            result = true;
            popChangingHeader(true, view);
        }
        else
            popChangingHeader(result, view);

        return result;
    }

    boolean addFooter(ViewInfo vi, ListView view)
    {
        boolean result = false;
        pushChangingHeader();
        if (!mFooterViewInfos.contains(vi))
        {
            mFooterViewInfos.add(vi);

            result = true;
            popChangingHeader(true, view);
        }
        else
            popChangingHeader(result, view);

        return result;
    }

    boolean removeHeader(ViewInfo v, ListView view)
    {
        boolean r = false;
        pushChangingHeader();
        // Removes the first entry whose view matches and reports whether one was found.
        r = mHeaderViewInfos.remove(v);

        popChangingHeader(r, view);

        return r;
    }

    boolean removeFooter(ViewInfo v, ListView view)
    {
        boolean r = false;
        pushChangingHeader();
        r = mFooterViewInfos.remove(v);

        popChangingHeader(r, view);

        return r;
    }
    /**
     * mPendingHeaderChange is the nesting depth of open changes; mHeaderHasChanged records whether
     * any of them changed something.
     */
    private int mPendingHeaderChange;
    private boolean mHeaderHasChanged;

    public void pushChangingHeader()
    {
        // Callers can wrap several add or remove calls in their own push and pop to get a single
        // refresh.
        mPendingHeaderChange++;
    }

    public void popChangingHeader(boolean changed, ListView view)
    {
        mHeaderHasChanged |= changed;

        // Trace: outer push makes 1, addHeader pushes 2, its pop sees 2 and lowers it to 1; the
        // outer pop sees 1, resets to 0 and refreshes if either call changed something. The <=
        // also turns an unmatched pop at 0 into a refresh.
        if (mPendingHeaderChange <= 1)
        {
            mPendingHeaderChange = 0;
            if (mHeaderHasChanged)
            {
                if (view != null)
                {
                    view.invalidateViews();
                }

                notifyDataSetChanged();
                mHeaderHasChanged  = false;
            }
        }
        else
            mPendingHeaderChange--;
    }

    // Abstract implementation
    @Override
    public int getGroupCount() {
        // For example 2 headers, 5 wrapped groups and 1 footer give 8 groups.
        return mAdapter.getGroupCount() + getHeadersCount() + getFootersCount();
    }

    public int getHeadersCount() {
        return mHeaderViewInfos.size();
    }

    public int getFootersCount() {
        return mFooterViewInfos.size();
    }

    @Override
    public boolean isEmpty() {
        // Only the wrapped adapter counts, so a list with headers but no wrapped groups reports
        // empty.
        return mAdapter.isEmpty();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int result = 0;
        if (groupPosition<mHeaderViewInfos.size())
            result = 0;
        else if (groupPosition-mHeaderViewInfos.size()<mAdapter.getGroupCount())
            result = mAdapter.getChildrenCount(groupPosition-mHeaderViewInfos.size());

        return result;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object result = null;
        // With 2 headers and 5 wrapped groups: position 1 is header 1, position 4 is wrapped group
        // 2, position 7 is footer 0.
        if (groupPosition<mHeaderViewInfos.size())
            result = mHeaderViewInfos.get(groupPosition).data;
        else if (groupPosition-mHeaderViewInfos.size()<mAdapter.getGroupCount())
            result = mAdapter.getGroup(groupPosition-mHeaderViewInfos.size());
        else
            result = mFooterViewInfos.get(groupPosition-mHeaderViewInfos.size()-mAdapter.getGroupCount()).data;

        return result;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object result = null;
        if (groupPosition<mHeaderViewInfos.size())
            result = null;
        else if (groupPosition-mHeaderViewInfos.size()<mAdapter.getGroupCount())
            result = mAdapter.getChild(groupPosition-mHeaderViewInfos.size(), childPosition);

        return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
        long result = 0;
        // While a change is pending the header offset is skipped, so the position is checked
        // directly against wrapped groups and then footers. Header and footer ids are the view's
        // hashCode shifted left by 16 bits.
        if (mPendingHeaderChange==0)
        {
            if (groupPosition<mHeaderViewInfos.size())
                return mHeaderViewInfos.get(groupPosition).view.hashCode()<<16;
            else
                groupPosition-=mHeaderViewInfos.size();
        }

        if (groupPosition<mAdapter.getGroupCount())
            result = mAdapter.getGroupId(groupPosition);
        else
        {
            groupPosition-=mAdapter.getGroupCount();
            result = mFooterViewInfos.get(groupPosition).view.hashCode()<<16;
        }

        return result;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long result = 0;
        if (groupPosition<mHeaderViewInfos.size())
            result = 0;
        else if (groupPosition-mHeaderViewInfos.size()<mAdapter.getGroupCount())
            result = mAdapter.getChildId(groupPosition-mHeaderViewInfos.size(), childPosition);

        return result;
    }

    @Override
    public boolean hasStableIds() {
        // Id stability is taken from the wrapped adapter alone.
        return mAdapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View result = null;
        // Header and footer views are returned as stored, and convertView is not reused for them.
        if (groupPosition<mHeaderViewInfos.size())
            result = mHeaderViewInfos.get(groupPosition).view;
        else if (groupPosition-mHeaderViewInfos.size()<mAdapter.getGroupCount())
            result = mAdapter.getGroupView(groupPosition-mHeaderViewInfos.size(), isExpanded, convertView, parent);
        else
            result = mFooterViewInfos.get(groupPosition-mHeaderViewInfos.size()-mAdapter.getGroupCount()).view;

        return result;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View result = null;
        // Header and footer groups report no children, so child views, ids and selectability fall
        // back to null, 0 and false.
        if (groupPosition<mHeaderViewInfos.size())
            result = null;
        else if (groupPosition-mHeaderViewInfos.size()<mAdapter.getGroupCount())
            result = mAdapter.getChildView(groupPosition-mHeaderViewInfos.size(), childPosition, isLastChild, convertView, parent);

        return result;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        boolean result = false;
        if (groupPosition<mHeaderViewInfos.size())
            result = false;
        else if (groupPosition-mHeaderViewInfos.size()<mAdapter.getGroupCount())
            result = mAdapter.isChildSelectable(groupPosition-mHeaderViewInfos.size(), childPosition);

        return result;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();

        // Forwarding reaches the observers, since they were registered on the wrapped adapter
        // rather than here.
        if (mAdapter instanceof BaseExpandableListAdapter)
            ((BaseExpandableListAdapter)mAdapter).notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (mAdapter instanceof BaseExpandableListAdapter)
            ((BaseExpandableListAdapter)mAdapter).notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The list's observer is attached to the wrapped adapter, so changes the wrapped adapter
        // announces itself reach the list directly.
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public String toString() {
        return mAdapter+":"+super.toString();
    }

}
