// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had here: only the
// members the app and the PririLix adapters call. There is no AdMarvel ad server, so no ad fills.
package com.admarvel.android.ads;

/** An interstitial ad received from AdMarvel. */
public class AdMarvelAd {
}
