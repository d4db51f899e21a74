/*
 * Holds two font spans built from the first two entries of a FontManager.FontFamily array, with a
 * helper that attaches one span to a text range.
 */
package com.bridatra.touiteur.touits;

import android.text.Spannable;
import android.text.style.CharacterStyle;

import com.bridatra.touiteur.FontManager;

public final class TypefaceSpanPair {
    /**
     * Index 0 uses fonts[0] and index 1 uses fonts[1], so fonts needs at least two entries.
     */
    public final CharacterStyle[] spans = new CharacterStyle[2];

    public TypefaceSpanPair(FontManager.FontFamily[] fonts) {
        spans[0]=new TouitNameFormatter.TypefaceSpan(fonts[0]);
        spans[1]=new TouitNameFormatter.TypefaceSpan(fonts[1]);
    }

    public static void applySpan(Spannable span, CharacterStyle cs, int start, int end) {
        span.setSpan(cs, start, end, 0);
    }
}
