/*
 * Base broadcast receiver that keeps a URL for subclasses; url stays null until setUrl.
 */
package com.garrotor.advert.internal;

import android.content.BroadcastReceiver;

/**
 * Abstract download permission receiver.
 */
public abstract class DownloadPermissionReceiver extends BroadcastReceiver {
    protected String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
