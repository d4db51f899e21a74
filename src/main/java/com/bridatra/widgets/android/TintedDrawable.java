/*
 * Wraps a drawable and applies a color filter from a color state list for its current state, in
 * the constructor and on every state change, skipping the call when the color is unchanged.
 */
package com.bridatra.widgets.android;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * A drawable colored, for each of its states, with the matching color of a state list.
 */
class TintedDrawable extends DrawableWrapper {
    private final ColorStateList tint;
    private final PorterDuff.Mode mode;
    private int currentColor;
    private boolean tinted;

    TintedDrawable(Drawable drawable, ColorStateList tint) {
        this(drawable, tint, PorterDuff.Mode.SRC_IN);
    }

    TintedDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode mode) {
        super(drawable);
        this.tint = tint;
        this.mode = mode;
        updateTint(getState());
    }

    @Override
    public boolean isStateful() {
        // Always reported stateful, so this drawable receives state changes even if the wrapped
        // one would not.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = updateTint(state);
        return super.onStateChange(state) || changed;
    }

    private boolean updateTint(int[] state) {
        if (tint == null)
            return false;
        int color = tint.getColorForState(state, tint.getDefaultColor());
        // The tinted flag makes the first call apply even when the color equals currentColor's
        // initial 0, as fully transparent would.
        if (tinted && color == currentColor)
            return false;
        setColorFilter(color, mode);
        currentColor = color;
        tinted = true;
        return true;
    }
}
