/*
 * Builds a 2x2 table of span objects that pairs one foreground colour with each of two font
 * families. A helper attaches a whole row of spans to a range of text.
 */
package com.bridatra.touiteur.touits;

import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

import com.bridatra.touiteur.FontManager;

import java.lang.reflect.Array;

public final class ColorTypefaceSpans {
    public final CharacterStyle[][] spans;

    public ColorTypefaceSpans(@ColorInt int activityTextColorProfile) {
        final FontManager.FontFamily[] fonts = new FontManager.FontFamily[]{FontManager.FontFamily.robotoLight, FontManager.FontFamily.roboto};

        // Row 0 pairs the colour with the light font and row 1 with the regular font. Each row
        // gets its own ForegroundColorSpan instance of the same colour.
        spans = (CharacterStyle[][]) Array.newInstance(CharacterStyle.class, new int[]{2, 2});
        spans[0][0] = new ForegroundColorSpan(activityTextColorProfile);
        spans[0][1] = new TouitNameFormatter.TypefaceSpan(fonts[0]);
        spans[1][0] = new ForegroundColorSpan(activityTextColorProfile);
        spans[1][1] = new TouitNameFormatter.TypefaceSpan(fonts[1]);
    }

    public static void applyStyles(Spannable formattedNames, CharacterStyle[] styles, int start, int end) {
        for (int t = 0; t < styles.length; t++) {
            // Unlike the RetweetTextFormatter helper, entries are not null-checked, so every
            // element of styles goes to setSpan as is.
            formattedNames.setSpan(styles[t], start, end, 0);
        }
    }
}
