/*
 * Holds what one custom event needs: the class to instantiate, its serialized data string, tracker
 * URL lists, ad size, a load timeout and an optional renderer config. The constructor fills these
 * fields; loaded, passbackUrl, loadTime and expiryTime are not set by it and keep their defaults.
 */
package com.valvonex.sdk.customevent;

import com.valvonex.sdk.ad.AdSource;
import com.valvonex.sdk.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class CustomEventConfig {
    public String className = null;
    public String data = null;
    public List<String> impressionTrackers = new ArrayList<>();
    public List<String> clickTrackers = new ArrayList<>();
    public List<String> viewTrackers = new ArrayList<>();
    public double width, height;
    private boolean loaded = false;
    public String passbackUrl = null;
    public long loadTime = 0;
    private long expiryTime = 0;
    public long timeoutMillis = 6000;
    public AdSource rendererConfig = null; // can be null

    public CustomEventConfig(String className, String data, List<String> impressionTrackers,
                             List<String> clickTrackers, List<String> viewTrackers, AdSource rendererConfig,
                             long timeoutMillis, double width, double height) {
        this.className = className;
        this.data = data;

        // addAll copies the elements into this object's own lists, so later changes to the
        // caller's lists do not reach this config; a null list throws NullPointerException.
        this.impressionTrackers.addAll(impressionTrackers);
        this.clickTrackers.addAll(clickTrackers);
        this.viewTrackers.addAll(viewTrackers);

        this.rendererConfig = rendererConfig;
        this.timeoutMillis = timeoutMillis;
        this.width = width;
        this.height = height;
    }

    /**
     * Compares the flag, both times, the timeout, class name, data, the three tracker lists and
     * the passback URL; width, height and rendererConfig are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomEventConfig that = (CustomEventConfig) o;

        if (loaded != that.loaded) return false;
        if (loadTime != that.loadTime) return false;
        if (expiryTime != that.expiryTime) return false;
        if (timeoutMillis != that.timeoutMillis) return false;
        if (!ViewUtils.areEqual(className, that.className)) return false;
        if (!ViewUtils.areEqual(data, that.data)) return false;
        if (!ViewUtils.areEqual(impressionTrackers, that.impressionTrackers)) return false;
        if (!ViewUtils.areEqual(clickTrackers, that.clickTrackers)) return false;
        if (!ViewUtils.areEqual(viewTrackers, that.viewTrackers)) return false;
        return ViewUtils.areEqual(passbackUrl, that.passbackUrl);
    }

    /**
     * Uses only className and data, which equals also compares. Example: with both null, 217 + 0
     * gives 217, then 31 * 217 + 0 gives 6727.
     */
    @Override
    public int hashCode() {
        int result = 217 + (className != null ? className.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}
