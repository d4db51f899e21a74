/*
 * Turns a list of ThumbnailItems into a strip of square views built in code, each a FrameLayout
 * with a cropped image and a remove button at its top end. Lists are compared by object identity
 * through DIFF. A click on the image reports the item, and a click on remove reports the item and
 * its current position to the listener. The adapter removes nothing itself, so the list changes
 * only when a new one is submitted.
 */
package com.bridatra.touiteur.widgets.thumbnails;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the media attached in the composer as a strip of thumbnails, each with a button to remove
 * it; clicks go to the ThumbnailActionListener.
 */
public final class ThumbnailAdapter extends ListAdapter<ThumbnailItem, ThumbnailAdapter.ThumbnailHolder> {

    public interface ThumbnailActionListener {
        void onThumbnailClick(ThumbnailItem item);

        void onThumbnailRemove(ThumbnailItem item, int position);
    }

    private static final DiffUtil.ItemCallback<ThumbnailItem> DIFF = new DiffUtil.ItemCallback<ThumbnailItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull ThumbnailItem oldItem, @NonNull ThumbnailItem newItem) {
            // Identity only: an equal but distinct item counts as a new item, and its old row is
            // removed and a new one added.
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(@NonNull ThumbnailItem oldItem, @NonNull ThumbnailItem newItem) {
            // A diff never sees a kept object as changed, so a row that is already shown is not
            // rebound.
            return oldItem == newItem;
        }
    };

    private final ThumbnailActionListener listener;

    public ThumbnailAdapter(ThumbnailActionListener listener) {
        super(DIFF);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // 72 dp in pixels: 144 at density 2.0 and 108 at density 1.5.
        int size = Math.round(72 * context.getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(image, new FrameLayout.LayoutParams(size, size));
        ImageButton remove = new ImageButton(context);
        remove.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // With no background, only the close icon shows over the picture.
        remove.setBackground(null);
        frame.addView(remove, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return new ThumbnailHolder(frame, image, remove);
    }

    @Override
    public void onBindViewHolder(@NonNull final ThumbnailHolder holder, int position) {
        final ThumbnailItem item = getItem(position);
        // setImageURI reads and decodes the image on the UI thread during binding.
        holder.image.setImageURI(item.uri);
        // With a null listener, clicks are ignored.
        holder.image.setOnClickListener(v -> {
            if (listener != null) listener.onThumbnailClick(item);
        });
        holder.remove.setOnClickListener(v -> {
            // The position is read when the click happens because earlier removals can shift it;
            // it is NO_POSITION while the row is being removed, and such a click is dropped.
            int current = holder.getAdapterPosition();
            if (listener != null && current != RecyclerView.NO_POSITION) listener.onThumbnailRemove(item, current);
        });
    }

    static final class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageButton remove;

        ThumbnailHolder(FrameLayout itemView, ImageView image, ImageButton remove) {
            super(itemView);
            this.image = image;
            this.remove = remove;
        }
    }
}
