// Stand-in for the floating action button library (not served by the registry): a round ImageButton
// that slides out of view when hidden and back when shown.
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;

/**
 * Draws nothing of its own: the look comes from ImageButton and the layout attributes, unlike the
 * library's button, which paints its own coloured circle and shadow.
 */
public class FloatingActionButton extends ImageButton {
    private static final int DURATION = 200;
    private final Interpolator showInterpolator = new DecelerateInterpolator();
    private final Interpolator hideInterpolator = new AccelerateInterpolator();
    private boolean hidden;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        hide(hidden);
    }

    /** @return whether the state changed */
    public boolean hide(boolean hide) {
        if (hidden == hide) return false;
        hidden = hide;
        float offset = hide ? getHeight() + getBottomOffset() : 0f;
        animate().setInterpolator(hide ? hideInterpolator : showInterpolator).setDuration(DURATION).translationY(offset);
        return true;
    }

    private int getBottomOffset() {
        if (getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams)
            return ((android.view.ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        return 0;
    }

    public int getShowHideDuration() {
        return DURATION;
    }

    public Interpolator getShowInterpolator() {
        return showInterpolator;
    }

    public Interpolator getHideInterpolator() {
        return hideInterpolator;
    }
}
