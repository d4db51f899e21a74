/*
 * Hands out drawables tinted with colors taken from the current theme, picking the treatment by
 * which fixed id list the resource belongs to. The static entry checks isTintable first, so only
 * known ids build an instance. The instance method either wraps the drawable with a state-aware
 * color list, loads it through wrapped Resources, or sets one color filter through applyTint.
 * Color lists are built lazily and kept per instance, while color filters sit in a small LRU cache
 * shared by all instances and keyed by color and blend mode. All color lookups pass through
 * resolveColor, which writes into one reused TypedValue.
 */
package com.bridatra.widgets.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.collection.LruCache;
import android.util.TypedValue;

import com.elnotec.R;

/**
 * Small utility class to tint select drawable resources with colors resolved from the
 * current theme.
 *
 * <p>Simply call {@link #getDrawable(int)} instead of {@link Context#getDrawable(int)}.</p>
 */
public class TintManager {
    private static final String TAG = TintManager.class.getSimpleName();

    /**
     * Shared by all instances and holding six filters; when a seventh is added, the least recently
     * used one is evicted.
     */
    private static final ColorFilterCache filterCache = new ColorFilterCache(6);

    private final Context context;
    private final Resources resources;
    /**
     * Reused by resolveColor and getDisabledColor, so each theme lookup overwrites what the
     * previous one left here.
     */
    private final TypedValue typedValue;

    /**
     * Ids outside every list skip building a TintManager and come straight from ContextCompat.
     */
    public static Drawable getDrawable(Context context, int drawableId) {
        if (isTintable(drawableId)) {
            return new TintManager(context).getDrawable(drawableId);
        }
        return ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * Create a new instance for a {@link Context}
     *
     * @param context Context to use to resolve drawables.
     */
    public TintManager(Context context) {
        this.context = context;
        // These wrapped resources are used for the resourceTintIds branch and for colors that
        // resolveColor gets as resource references.
        this.resources = new TintResources(context.getResources(), this);
        this.typedValue = new TypedValue();
    }

    /**
     * Get a drawable by resource id, tinted according to the theme when the id is one
     * of the known tintable resources.
     */
    public Drawable getDrawable(int resId) {
        // Branches are tested in order, so an id in more than one list gets the first match. A
        // null drawable is returned as is, and an id that falls through to applyTint and matches
        // none of its lists is returned unchanged.
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (null != drawable) {
            if (contains(textFieldIds, resId)) {
                drawable = new TintDrawableWrapper(drawable, getNormalTintList());
            } else if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
                drawable = new TintDrawableWrapper(drawable, getSwitchTrackTintList());
            } else if (resId == R.drawable.abc_switch_thumb_material) {
                drawable = new TintDrawableWrapper(drawable, getSwitchThumbTintList(), PorterDuff.Mode.MULTIPLY);
            } else if (contains(colorButtonTintIds, resId)) {
                drawable = new TintDrawableWrapper(drawable, getButtonTintList());
            } else if (contains(colorSubtextTintIds, resId)) {
                drawable = new TintDrawableWrapper(drawable, getSubtextTintList());
            } else if (contains(resourceTintIds, resId)) {
                drawable = resources.getDrawable(resId);
            } else {
                applyTint(resId, drawable);
            }
        }
        return drawable;
    }

    /**
     * Chooses one theme color attribute and optional blend mode and alpha for the id, then sets a
     * single color filter that ignores view state. For the list divider the alpha is
     * Math.round(0.16f * 255) = Math.round(40.8) = 41.
     */
    void applyTint(int resourceId, Drawable drawable) {
        int attrColor = 0, alpha = -1;
        PorterDuff.Mode mode = null;
        boolean colorAttr = false;

        if (contains(colorControlNormalIds, resourceId)) {
            attrColor = R.attr.colorControlNormal;
            colorAttr = true;
        } else if (contains(colorControlActivatedIds, resourceId)) {
            attrColor = R.attr.colorControlActivated;
            colorAttr = true;
        } else if (contains(colorButtonTintIds, resourceId)) {
            attrColor = com.bridatra.touiteur.R.attr.colorButtonTint;
            colorAttr = true;
        } else if (contains(colorSubtextTintIds, resourceId)) {
            attrColor = com.bridatra.touiteur.R.attr.colorSubtextTint;
            colorAttr = true;
        } else if (contains(multiplyIds, resourceId)) {
            attrColor = android.R.attr.colorBackground;
            colorAttr = true;
            mode = PorterDuff.Mode.MULTIPLY;
        } else if (resourceId == R.drawable.abc_list_divider_mtrl_alpha) {
            attrColor = android.R.attr.colorForeground;
            colorAttr = true;
            alpha = Math.round(0.16f * 255);
        }

        // When no list matched, the drawable is left untouched.
        if (colorAttr) {
            if (mode == null) {
                mode = defaultTintMode;
            }

            final int col = resolveColor(attrColor);
            // Reuses a filter already made for this color and mode; on a miss the new filter is
            // stored so the next drawable with the same pair shares it.
            PorterDuffColorFilter filter = filterCache.getFilter(col, mode);
            if (filter == null) {
                filter = new PorterDuffColorFilter(col, mode);
                filterCache.putFilter(col, mode, filter);
            }
            drawable.setColorFilter(filter);

            // Only the divider branch sets alpha; -1 means keep the drawable's own alpha.
            if (alpha != -1) {
                drawable.setAlpha(alpha);
            }
        }
    }

    /*
     * The following are the ResId's which require tinting.
     * They are shared across methods in the class
     */

    static final PorterDuff.Mode defaultTintMode = PorterDuff.Mode.SRC_IN;

    /**
     * In applyTint these ids get a fixed filter in the theme's colorControlNormal.
     */
    private static final int[] colorControlNormalIds = new int[]{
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
     * In applyTint these get colorControlActivated, the color of focused or active controls.
     */
    private static final int[] colorControlActivatedIds = new int[]{
            R.drawable.abc_textfield_activated_mtrl_alpha,
            R.drawable.abc_textfield_search_activated_mtrl_alpha,
            R.drawable.abc_cab_background_top_mtrl_alpha
    };

    /**
     * In getDrawable these icons are wrapped with the pressed and normal button colors; applyTint
     * also maps them to colorButtonTint.
     */
    private static final int[] colorButtonTintIds = new int[]{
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

    private static final int[] colorSubtextTintIds = new int[]{
            com.bridatra.touiteur.R.drawable.ic_repeat_white_18dp
    };

    /**
     * Tinted with the theme background color using MULTIPLY instead of SRC_IN.
     */
    private static final int[] multiplyIds = new int[]{
            R.drawable.abc_popup_background_mtrl_mult,
            R.drawable.abc_cab_background_internal_bg,
            R.drawable.abc_menu_hardkey_panel_mtrl_mult
    };

    /**
     * These get the normal tint list, which switches to the activated color in several states.
     */
    private static final int[] textFieldIds = new int[]{
            R.drawable.abc_edit_text_material,
            R.drawable.abc_tab_indicator_material,
            R.drawable.abc_textfield_search_material,
            R.drawable.abc_spinner_mtrl_am_alpha,
            R.drawable.abc_btn_check_material,
            R.drawable.abc_btn_radio_material
    };

    /**
     * Fetched through the wrapping Resources instead of the context.
     */
    private static final int[] resourceTintIds = new int[]{
            R.drawable.abc_cab_background_top_material
    };

    /**
     * Linear scan; an empty array always gives false.
     */
    private static boolean contains(int[] array, int value) {
        for (int id : array) {
            if (id == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must name every id that getDrawable or applyTint treats; an id added to a branch but left
     * out here would bypass tinting when loaded through the static method.
     */
    private static boolean isTintable(int resId) {
        return contains(multiplyIds, resId)
                || contains(colorControlNormalIds, resId)
                || contains(colorControlActivatedIds, resId)
                || contains(colorButtonTintIds, resId)
                || contains(colorSubtextTintIds, resId)
                || contains(textFieldIds, resId)
                || contains(resourceTintIds, resId)
                || resId == R.drawable.abc_switch_track_mtrl_alpha
                || resId == R.drawable.abc_switch_thumb_material
                || resId == R.drawable.abc_list_divider_mtrl_alpha;
    }

    /*
       Helper methods for creating new ColorStateList's
        */

    private ColorStateList normalTintList;

    /**
     * ColorStateList picks the first matching state set, so disabled is listed first and the empty
     * set last as the fallback; a disabled yet focused field gets the disabled color. Built once
     * per instance, so later theme changes don't reach it.
     */
    private ColorStateList getNormalTintList() {
        if (normalTintList == null) {
            final int color = resolveColor(R.attr.colorControlNormal);
            final int colorActivated = resolveColor(R.attr.colorControlActivated);
            normalTintList = new ColorStateList(
                    new int[][]{
                            {-android.R.attr.state_enabled},
                            {android.R.attr.state_focused},
                            {android.R.attr.state_activated},
                            {android.R.attr.state_pressed},
                            {android.R.attr.state_checked},
                            {android.R.attr.state_selected},
                            {}
                    },
                    new int[]{
                            getDisabledColor(R.attr.colorControlNormal),
                            colorActivated,
                            colorActivated,
                            colorActivated,
                            colorActivated,
                            colorActivated,
                            color
                    }
            );
        }
        return normalTintList;
    }

    private ColorStateList switchTrackTintList;

    /**
     * Alpha fractions scale the theme color's own alpha; an opaque foreground at 0.3 gives
     * Math.round(76.5) = 77.
     */
    private ColorStateList getSwitchTrackTintList() {
        if (switchTrackTintList == null) {
            switchTrackTintList = new ColorStateList(
                    new int[][]{
                            {-android.R.attr.state_enabled},
                            {android.R.attr.state_checked},
                            {}
                    },
                    new int[]{
                            withAlpha(android.R.attr.colorForeground, 0.1f),
                            withAlpha(R.attr.colorControlActivated, 0.3f),
                            withAlpha(android.R.attr.colorForeground, 0.3f)
                    });
        }
        return switchTrackTintList;
    }

    private ColorStateList buttonTintList;

    /**
     * Pressed takes the pressed button color; every other state falls to the second entry.
     */
    private ColorStateList getButtonTintList() {
        if (buttonTintList == null) {
            buttonTintList = new ColorStateList(
                    new int[][]{
                            {android.R.attr.state_pressed},
                            {}
                    },
                    new int[]{
                            resolveColor(com.bridatra.touiteur.R.attr.colorButtonTintPressed),
                            resolveColor(com.bridatra.touiteur.R.attr.colorButtonTint)
                    });
        }
        return buttonTintList;
    }

    private ColorStateList subtextTintList;

    /**
     * One empty state set, so the same subtext color is shown in every state.
     */
    private ColorStateList getSubtextTintList() {
        if (subtextTintList == null) {
            subtextTintList = new ColorStateList(
                    new int[][]{
                            {}
                    },
                    new int[]{
                            resolveColor(com.bridatra.touiteur.R.attr.colorSubtextTint)
                    });
        }
        return subtextTintList;
    }

    private ColorStateList switchThumbTintList;

    /**
     * Disabled thumbs use the normal thumb color faded by the theme's disabledAlpha; checked
     * thumbs take the activated color.
     */
    private ColorStateList getSwitchThumbTintList() {
        if (switchThumbTintList == null) {
            switchThumbTintList = new ColorStateList(
                    new int[][]{
                            {-android.R.attr.state_enabled},
                            {android.R.attr.state_checked},
                            {}
                    },
                    new int[]{
                            getDisabledColor(R.attr.colorSwitchThumbNormal),
                            resolveColor(R.attr.colorControlActivated),
                            resolveColor(R.attr.colorSwitchThumbNormal)
                    });
        }
        return switchThumbTintList;
    }

    /*
       Helper methods to get/convert colors
        */

    int resolveColor(int attr) {
        // References are resolved; plain color or integer values are returned directly, while a
        // string value, such as a color file, is loaded through its resource id. An attribute that
        // fails to resolve, or has another type, gives 0, fully transparent.
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            if (typedValue.type >= TypedValue.TYPE_FIRST_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_INT) {
                return typedValue.data;
            } else if (typedValue.type == TypedValue.TYPE_STRING) {
                return resources.getColor(typedValue.resourceId);
            }
        }
        return 0;
    }

    /**
     * Keeps the RGB bits and scales the existing alpha: 0xFF112233 at 0.3 gives round(255 * 0.3) =
     * 77 = 0x4D, so 0x4D112233.
     */
    int withAlpha(int attr, float alpha) {
        int color = resolveColor(attr);
        int originalAlpha = Color.alpha(color);
        return (color & 0x00FFFFFF) | (Math.round(originalAlpha * alpha) << 24);
    }

    /**
     * The float is read before withAlpha runs, since resolveColor reuses the same TypedValue. A
     * disabledAlpha of 0.5 on 0xFF000000 gives round(127.5) = 128, so 0x80000000.
     */
    int getDisabledColor(int attr) {
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
        float alpha = typedValue.getFloat();
        return withAlpha(attr, alpha);
    }

    private static class ColorFilterCache extends LruCache<Integer, PorterDuffColorFilter> {
        public ColorFilterCache(int maxSize) {
            super(maxSize);
        }

        PorterDuffColorFilter getFilter(int color, PorterDuff.Mode mode) {
            return get(hashKey(color, mode));
        }

        PorterDuffColorFilter putFilter(int color, PorterDuff.Mode mode, PorterDuffColorFilter filter) {
            return put(hashKey(color, mode), filter);
        }

        /**
         * Mixes color and mode into one int key; the arithmetic may overflow and wrap, which still
         * yields a usable key.
         */
        private static int hashKey(int color, PorterDuff.Mode mode) {
            return ((color + 31) * 31) + mode.hashCode();
        }
    }
}
