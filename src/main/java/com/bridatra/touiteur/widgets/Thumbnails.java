/*
 * Shows a horizontal, scrollable strip of media thumbnails backed by the items list, which is
 * handed to the ThumbnailAdapter after every change. addItem appends an item unless its path is
 * already present, then refreshes the adapter. A remove action from the adapter deletes the item
 * at the reported position, notifies the adapter, schedules a full rebind half a second later and
 * passes the event on to the listener set through setActionsListener. Clicks are only forwarded,
 * and hasVideo and getMediaCount read the same list.
 */
package com.bridatra.touiteur.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.widgets.thumbnails.SpacingItemDecoration;
import com.bridatra.touiteur.widgets.thumbnails.ThumbnailAdapter;
import com.bridatra.touiteur.widgets.thumbnails.ThumbnailItem;

import java.util.ArrayList;

public class Thumbnails extends FrameLayout {

    private FrameLayout wrapper;
    private final RecyclerView recyclerView;
    private final String stateKey = "EXTRA_INSTANCE_STATE";
    public final ThumbnailAdapter adapter;
    public ArrayList<ThumbnailItem> items = new ArrayList<>();
    /**
     * Outer listener, may be null; both callbacks check it before forwarding.
     */
    ThumbnailAdapter.ThumbnailActionListener actionsListener;

    public Thumbnails(Context context) {
        this(context, null);
    }

    public Thumbnails(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Thumbnails(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Thumbnails(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr);

        final LayoutInflater wrapperInflater = LayoutInflater.from(context);

        // With attachToRoot true, inflate returns this view itself, so wrapper is this Thumbnails
        // and the layout's views become its children.
        wrapper = (FrameLayout) wrapperInflater.inflate(R.layout.thumbnails_view, this, true);
        recyclerView = wrapper.findViewById(R.id.grid);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        layoutManager.setItemPrefetchEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // The spacing dimension is rounded to whole pixels.
        recyclerView.addItemDecoration(new SpacingItemDecoration(Integer.valueOf(Math.round(context.getResources().getDimension(R.dimen.thumbs_view_spacing)))));

        adapter = new ThumbnailAdapter(new ThumbnailAdapter.ThumbnailActionListener() {
            @Override
            public void onThumbnailClick(ThumbnailItem item) {
                if (actionsListener != null)
                    actionsListener.onThumbnailClick(item);
            }

            @Override
            public void onThumbnailRemove(ThumbnailItem item, int position) {
                // position is the adapter's index and must still match items; the list is edited
                // directly before the adapter is told.
                items.remove(position);
                adapter.submitList(items);
                adapter.notifyItemRemoved(position);
                // A full rebind 500 ms after the removal notice binds the items after the removed
                // one again at their new positions.
                recyclerView.postDelayed(() -> {
                    // this here is the anonymous listener, whose refreshAll is called.
                    this.refreshAll();
                }, 500);

                if (actionsListener != null) {
                    actionsListener.onThumbnailRemove(item, position);
                }
            }

            private void refreshAll() {
                adapter.notifyDataSetChanged();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    public void setActionsListener(ThumbnailAdapter.ThumbnailActionListener actionsListener) {
        this.actionsListener = actionsListener;
    }

    public final void addItem(Uri uri, String originalUri, String thumbUrl, ThumbnailItem.Type mediaType) {
        // Duplicates are found by path; a second add of the same source is ignored. An item
        // whose path is null throws when compared.
        if (!containsUrl(originalUri)) {
            items.add(new ThumbnailItem(uri, originalUri, thumbUrl, mediaType));
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        // Resubmits the same list instance, then forces a full rebind.
        adapter.submitList(items);
        adapter.notifyDataSetChanged();
    }

    private boolean containsUrl(String url) {
        if (!items.isEmpty()){
            for (ThumbnailItem item: items) {
                if (item.path.equals(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list; changes made through it reach the adapter only at the next add or
     * remove.
     */
    public ArrayList<ThumbnailItem> getItems() {
        return items;
    }

    public final boolean hasVideo() {
        if (!items.isEmpty()){
            for (ThumbnailItem item: items) {
                // Only VIDEO items whose link contains "twitter" count, and a null link throws
                // here.
                if (item.type == ThumbnailItem.Type.VIDEO && item.link.contains("twitter")) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMediaCount() {
        return items.size();
    }
}
