/*
 * Runs the OM ad session for video creatives played inside a WebView, where the creative's
 * JavaScript owns the creative type, the impression and the media events. Only onAdViewReady does
 * work: it builds and starts the session for the WebView under sessionLock, with a 500 ms limit.
 * onAdLoaded and onAdShown are empty, since native code reports no events for this session.
 */
package com.valvonex.sdk.om;

import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.AdSessionConfiguration;
import com.iab.omid.library.vrtcal.adsession.AdSessionContext;
import com.iab.omid.library.vrtcal.adsession.CreativeType;
import com.iab.omid.library.vrtcal.adsession.ImpressionType;
import com.iab.omid.library.vrtcal.adsession.Owner;
import com.iab.omid.library.vrtcal.adsession.Partner;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ViewUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Manages Open Measurement SDK ad sessions for webview video ads */
public final class WebViewVideoOmFacade extends AbstractOmFacade {
    private static final String TAG = "WebViewVideoOmFacade";

    protected WebViewVideoOmFacade(String partnerName, String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }

    @Override
    public final void onAdViewReady(final View adView) {
        Logger2.debug(TAG, "onAdViewReady() called");

        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot process onAdViewReady() because OM SDK is not active");

            return;
        }

        // Rejected as in DisplayOmFacade, because createHtmlAdSessionContext takes a WebView.
        if (!(adView instanceof WebView)) {
            Logger2.warn(TAG, "Cannot process onAdViewReady() because adView is not a WebView");

            return;
        }

        ViewUtils.runWithTimeout(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Partner partner = Partner.createPartner(partnerName, "2.1.2");

                    // Every type and owner is DEFINED_BY_JAVASCRIPT or JAVASCRIPT, so the OM
                    // script injected into the creative reports the impression and video events,
                    // not this class.
                    AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(
                            CreativeType.DEFINED_BY_JAVASCRIPT,
                            ImpressionType.DEFINED_BY_JAVASCRIPT,
                            Owner.JAVASCRIPT,
                            Owner.JAVASCRIPT,
                            false);

                    AdSessionContext mediaSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, (WebView) adView, "", "");

                    // Unlike in DisplayOmFacade, AdEvents is created before start(). Both steps
                    // happen inside the lock, so destroyFacade cannot finish the session between
                    // them.
                    synchronized (sessionLock) {
                        adSession = AdSession.createAdSession(config, mediaSessionContext);
                        adSession.registerAdView(adView);
                        adEvents = AdEvents.createAdEvents(adSession);
                        adSession.start();
                    }

                    Logger2.debug(TAG, "OM WebView video ad session created and started");

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception creating OM WebView video ad session: " + e.toString());
                }

                return null;
            }
        }), 500L, null);
    }

    // The ad session is started as part of the onAdViewReady handler for this class
    @Override
    public final void onAdLoaded() {
    }

    /**
     * Left empty because the configuration above gives the impression to JavaScript, so no native
     * impressionOccurred call is made.
     */
    @Override
    protected final void onAdShown() {
    }
}
