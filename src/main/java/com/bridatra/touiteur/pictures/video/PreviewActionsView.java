/*
 * Inflates a layout holding three image views (browse link, save, share) into this LinearLayout
 * and forwards taps on them to a single ActionsCallback. Every constructor runs the same inflate,
 * lookup and listener steps, so the view works whether it is built from code or from XML.
 */
package com.bridatra.touiteur.pictures.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridatra.touiteur.R;

public class PreviewActionsView extends LinearLayout implements View.OnClickListener {

    private ImageView saveView;
    private ImageView shareView;
    private ImageView browseLinkView;

    private PreviewActionsView.ActionsCallback callback;

    public void setCallback(PreviewActionsView.ActionsCallback callback) {
        this.callback = callback;
    }

    public PreviewActionsView.ActionsCallback getCallback() {
        return this.callback;
    }

    /**
     * Passes null attributes, so no XML styling applies to a view built this way.
     */
    public PreviewActionsView(Context context) {
        super(context, null);
        inflate(getContext(), R.layout.preview_actions_view, this);
        browseLinkView = (ImageView) findViewById(R.id.iv_browse_link);
        saveView = (ImageView) findViewById(R.id.iv_save_gallery);
        shareView = (ImageView) findViewById(R.id.iv_share_preview);
        // Must follow the three findViewById calls, because it uses those fields; if the layout
        // lacks one of the ids, the field is null and this call fails.
        bindClickListeners();
    }

    public PreviewActionsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        inflate(getContext(), R.layout.preview_actions_view, this);
        browseLinkView = (ImageView) findViewById(R.id.iv_browse_link);
        saveView = (ImageView) findViewById(R.id.iv_save_gallery);
        shareView = (ImageView) findViewById(R.id.iv_share_preview);
        bindClickListeners();
    }

    public PreviewActionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.preview_actions_view, this);
        browseLinkView = (ImageView) findViewById(R.id.iv_browse_link);
        saveView = (ImageView) findViewById(R.id.iv_save_gallery);
        shareView = (ImageView) findViewById(R.id.iv_share_preview);
        bindClickListeners();
    }

    private void bindClickListeners() {
        browseLinkView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        shareView.setOnClickListener(this);
    }

    /**
     * One listener serves all three image views; the clicked view is told apart by reference.
     */
    @Override
    public void onClick(View v) {
        // With no callback, taps are ignored, so clearing it in VideoPageContent.onDestroyView
        // makes the buttons inert.
        if (getCallback() == null) return;
        if (v == browseLinkView) {
            getCallback().onBrowseLink();
        } else if (v == saveView) {
            getCallback().onSaveToGallery();
        } else if (v == shareView) {
            getCallback().onShare();
        }
    }

    /**
     * Called from onClick, on the thread that delivers the click, with no arguments; share and
     * browse implementations read the URL themselves.
     */
    public interface ActionsCallback {
        void onBrowseLink();
        void onSaveToGallery();
        void onShare();
    }
}
