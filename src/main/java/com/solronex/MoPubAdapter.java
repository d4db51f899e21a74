/*
 * Serves a MoPub custom banner from a ClearBid adapter view. loadBanner picks an ad unit id from
 * the server extras and asks ClearBid for a banner view. It reports the banner as loaded only when
 * the view's current bid is above zero, then removes that unit's cached placement in either case.
 * Clicks arrive through the CBListener callback and are forwarded to the stored MoPub listener.
 */
package com.solronex;

import android.content.Context;
import android.util.Log;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import solronex.com.solronex.CBAdapterBannerView;
import solronex.com.solronex.CBListener;
import solronex.com.solronex.ClearBid;

@SuppressWarnings("unused")
public class MoPubAdapter extends CustomEventBanner implements CBListener
{
    private final String CLASS_TAG = "SolroNex";
    private CustomEventBannerListener mBannerListener;

    public MoPubAdapter()
    {
    }

    public MoPubAdapter(CustomEventBannerListener bannerListener)
    {
        mBannerListener = bannerListener;
    }

    @Override
    public void loadBanner(Context context, CustomEventBannerListener bannerListener, Map<String, Object> objectMap, Map<String, String> stringMap)
    {
        Log.d(CLASS_TAG, "MOPUB CUSTOM ADAPTER WAS CALLED");
        mBannerListener = bannerListener;
        // Falls back to this fixed id when the extras have no ad_unit_id key.
        String strAdUnitId = "default_ad_unit";
        if (stringMap.containsKey("ad_unit_id"))
        {
            strAdUnitId = stringMap.get("ad_unit_id").toString();
        }
        Log.d(CLASS_TAG, "Ad Unit Received: " + strAdUnitId);
        //adapter get adapter bannerview
        CBAdapterBannerView bannerView = ClearBid.getAdapterBannerView(context, strAdUnitId, this);
        // A positive bid reports the banner as loaded and then expanded. A bid of zero or less
        // reports NO_FILL.
        if (bannerView.CurrentBid > 0)
        {
            bannerListener.onBannerLoaded(bannerView);
            bannerListener.onBannerExpanded();
        }
        else
        {
            bannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
        }
        //remove preloaded ad placement
        ClearBid.removeCacheAdPlacement(strAdUnitId);
    }

    @Override
    public void onAdClicked()
    {
        Log.d(CLASS_TAG, "onAdClicked");
        // The listener comes from the constructor or from the latest loadBanner call. Before
        // either of those, clicks are only logged.
        if (mBannerListener != null)
            mBannerListener.onBannerClicked();
    }

    @Override
    public void onInvalidate()
    {

    }
}
