/*
 * Supplies Roboto typefaces from app assets, falling back to system font families, and caches one
 * per family. When the user enables the system-font preference it returns null and applyTo leaves
 * views untouched.
 */
package com.bridatra.touiteur;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import com.bridatra.touiteur.log.PlumeLog;

public class FontManager {

    /**
     * Keyed by FontFamily ordinal; sized for the five families.
     */
    private final SparseArray<Typeface> cache = new SparseArray<>(5);

    public enum FontFamily {
        roboto,
        robotoLight,
        robotoSlab,
        robotoBold,
        robotoMedium
    }

    public final Typeface getTypeface(FontFamily fontFamily) {
        // With system fonts enabled the cached face for this family is dropped and null returned,
        // so turning the preference off later reloads it.
        if (!UserPreferences.getInstance().isEnabled(UserPreferences.UseSystemFont)) {
            Typeface typeface = cache.get(fontFamily.ordinal(), null);
            // A failed creation caches null, which reads back as a miss, so creation is retried on
            // every call.
            if (typeface == null) {
                typeface = createTypeface(fontFamily);
                cache.append(fontFamily.ordinal(), typeface);
            }
            return typeface;
        } else {
            cache.remove(fontFamily.ordinal());
            return null;
        }
    }

    /**
     * Tries the asset font for the family first; if loading throws, it logs and falls back to the
     * named system family, and returns null if that fails too.
     */
    private static Typeface createTypeface(FontFamily fontFamily) {
        String path = null;
        switch (fontFamily) {
            case roboto:
                path = "fonts/Roboto-Regular.ttf";
                break;
            case robotoLight:
                path = "fonts/Roboto-Light.ttf";
                break;
            case robotoBold:
                path = "fonts/Roboto-Bold.ttf";
                break;
            case robotoSlab:
                path = "fonts/RobotoSlab-Regular.ttf";
                break;
            case robotoMedium:
                path = "fonts/Roboto-Medium.ttf";
                break;
        }
        if (path != null) {
            try {
                return Typeface.createFromAsset(Touiteur.appContext.getAssets(), path);
            } catch (Exception e) {
                PlumeLog.logError(FontManager.class, "Error creating font " + path, e);
            }
        }
        String bundledFontFamilyName = getSystemFamilyName(fontFamily);
        if (bundledFontFamilyName != null) {
            try {
                return Typeface.create(bundledFontFamilyName, Typeface.NORMAL);
            } catch (Exception e) {
                PlumeLog.logError(FontManager.class, "Error creating font " + bundledFontFamilyName, e);
            }
        }
        return null;
    }

    /**
     * A null typeface or view leaves the view's current typeface as is.
     */
    public final void applyTo(FontFamily family, TextView textView) {
        Typeface typeface = getTypeface(family);
        if (typeface != null && textView != null) {
            textView.setTypeface(typeface);
        }
    }

    public static String getSystemFamilyName(FontFamily fontFamily) {
        switch (fontFamily) {
            case roboto:
                return "sans-serif";
            case robotoLight:
                return "sans-serif-light";
            case robotoBold:
                return "sans-serif-bold";
            // robotoSlab falls back to plain sans-serif, losing the slab style.
            case robotoSlab:
                return "sans-serif";
            case robotoMedium:
                return "sans-serif-medium";
        }
        return null;
    }

}
