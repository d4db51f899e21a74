package com.bridatra.socialapi;

import android.text.TextUtils;
import android.text.style.URLSpan;

public class StringSpanInfo extends URLSpan {

    /**
     * Text that was replaced by this URLSpan
     */
    public final CharSequence text;

    public final String label;

    public final String tooltip;

    /**
     * @param url     url to span
     * @param newText text replacing span
     */
    public StringSpanInfo(String url, CharSequence newText){
        this(url, newText, null, null);
    }

    /**
     * @param url     url to span
     * @param newText text replacing span, a zero-width space when empty
     */
    public StringSpanInfo(String url, CharSequence newText, String label, String tooltip) {
        // The replacement text is never empty. An empty value becomes a zero-width space, so the
        // span still covers one character and stays clickable.
        super(url);

        if (TextUtils.isEmpty(newText))
            this.text = "\u200B";
        else this.text = newText;

        this.label = label;
        this.tooltip = tooltip;
    }
}
