/*
 * Builds a full-size RelativeLayout overlay that holds one fixed-size close image, placed by a
 * position keyword and wired to the caller's click listener. The public constructor stores the
 * keyword, the listener and the indicator flag, then runs init. init creates the image, sizes it
 * to 50 by 50 dp converted to pixels, and adds layout rules from applyPositionRules.
 * updateCloseImage switches the image between the close icon and a transparent drawable whenever
 * the indicator flag changes, so the tap area stays in place either way. calculateSelftPosition
 * repeats the same keyword mapping as plain arithmetic, for callers that need coordinates rather
 * than layout rules.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.advert.R;

/**
 * Close control for MRAID ads.
 */
public class CloseControl extends RelativeLayout {

    /**
     * Placement keyword such as "top-right". It must be non-null by the time init or
     * calculateSelftPosition runs, because switching on a null string or calling equals on it
     * throws NullPointerException.
     */
    private String position;
    private ImageView closeImage;

    /**
     * When false, the image shows a transparent drawable, but the view keeps its size and its
     * click listener.
     */
    private boolean defaultIndicatorShown;

    /**
     * Size in dp. init converts it to pixels for layout, while calculateSelftPosition subtracts it
     * without conversion.
     */
    private static final int controlWidthDp = 50;
    private static final int controlHeightDp = 50;

    private OnClickListener clickListener;

    /**
     * The three framework-style constructors are private and never call init, so an instance made
     * through them would have no close image and a null position.
     */
    private CloseControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private CloseControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CloseControl(Context context) {
        super(context);
    }

    /**
     * Only public entry point. init runs here, so the child image and its click handling exist as
     * soon as construction returns.
     */
    public CloseControl(Context context, String position, OnClickListener clickListener, boolean showDefaultIndicator) {
        super(context);
        this.position = position;
        this.clickListener = clickListener;
        defaultIndicatorShown = showDefaultIndicator;
        init();
    }

    public int getControlWidthDP() {
        return controlWidthDp;
    }

    public int getControlHeightDP() {
        return controlHeightDp;
    }

    public boolean isShowDefaultIndicator() {
        return defaultIndicatorShown;
    }

    /**
     * Takes effect at once, because updateCloseImage replaces the drawable on the existing image.
     */
    public void setShowDefaultIndicator(boolean showDefaultIndicator) {
        defaultIndicatorShown = showDefaultIndicator;
        updateCloseImage();
    }

    public void init() {
        Context context = getContext();

        // The container fills its parent, so the parent-alignment rules on the image refer to the
        // whole ad area.
        LayoutParams containerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(containerLp);

        closeImage = new ImageView(context);
        updateCloseImage();
        // Utils.pixFromDip converts the 50 dp constants to device pixels for the layout params.
        int controlWidthPx = Utils.pixFromDip(context, controlWidthDp);
        int controlHeightPx = Utils.pixFromDip(context, controlHeightDp);
        RelativeLayout.LayoutParams closeImageLp = new RelativeLayout.LayoutParams(controlWidthPx, controlHeightPx);

        // The rules must be on the params before the params are set on the image. An unknown
        // keyword adds no rule, and RelativeLayout then places the image at the top-left.
        applyPositionRules(closeImageLp);

        closeImage.setLayoutParams(closeImageLp);
        addView(closeImage);
        // Moves the image to the end of the child order, so it draws above any other child of this
        // layout.
        closeImage.bringToFront();

        // The listener is attached to the image, not the container, so only taps inside the image
        // area trigger it.
        closeImage.setOnClickListener(clickListener);
    }

    private void updateCloseImage() {
        // Guards the call from setShowDefaultIndicator before init has created the image.
        if (closeImage != null) {
            Drawable closeImageDrawable;
            if (defaultIndicatorShown) {
                closeImageDrawable=ContextCompat.getDrawable(getContext(),R.drawable.icon_close_mraid);
            } else {
                closeImageDrawable=ContextCompat.getDrawable(getContext(), android.R.color.transparent);
            }

            closeImage.setImageDrawable(closeImageDrawable);
            // Requests a new layout pass so the changed drawable is shown.
            requestLayout();
        }
    }

    private void applyPositionRules(RelativeLayout.LayoutParams closeImageLp) {
        // Each keyword sets one vertical and one horizontal rule. For example, "bottom-center"
        // pins the image to the parent's bottom edge and centres it horizontally.
        switch (position) {
            case "top-left":
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case "top-right":
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case "bottom-left":
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case "bottom-right":
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case "center":
                closeImageLp.addRule(RelativeLayout.CENTER_VERTICAL);
                closeImageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;

            case "top-center":
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeImageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;

            case "bottom-center":
                closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeImageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;

            default:
                break;
        }
    }

    /**
     * Calculates self position on the parent container.
     *
     * @param bannerWidth  container width.
     * @param bannerHeight container height.
     * @return Point, representing position.
     */
    public Point calculateSelftPosition(int bannerWidth, int bannerHeight) {
        // Each keyword gives the top-left corner of a 50 by 50 box. For a 320 by 480 banner,
        // "top-right" gives (270, 0), "center" gives (135, 215) and "bottom-center" gives (135,
        // 430). Any unknown keyword falls back to (0, 0), matching the layout default in
        // applyPositionRules.
        return position.equals("top-right") ? new Point(bannerWidth - controlWidthDp, 0) :
                position.equals("top-left") ? new Point(0, 0) :
                        position.equals("center") ? new Point(bannerWidth / 2 - controlWidthDp / 2, bannerHeight / 2 - controlHeightDp / 2) :
                                position.equals("bottom-left") ? new Point(0,  bannerHeight - controlHeightDp) :
                                        position.equals("bottom-right") ?
                                                new Point(bannerWidth - controlWidthDp, bannerHeight - controlHeightDp) :
                                                position.equals("top-center") ? new Point(bannerWidth / 2 - controlWidthDp / 2, 0) :
                                                        position.equals("bottom-center") ?
                                                                new Point(bannerWidth / 2 - controlWidthDp / 2, bannerHeight - controlHeightDp) :
                                                                new Point(0, 0);
    }
}
