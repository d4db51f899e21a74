/*
 * Extends the expandable RecyclerView with position-based scrolling and a readiness flag that
 * gates it. layoutReady becomes true at the next layout and is cleared by attach, detach,
 * resetSelection and each accepted scroll request; while it is false, getItemSelectedPos answers
 * -1 and scrollToItemWithOffset does nothing. The first layout after each clear also sends the
 * stored scroll listener one onScrolled(0, 0). A data observer, registered on the adapter at most
 * once and dropped on detach or adapter change, refreshes every entry of expandableItems when the
 * whole data set changes; each accepted scroll request does the same.
 */
package com.bridatra.widgets.scroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.util.DebugUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belletec.recyclerview.ExpandableRecyclerView;
import com.belletec.recyclerview.RecyclerAction;

import java.util.ArrayList;

public class ExtendedListView extends ExpandableRecyclerView {

    public boolean layoutReady;
    /**
     * 1 makes the first visible row the selected one; any other value makes it the last visible
     * row.
     */
    private int pullMode;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Each entry gets refresh() after whole data-set changes and after programmatic scrolls.
     */
    public final ArrayList<RecyclerAction> expandableItems=new ArrayList<>();
    private boolean hiddenHeaderVisible=true;
    /**
     * Tracks registration, so the observer is never added twice and never removed when it is
     * absent.
     */
    private boolean adapterObserverRegistered;

    /**
     * Only onChanged is overridden; range notifications such as notifyItemInserted fall to the
     * no-op defaults and do not refresh.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onChanged() {
            super.onChanged();
            refreshExpandableItems();
        }
    };

    public ExtendedListView(Context context) {
        this(context,null);
    }

    public ExtendedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // Only linear managers or null pass, which is what lets getLayoutManager cast without a
        // check.
        if(layout!=null&& !(layout instanceof LinearLayoutManager))
            throw new IllegalArgumentException("we only accept LinearLayoutManager for now");
        super.setLayoutManager(layout);
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        return (LinearLayoutManager)super.getLayoutManager();
    }

    /**
     * Unhooks the observer from the old adapter before super replaces it, then hooks it to the new
     * one.
     */
    public void setAdapter(ExpandableRecyclerView.ExpandableAdapter adapter) {
        if (getExpandableAdapter()!=null) {
            if (adapterObserverRegistered) {
                getExpandableAdapter().unregisterAdapterDataObserver(adapterDataObserver);
                adapterObserverRegistered = false;
            }
        }
        super.setAdapter(adapter);
        if (getExpandableAdapter()!=null) {
            if (!adapterObserverRegistered) {
                getExpandableAdapter().registerAdapterDataObserver(adapterDataObserver);
                adapterObserverRegistered = true;
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A reattached list waits for a fresh layout before it reports or moves positions.
        layoutReady=false;
        if (getExpandableAdapter()!=null && !adapterObserverRegistered) {
            getExpandableAdapter().registerAdapterDataObserver(adapterDataObserver);
            adapterObserverRegistered = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (getExpandableAdapter()!=null && adapterObserverRegistered) {
            getExpandableAdapter().unregisterAdapterDataObserver(adapterDataObserver);
            adapterObserverRegistered = false;
        }
        layoutReady=false;
        super.onDetachedFromWindow();
    }

    @Override
    public String toString() {
        // Builds the class name and identity hash code, closed by the brace.
        StringBuilder sb=new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, sb);
        sb.append('}');
        return sb.toString();
    }

    public int getCurrentMode() {
        return pullMode;
    }

    public void setPullMode(int pullMode) {
        this.pullMode=pullMode;
    }

    public int getItemSelectedPos() {
        if(!selectionEnabled) {
            return -1;
        }
        if (!layoutReady) {
            return -1;
        }
        LinearLayoutManager llm=getLayoutManager();
        if(llm!=null) {
            if(getCurrentMode() == 1) {
                return llm.findFirstVisibleItemPosition();
            } else {
                return llm.findLastVisibleItemPosition();
            }
        }
        // Without a layout manager, falls back on the adapter position of the first child view; in
        // mode 1 the header rows are subtracted.
        int pos = super.getChildPosition(getChildAt(0));
        if(getCurrentMode() == 1) {
            return pos-getHeaderViewsCount();
        }
        return pos;
    }

    @Override
    public void setOnScrollListener(final RecyclerView.OnScrollListener l) {
        super.setOnScrollListener(l);
        // Kept so onLayout can call it directly.
        scrollListener = l;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // notify the scroll listener once after the first layout
        boolean layout_has_changed = !layoutReady;

        if (!layoutReady) layoutReady = true;

        super.onLayout(changed, l, t, r, b);

        // Fires after every layout that follows a clear of layoutReady, not only the first one,
        // for example after each scrollToItemWithOffset.
        if (layout_has_changed) {
            if (scrollListener != null)
                scrollListener.onScrolled(this, 0, 0);
        }
    }

    /**
     * Clearing layoutReady drops further scroll requests until the next layout. The offset is
     * measured past the top padding. With padding 48, position 0 and offset 0 become offset 48
     * when the hidden header is visible, so 0 reaches the manager; otherwise -48 is passed,
     * pulling the row up under the padding.
     */
    public final void scrollToItemWithOffset(int position, int offset) {
        if(!layoutReady)
            return;
        layoutReady=false;
        stopScroll();
        LinearLayoutManager llm=getLayoutManager();
        if(llm!=null) {
            if (position == 0 && offset == 0 && hiddenHeaderVisible) {
                offset = getPaddingTop();
            }
            llm.scrollToPositionWithOffset(position, offset-getPaddingTop());
            refreshExpandableItems();
        }
    }

    public final void scrollToBottom() {
        scrollToItemWithOffset(getAdapter().getItemCount()-1, 0);
    }

    public final void scrollToHeader() {
        // Targets the first row after the headers; with the hidden header visible the offset
        // equals the padding, so 0 reaches the manager.
        scrollToItemWithOffset(getHeaderViewsCount(), hiddenHeaderVisible ? getPaddingTop() : 0);
    }

    /**
     * Steps one row from the first visible position and relies on the readiness guard in
     * scrollToItemWithOffset.
     */
    public final void moveSelection(boolean reverse) {
        if(!selectionEnabled) {
            return;
        }
        LinearLayoutManager llm=getLayoutManager();
        int firstItemPos;
        if(llm!=null) {
            firstItemPos=llm.findFirstVisibleItemPosition();
        } else
            firstItemPos=super.getChildPosition(getChildAt(0));
        if(reverse) {
            scrollToItemWithOffset(firstItemPos-1, 0);
        } else {
            scrollToItemWithOffset(firstItemPos+1, 0);
        }
    }

    private void refreshExpandableItems() {
        for(RecyclerAction item:expandableItems) {
            item.refresh();
        }
    }

    /** Newer rows at the end: the list fills from the bottom. */
    public void stackFromBottom() {
        LinearLayoutManager llm=getLayoutManager();
        if(llm!=null)
            llm.setStackFromEnd(true);
    }

    /**
     * Restores the default top-down fill.
     */
    public void stackFromTop() {
        LinearLayoutManager llm=getLayoutManager();
        if(llm!=null)
            llm.setStackFromEnd(false);
    }

    /**
     * Forgets the rows of the previous list: scrolling stops and no position is read until the
     * next layout.
     */
    public void resetSelection() {
        stopScroll();
        layoutReady=false;
    }

    /** Pull-to-refresh is handled by the SwipeRefreshLayout holding this list. */
    public void setRefreshEnabled(boolean enable) {
        if(getParent() instanceof SwipeRefreshLayout)
            ((SwipeRefreshLayout) getParent()).setEnabled(enable);
    }

    /**
     * The scroll methods read this when they adjust offsets for the top padding.
     */
    public void setHiddenHeaderVisible(boolean visible) {
        hiddenHeaderVisible = visible;
    }
}
