// Stand-in for the AppLovin MAX SDK (com.applovin), which cannot be had here: only the members the
// app and the Valvonex custom events call. MAX's own ads never fill; the one mediated network that
// the setting applovin.standin.network names (in place of MAX's server) loads through its adapter.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private final Map<String, Object> localExtras = new HashMap<>();
    private MaxAdViewAdListener listener;

    private int gravity = 0;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    /**
     * The format is not kept: loadFrom always asks the adapter for a banner, whereas MAX loads an
     * ad of the format given here, such as an MREC.
     */
    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    /** Where the ad sits inside the view. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * The setting applovin.standin.network ("adapter class,app_id,placement id") names the network
     * of the waterfall; without it every load ends in no fill. The adapter loads off the main thread,
     * as it may wait for its own SDK.
     */
    public void loadAd() {
        final String network = System.getProperty("applovin.standin.network");
        if (network == null) {
            onLoaded(null, MaxAdapterError.NO_FILL);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] parts = network.split(",");
                try {
                    MaxAdViewAdapter adapter = (MaxAdViewAdapter) Class.forName(parts[0]).getConstructor(AppLovinSdk.class)
                            .newInstance(AppLovinSdk.getInstance(getContext()));
                    loadFrom(adapter, parts[1], parts[2]);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    onLoaded(null, MaxAdapterError.INVALID_CONFIGURATION);
                }
            }
        }).start();
    }

    private void loadFrom(final MaxAdViewAdapter adapter, String appId, final String placementId) {
        final Bundle serverParameters = new Bundle();
        serverParameters.putString("app_id", appId);
        adapter.initialize(new MaxAdapterInitializationParameters() {
            @Override
            public Bundle getServerParameters() {
                return serverParameters;
            }
        }, (Activity) getContext(), new MaxAdapter.OnCompletionListener() {
            @Override
            public void onCompletion(MaxAdapter.InitializationStatus status, String message) {
            }
        });
        adapter.loadAdViewAd(new MaxAdapterResponseParameters() {
            @Override
            public Bundle getServerParameters() {
                return serverParameters;
            }

            @Override
            public String getThirdPartyAdPlacementId() {
                return placementId;
            }

            @Override
            public Map<String, Object> getLocalExtraParameters() {
                return localExtras;
            }
        }, MaxAdFormat.BANNER, (Activity) getContext(), new MaxAdViewAdapterListener() {
            @Override
            public void onAdViewAdLoaded(View adView) {
                onLoaded(adView, null);
            }

            @Override
            public void onAdViewAdLoadFailed(MaxAdapterError error) {
                onLoaded(null, error);
            }

            @Override
            public void onAdViewAdDisplayed() {
            }

            @Override
            public void onAdViewAdClicked() {
            }

            @Override
            public void onAdViewAdExpanded() {
            }

            @Override
            public void onAdViewAdCollapsed() {
            }
        });
    }

    /** On the main thread: the network's view goes in this view and the listener is told. */
    private void onLoaded(final View adView, final MaxError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    removeAllViews();
                    addView(adView);
                }
                if (listener == null) {
                    return;
                }
                if (adView != null) {
                    listener.onAdLoaded(new MaxAd() {
                    });
                } else {
                    listener.onAdLoadFailed(adUnitId, error);
                }
            }
        });
    }

    /**
     * The body is empty because this stub never refreshes; in MAX the call stops the banner's
     * automatic refresh.
     */
    public void stopAutoRefresh() {
    }

    public void destroy() {
        // This only drops the listener, so a later load still runs and adds its view but tells no
        // one; MAX's destroy releases the ad view itself.
        listener = null;
    }
}
