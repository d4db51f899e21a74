/*
 * Runs the OM ad session for HTML display creatives whose load and impression events are signalled
 * by native code. onAdViewReady builds and starts the session and its AdEvents for the WebView.
 * onAdLoaded and onAdShown then send the loaded and impression events through that AdEvents
 * object. Each step runs as a task with a 500 ms limit, catches its own exceptions, and touches
 * the session fields only under sessionLock. The calls must come in that order: before a session
 * exists, the event calls only log.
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

/** Manages Open Measurement SDK ad sessions for display ads */
public final class DisplayOmFacade extends AbstractOmFacade {
    private static final String TAG = "DisplayOmFacade";

    protected DisplayOmFacade(String partnerName, String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }

    @Override
    protected final void onAdViewReady(final View adView) {
        Logger2.debug(TAG, "onAdViewReady() called");

        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot process onAdViewReady() because OM is not active");

            return;
        }

        // The HTML session context takes a WebView, so any other view type is rejected before a
        // session is attempted.
        if (!(adView instanceof WebView)) {
            Logger2.warn(TAG, "Cannot process onAdViewReady() because adView is not a WebView");

            return;
        }

        ViewUtils.runWithTimeout(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    Partner partner = Partner.createPartner(partnerName, "2.1.2");

                    // The configuration sets an HTML display creative with the impression counted
                    // once rendering begins. Native code owns the impression and there is no
                    // media-event owner, which matches this class sending impressionOccurred
                    // itself in onAdShown.
                    AdSessionConfiguration config =  AdSessionConfiguration.createAdSessionConfiguration(
                            CreativeType.HTML_DISPLAY,
                            ImpressionType.BEGIN_TO_RENDER,
                            Owner.NATIVE,
                            Owner.NONE,
                            false);

                    AdSessionContext context =  AdSessionContext.createHtmlAdSessionContext(
                            partner, (WebView) adView, "", "");

                    // Assigning, registering, starting and wrapping the session in AdEvents all
                    // happen in one locked block, so other holders of sessionLock do not run
                    // between these steps.
                    synchronized (sessionLock) {
                        adSession = AdSession.createAdSession(config, context);
                        adSession.registerAdView(adView);
                        adSession.start();
                        adEvents = AdEvents.createAdEvents(adSession);
                    }

                    Logger2.debug(TAG, "OM display HTML ad session created");

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception creating OM display HTML ad session: " + e.toString());
                }

                return null;
            }
        }), 500L, null);
    }

    @Override
    public final void onAdLoaded() {
        Logger2.debug(TAG, "onAdLoaded() called");

        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot process onAdLoaded() because OM is not active");

            return;
        }

        // Exceptions from the OM call are caught and logged, so a reporting failure never reaches
        // the caller.
        ViewUtils.runWithTimeout(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    synchronized (sessionLock) {
                        // Null until onAdViewReady has set up a session, and again after
                        // OmFacade.destroyFacade. The loaded event is then dropped.
                        if (adEvents == null) {
                            Logger2.warn(TAG, "Cannot add OM loaded event because adEvents is null");

                            return null;
                        }

                        adEvents.loaded();
                    }

                    Logger2.debug(TAG, "OM loaded event added");

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception adding OM loaded event: " + e.toString());
                }

                return null;
            }
        }), 500L, null);
    }

    @Override
    public final void onAdShown() {
        Logger2.debug(TAG, "onAdShown() called");

        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot process onAdShown() because OM is not active");

            return;
        }

        ViewUtils.runWithTimeout(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    synchronized (sessionLock) {
                        // Same gate as onAdLoaded: an impression reported before onAdViewReady
                        // completes is lost, not queued.
                        if (adEvents == null) {
                            Logger2.warn(TAG, "Cannot add OM impression event because adEvents is null");

                            return null;
                        }

                        adEvents.impressionOccurred();
                    }

                    Logger2.debug(TAG, "OM impression event added");

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception adding OM impression event: " + e.toString());
                }

                return null;
            }
        }), 500L, null);
    }
}
