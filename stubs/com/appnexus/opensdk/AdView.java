// Stand-in for the AppNexus SDK (com.appnexus.opensdk), which cannot be had here: only the members
// the Verve AppNexus mediation adapter calls.
package com.appnexus.opensdk;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class AdView extends FrameLayout {

    private final List<String[]> customKeywords = new ArrayList<>();

    public AdView(Context context) {
        super(context);
    }

    /**
     * Stored only; AppNexus sends them with each ad request.
     */
    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new String[] { key, value });
    }

    public void clearCustomKeywords() {
        customKeywords.clear();
    }
}
