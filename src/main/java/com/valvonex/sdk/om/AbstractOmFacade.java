/*
 * Holds what every per-ad OM facade shares: one process-wide copy of the downloaded OM JavaScript,
 * plus each instance's ad session and events objects. The constructor downloads the script once
 * per distinct URL, and injectOmSdk later splices that cached script into creative HTML. The
 * close-button and ad-view hooks post their work to the main thread and touch the session only
 * under sessionLock. Subclasses create the session in timed tasks, and OmFacade.destroyFacade
 * clears it. Each hook first checks OmFacade.isOmActive and does nothing when it is false.
 */
package com.valvonex.sdk.om;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.iab.omid.library.vrtcal.ScriptInjector;
import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.FriendlyObstructionPurpose;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ViewUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Abstract superclass for classes that manage OM SDK ad sessions */
public abstract class AbstractOmFacade extends OmFacade {
    private static final String TAG = "AbstractOmFacade";

    // Synchronize access to static members
    private static final Object downloadLock = new Object();

    /**
     * URL of the script now in sdkScript. The constructor compares against it to skip repeat
     * downloads, and it is written only together with sdkScript after a successful download.
     */
    private static String sdkUrl = "";
    private static String sdkScript = "";

    /**
     * Guards adSession and adEvents. Subclass onAdViewReady tasks write them, the event hooks read
     * them, and OmFacade.destroyFacade clears them.
     */
    protected final Object sessionLock = new Object();
    protected String partnerName = null;
    protected AdSession adSession = null;
    protected AdEvents adEvents = null;

    protected final String injectOmSdk(final String creativeMarkup) {
        Logger2.debug(TAG, "injectOmSdk() called");

        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot inject OM SDK because OM is not active.  Returning creative unmodified.");

            return creativeMarkup;
        }

        // Runs the injection as a task with a 200 ms limit and passes the unmodified markup
        // alongside it. Inside the task every failure path also returns the markup unchanged, so
        // callers get injected HTML or the original creative.
        return ViewUtils.runWithTimeout(new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Empty when no download has succeeded yet in this process, for example when every
                // constructor got a blank URL or a failed HttpTask.
                if (TextUtils.isEmpty(sdkScript)) {
                    Logger2.warn(TAG, "Cannot inject OM SDK because it has not been downloaded.  Returning creative unmodified.");

                    return creativeMarkup;
                }

                try {
                    return ScriptInjector.injectScriptContentIntoHtml(sdkScript, creativeMarkup);

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception injecting OM SDK: " + e.toString() + ".  Returning creative unmodified.");

                    return creativeMarkup;
                }
            }
        }), 200L, creativeMarkup);
    }

    /**
     * Registers the close button as a CLOSE_AD friendly obstruction so OM does not count it as
     * covering the ad. The work is posted to the main looper, so it runs after this method
     * returns.
     */
    protected final void onCloseButtonAdded(final View closeButtonView) {
        Logger2.debug(TAG, "onCloseButtonAdded() called");

        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot process onCloseButtonAdded() because OM is not active");

            return;
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        // Null if onAdViewReady has not built a session yet, failed to build one,
                        // or destroyFacade already finished it. The button is then not reported.
                        if (adSession == null) {
                            Logger2.warn(TAG, "Cannot add OM friendly obstruction view because adSession is null");

                            return;
                        }

                        adSession.addFriendlyObstruction(closeButtonView, FriendlyObstructionPurpose.CLOSE_AD, "Close button overlay");
                    }

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception adding OM friendly obstruction view: " + e.toString());
                }
            }
        });
    }

    protected final void onCloseButtonRemoved(final View closeButtonView) {
        Logger2.debug(TAG, "onCloseButtonRemoved() called");

        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot process onCloseButtonRemoved() because OM is not active");

            return;
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Logger2.warn(TAG, "Cannot remove OM friendly obstruction view because ad session is null");

                            return;
                        }

                        adSession.removeFriendlyObstruction(closeButtonView);
                    }

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception removing OM friendly obstruction view: " + e.toString());
                }
            }
        });
    }

    /** Re-registers the ad view after the ad size has changed */
    protected final void onAdSizeChanged(View adView) {
        Logger2.debug(TAG, "onAdSizeChanged() called");

        registerAdView(adView);
    }

    /** We are replacing a Webview with a new Webview */
    protected final void onAdViewReplaced(View adView) {
        Logger2.debug(TAG, "onAdViewReplaced() called");

        registerAdView(adView);
    }

    /**
     * Shared by onAdSizeChanged and onAdViewReplaced. It points the existing session at the given
     * view on the main thread rather than creating a new session.
     */
    private void registerAdView(final View adView) {
        if (!OmFacade.isOmActive()) {
            Logger2.debug(TAG, "Cannot process registerAdView() because OM is not active");

            return;
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Logger2.warn(TAG, "Cannot register ad view with OM because adSession is null");

                            return;
                        }

                        adSession.registerAdView(adView);
                    }

                } catch (Exception e) {
                    Logger2.warn(TAG, "Exception registering ad view with OM: " + e.toString());
                }
            }
        });
    }

    /**
     * With a new URL this blocks the caller for up to the 3000 ms HttpTask timeout while holding
     * downloadLock, so other constructors wait. Example: a facade with URL A downloads A, a second
     * with A skips the request, and a third with B downloads and replaces the pair on success. A
     * failed download keeps the old pair, so a later call retries.
     */
    protected AbstractOmFacade(String partnerName, String sdkUrl) {
        this.partnerName = partnerName;

        synchronized(downloadLock) {
            // Here sdkUrl is the parameter, which shadows the static field, so the cached value is
            // named through the class.
            if (!TextUtils.isEmpty(sdkUrl) && !sdkUrl.equals(AbstractOmFacade.sdkUrl)) {
                HttpTask httpTask = new HttpTask(sdkUrl, HttpTask.HttpMethod.GET, null);

                httpTask.withTimeout(3000L);
                httpTask.run();

                TaskResult result = httpTask.waitForResult();

                httpTask.destroy();

                if (result.isSuccess()) {
                    AbstractOmFacade.sdkUrl = sdkUrl;
                    AbstractOmFacade.sdkScript = (String) result.result;

                } else {
                    Logger2.warn(TAG, "Unable to download OM JS SDK from " + sdkUrl + ": " + result.message);
                }
            }
        }
    }

    protected abstract void onAdViewReady(View adView);

    protected abstract void onAdLoaded();

    protected abstract void onAdShown();
}
