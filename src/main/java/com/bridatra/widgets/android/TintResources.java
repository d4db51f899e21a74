/*
 * Resources that share the given resources' assets, display metrics and configuration. Drawable
 * lookups by id pass each non-null drawable, with its id, to the theme wrapper's applyTint before
 * returning it.
 */
package com.bridatra.widgets.android;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resources that hand out their drawables tinted by the theme wrapper they belong to.
 */
class TintResources extends Resources {
    private final ScrollThemeWrapper themeWrapper;

    @SuppressWarnings("deprecation")
    TintResources(Resources resources, ScrollThemeWrapper themeWrapper) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        this.themeWrapper = themeWrapper;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Drawable getDrawable(int id) throws NotFoundException {
        Drawable drawable = super.getDrawable(id);
        // A null drawable is returned as is, untinted.
        if (drawable != null)
            themeWrapper.applyTint(id, drawable);
        return drawable;
    }
}
