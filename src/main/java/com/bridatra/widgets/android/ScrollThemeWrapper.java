/*
 * Resolves drawable ids to drawables tinted from the current theme. getDrawable sorts each id by
 * which static id table holds it. Some ids get a TintedDrawable paired with a ColorStateList that
 * is built lazily per instance, one is loaded again through the TintResources wrapper, and the
 * rest go to applyTint, which sets a PorterDuff color filter chosen by a second table lookup.
 * Colors come from resolveThemeColor, which reuses one TypedValue buffer, so calls on one instance
 * overwrite each other's scratch data. Built filters sit in a static LRU cache, shared by all
 * instances and keyed on color and mode.
 */
package com.bridatra.widgets.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.bridatra.touiteur.R;

/**
 * Loads drawables and tints them with colors resolved from the context's theme.
 */
public class ScrollThemeWrapper {

    private static final String LOG_TAG = ScrollThemeWrapper.class.getSimpleName();

    private final Context context;
    private final Resources resources;
    private final TypedValue typedValue;

    /**
     * applyTint uses this mode when no table sets one; SRC_IN keeps the drawable's alpha shape and
     * replaces its color with the tint.
     */
    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    /**
     * Static, so a filter built for one context is reused by every instance; the key holds only
     * color and mode, not the theme.
     */
    private static final ColorFilterCache colorFilterCache = new ColorFilterCache();

    /**
     * applyTint gives these ids a colorControlNormal filter.
     */
    private static final int[] drawableIdsNormalTint = {
            R.drawable.abc_ic_ab_back_material,
            R.drawable.abc_ic_go_search_api_material,
            R.drawable.abc_ic_search_api_material,
            R.drawable.abc_ic_commit_search_api_mtrl_alpha,
            R.drawable.abc_ic_clear_material,
            R.drawable.abc_ic_menu_share_mtrl_alpha,
            R.drawable.abc_ic_menu_copy_mtrl_am_alpha,
            R.drawable.abc_ic_menu_cut_mtrl_alpha,
            R.drawable.abc_ic_menu_selectall_mtrl_alpha,
            R.drawable.abc_ic_menu_paste_mtrl_am_alpha,
            R.drawable.abc_ic_menu_overflow_material,
            R.drawable.abc_ic_voice_search_api_material,
            R.drawable.abc_textfield_search_default_mtrl_alpha,
            R.drawable.abc_textfield_default_mtrl_alpha
    };

    /**
     * applyTint gives these ids a colorControlActivated filter.
     */
    private static final int[] drawableIdsActivatedTint = {
            R.drawable.abc_textfield_activated_mtrl_alpha,
            R.drawable.abc_textfield_search_activated_mtrl_alpha,
            R.drawable.abc_cab_background_top_mtrl_alpha
    };

    /**
     * getDrawable gives these icons a pressed/normal state list, and applyTint gives them a single
     * colorButtonTint filter. ic_launch_white_24dp appears twice; containsId stops at the first
     * match, so the duplicate does not change any result.
     */
    private static final int[] drawableIdsButtonTint = {
            com.bridatra.touiteur.R.drawable.ic_repeat_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_call_merge_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_content_copy_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_visibility_off_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_map_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_link_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_reply_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_share_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_delete_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_launch_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_place_white_18dp,
            com.bridatra.touiteur.R.drawable.ic_person_add_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_person_outline_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_favorite_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_favorite_border_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_forum_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_report_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_arrow_back_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_arrow_forward_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_launch_white_24dp,
            com.bridatra.touiteur.R.drawable.ic_close_white_24dp,
            com.bridatra.touiteur.R.drawable.btn_plus_pressed,
            com.bridatra.touiteur.R.drawable.btn_minus_pressed
    };

    private static final int[] drawableIdsSubtextTint = {
            com.bridatra.touiteur.R.drawable.ic_repeat_white_18dp,
    };

    /**
     * These backgrounds are multiplied by the theme's colorBackground instead of painted over.
     */
    private static final int[] drawableIdsMultiplyTint = {
            R.drawable.abc_popup_background_mtrl_mult,
            R.drawable.abc_cab_background_internal_bg,
            R.drawable.abc_menu_hardkey_panel_mtrl_mult
    };

    /**
     * getDrawable pairs these ids with createControlColorStateList, so they follow the normal and
     * activated control colors.
     */
    private static final int[] drawableIdsSwitchTrackTint = {
            R.drawable.abc_edit_text_material,
            R.drawable.abc_tab_indicator_material,
            R.drawable.abc_textfield_search_material,
            R.drawable.abc_spinner_mtrl_am_alpha,
            R.drawable.abc_btn_check_material,
            R.drawable.abc_btn_radio_material
    };

    /**
     * getDrawable loads these ids through the wrapping TintResources instead of tinting them here.
     */
    private static final int[] drawableIdsListDivider = {
            R.drawable.abc_cab_background_top_material
    };

    /**
     * Each state list is built on first use from the theme as it is then, and kept for the life of
     * this instance; a later theme change is not picked up.
     */
    private ColorStateList controlColorStateList;
    private ColorStateList switchThumbColorStateList;
    private ColorStateList switchTrackColorStateList;
    private ColorStateList buttonColorStateList;
    private ColorStateList subtextColorStateList;

    public ScrollThemeWrapper(Context context) {
        this.context = context;
        // resolveThemeColor and the list-divider branch of getDrawable both go through this
        // wrapper, which receives this instance.
        this.resources = new TintResources(context.getResources(), this);
        this.typedValue = new TypedValue();
    }

    /**
     * Branches run top to bottom and the first match wins, so an id in both the button and subtext
     * tables gets the button list. Returns null when the platform loader yields null. Only the
     * last branch returns the original object, tinted in place by applyTint; an id in no table
     * comes back untinted.
     */
    public final Drawable getDrawable(int resId) {
        final Drawable originalDrawable = ContextCompat.getDrawable(this.context, resId);
        Drawable tintDrawable = null;
        if (originalDrawable != null) {
            if(containsId(drawableIdsSwitchTrackTint, resId)) {
                tintDrawable = new TintedDrawable(originalDrawable, createControlColorStateList());
            } else if(resId == R.drawable.abc_switch_track_mtrl_alpha) {
                tintDrawable = new TintedDrawable(originalDrawable, createSwitchTrackColorStateList());
            } else if(resId == R.drawable.abc_switch_thumb_material) {
                // The thumb multiplies its own pixels by the state color instead of replacing
                // them.
                tintDrawable = new TintedDrawable(originalDrawable, createSwitchThumbColorStateList(), PorterDuff.Mode.MULTIPLY);
            } else if(containsId(drawableIdsButtonTint, resId)) {
                tintDrawable = new TintedDrawable(originalDrawable, createButtonColorStateList());
            } else if(containsId(drawableIdsSubtextTint, resId)) {
                tintDrawable = new TintedDrawable(originalDrawable, createSubtextColorStateList());
            } else if(containsId(drawableIdsListDivider, resId)) {
                tintDrawable = resources.getDrawable(resId);
            } else {
                tintDrawable = originalDrawable;
                applyTint(resId, originalDrawable);
            }
        }
        return tintDrawable;
    }

    /**
     * Mutates the given drawable: it sets a shared cached filter and, for the list divider only,
     * an alpha. Table order decides ties here as well, and an id that matches no table leaves the
     * drawable unchanged.
     */
    final void applyTint(int resId, Drawable drawable) {
        boolean needColorFilter = false;
        int attrColorPrimary = 0;
        // -1 means the drawable's alpha is left as it is.
        int alpha = -1;
        PorterDuff.Mode mode = null;
        if (containsId(drawableIdsNormalTint, resId)) {
            attrColorPrimary = R.attr.colorControlNormal;
            needColorFilter = true;
        } else if (containsId(drawableIdsActivatedTint, resId)) {
            attrColorPrimary = R.attr.colorControlActivated;
            needColorFilter = true;
        } else if (containsId(drawableIdsButtonTint, resId)) {
            attrColorPrimary = com.bridatra.touiteur.R.attr.colorButtonTint;
            needColorFilter = true;
        } else if (containsId(drawableIdsSubtextTint, resId)) {
            attrColorPrimary = com.bridatra.touiteur.R.attr.colorSubtextTint;
            needColorFilter = true;
        } else if (containsId(drawableIdsMultiplyTint, resId)) {
            attrColorPrimary = android.R.attr.colorBackground;
            needColorFilter = true;
            mode = PorterDuff.Mode.MULTIPLY;
        } else if (resId == R.drawable.abc_list_divider_mtrl_alpha) {
            attrColorPrimary = android.R.attr.colorForeground;
            needColorFilter = true;
            // Divider alpha: 0.16 × 255 = 40.8, rounded to 41.
            alpha = Math.round(0.16f * 255);
        }
        if (needColorFilter) {
            if (mode == null) {
                mode = DEFAULT_TINT_MODE;
            }
            // An attribute that does not resolve yields color 0 here.
            int color = resolveThemeColor(attrColorPrimary);
            PorterDuffColorFilter filter = colorFilterCache.getFilter(color, mode);
            // On a miss a new filter is built and stored, so later drawables with the same color
            // and mode share it.
            if (filter == null) {
                filter = new PorterDuffColorFilter(color, mode);
                colorFilterCache.putFilter(color, mode, filter);
            }
            drawable.setColorFilter(filter);
            if (alpha != -1) {
                drawable.setAlpha(alpha);
            }
        }
    }

    private static boolean containsId(int[] array, int toFind) {
        for(int id : array) {
            if(id == toFind) {
                return true;
            }
        }
        return false;
    }

    /**
     * ColorStateList uses the first spec that matches the view's state, so the disabled entry must
     * come first and the empty spec, which matches any state, last. Any of focused, activated,
     * pressed, checked or selected gives the activated color.
     */
    private ColorStateList createControlColorStateList() {
        if (this.controlColorStateList == null) {
            int[][] states = new int[7][];
            int[] colors = new int[7];
            int i = 0;

            final int normalColor = resolveThemeColor(R.attr.colorControlNormal);
            final int activatedColor = resolveThemeColor(R.attr.colorControlActivated);

            // Disabled state
            states[i] = new int[]{-android.R.attr.state_enabled};
            // The normal control color, with its alpha scaled by the theme's disabledAlpha.
            colors[i] = getDisabledThemeColor(R.attr.colorControlNormal);
            i++;

            states[i] = new int[]{android.R.attr.state_focused};
            colors[i] = activatedColor;
            i++;

            states[i] = new int[]{android.R.attr.state_activated};
            colors[i] = activatedColor;
            i++;

            states[i] = new int[]{android.R.attr.state_pressed};
            colors[i] = activatedColor;
            i++;

            states[i] = new int[]{android.R.attr.state_checked};
            colors[i] = activatedColor;
            i++;

            states[i] = new int[]{android.R.attr.state_selected};
            colors[i] = activatedColor;
            i++;

            // Default enabled state
            states[i] = new int[]{};
            colors[i] = normalColor;
            i++;

            this.controlColorStateList = new ColorStateList(states, colors);
        }
        return this.controlColorStateList;
    }

    /**
     * Disabled gives colorForeground at 10% alpha, checked gives colorControlActivated at 30%, and
     * any other state gives colorForeground at 30%. For example, an opaque foreground ends with
     * alpha round(255 × 0.3) = 77.
     */
    private ColorStateList createSwitchTrackColorStateList() {
        if (this.switchTrackColorStateList == null) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            int i = 0;

            // Disabled state
            states[i] = new int[]{-android.R.attr.state_enabled};
            colors[i] = modulateAlpha(android.R.attr.colorForeground, 0.1f);
            i++;

            states[i] = new int[]{android.R.attr.state_checked};
            colors[i] = modulateAlpha(R.attr.colorControlActivated, 0.3f);
            i++;

            // Default enabled state
            states[i] = new int[]{};
            colors[i] = modulateAlpha(android.R.attr.colorForeground, 0.3f);
            i++;

            this.switchTrackColorStateList = new ColorStateList(states, colors);
        }
        return this.switchTrackColorStateList;
    }

    /**
     * Pressed gives colorButtonTintPressed; every other state, disabled included, gives
     * colorButtonTint.
     */
    private ColorStateList createButtonColorStateList() {
        if (this.buttonColorStateList == null) {
            int[][] states = new int[2][];
            int[] colors = new int[2];
            int i = 0;

            // Pressed state
            states[i] = new int[]{android.R.attr.state_pressed};
            colors[i] = resolveThemeColor(com.bridatra.touiteur.R.attr.colorButtonTintPressed);
            i++;

            // Default enabled state
            states[i] = new int[]{};
            colors[i] = resolveThemeColor(com.bridatra.touiteur.R.attr.colorButtonTint);
            i++;

            this.buttonColorStateList = new ColorStateList(states, colors);
        }
        return this.buttonColorStateList;
    }

    /**
     * A single catch-all entry, so the subtext tint ignores state.
     */
    private ColorStateList createSubtextColorStateList() {
        if (this.subtextColorStateList == null) {
            int[][] states = new int[1][];
            int[] colors = new int[1];
            int i = 0;

            states[i] = new int[]{};
            colors[i] = resolveThemeColor(com.bridatra.touiteur.R.attr.colorSubtextTint);
            i++;

            this.subtextColorStateList = new ColorStateList(states, colors);
        }
        return this.subtextColorStateList;
    }

    /**
     * Disabled uses the thumb color faded by disabledAlpha; checked takes the activated control
     * color.
     */
    private ColorStateList createSwitchThumbColorStateList() {
        if (this.switchThumbColorStateList == null) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            int i = 0;

            // Disabled state
            states[i] = new int[]{-android.R.attr.state_enabled};
            colors[i] = getDisabledThemeColor(R.attr.colorSwitchThumbNormal);
            i++;

            states[i] = new int[]{android.R.attr.state_checked};
            colors[i] = resolveThemeColor(R.attr.colorControlActivated);
            i++;

            // Default enabled state
            states[i] = new int[]{};
            colors[i] = resolveThemeColor(R.attr.colorSwitchThumbNormal);
            i++;

            this.switchThumbColorStateList = new ColorStateList(states, colors);
        }
        return this.switchThumbColorStateList;
    }


    /**
     * Resolves the attribute with references followed. Integer-typed values, which include the
     * color formats, return their raw ARGB data. A string value, as a color state list file gives,
     * is loaded by its resource id. Any other type, or an attribute that does not resolve, returns
     * 0. The shared typedValue is overwritten on every call.
     */
    private int resolveThemeColor(int attrId) {
        Resources.Theme theme = this.context.getTheme();
        if (theme.resolveAttribute(attrId, this.typedValue, true)) {
            if (this.typedValue.type >= TypedValue.TYPE_FIRST_INT && this.typedValue.type <= TypedValue.TYPE_LAST_INT) {
                return this.typedValue.data;
            } else if (typedValue.type == TypedValue.TYPE_STRING) {
                return resources.getColor(typedValue.resourceId);
            }
        }
        return 0;
    }

    private int modulateAlpha(int attrId, float alphaMod) {
        int color = resolveThemeColor(attrId);
        // Scales only the alpha byte and keeps the RGB bits. For example, 0x80336699 with 0.5
        // gives alpha round(128 × 0.5) = 64 = 0x40, so the result is 0x40336699.
        return Math.round(Color.alpha(color) * alphaMod) << 24 | (color & 0xffffff);
    }

    private int getDisabledThemeColor(int attrId) {
        Resources.Theme theme = this.context.getTheme();
        theme.resolveAttribute(android.R.attr.disabledAlpha, this.typedValue, true);
        // getFloat is read as the argument before modulateAlpha calls resolveThemeColor, which
        // reuses and overwrites typedValue; read afterwards, it would hold the color instead of
        // the alpha.
        return modulateAlpha(attrId, this.typedValue.getFloat());
    }

    /**
     * An LruCache of up to 6 filters; the default sizing counts each entry as 1, and the least
     * recently used entry is evicted first.
     */
    static final class ColorFilterCache extends LruCache<Integer, PorterDuffColorFilter> {
        public ColorFilterCache() {
            super(6);
        }

        final PorterDuffColorFilter getFilter(int color, PorterDuff.Mode mode) {
            return get(hashKey(color, mode));
        }

        /**
         * Returns the filter stored before under the same key, or null.
         */
        final PorterDuffColorFilter putFilter(int color, PorterDuff.Mode mode, PorterDuffColorFilter filter) {
            return put(hashKey(color, mode), filter);
        }

        private static int hashKey(int color, PorterDuff.Mode mode) {
            // Folds color and mode into one int; the mode's hash is its identity hash, which stays
            // stable for the process. The arithmetic wraps on overflow.
            return ((31 + color) * 31) + mode.hashCode();
        }
    }
}
