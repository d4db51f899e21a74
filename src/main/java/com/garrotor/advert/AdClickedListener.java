package com.garrotor.advert;

import android.net.Uri;

/**
 * Lets the host handle a click on an ad.
 */
public interface AdClickedListener {
    /**
     * @return true if the host opened the url itself, false to let the SDK open it
     */
    boolean onAdClicked(Ad ad, Uri uri);
}
