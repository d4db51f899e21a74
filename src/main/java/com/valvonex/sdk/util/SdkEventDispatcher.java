/*
 * Hands SDK and ad events to app-supplied listener objects so that listener code does not run on
 * the caller's thread. Each public method captures its arguments in an anonymous Runnable, starts
 * it on a newly created Thread, and returns at once, so the caller does not wait for the listener.
 * Inside that thread, the callback runs only when the listener is non-null and, for ad events, the
 * ad object is non-null too; otherwise the event is dropped without logging. Every ad failure
 * method replaces a null reason with Reason.UNKNOWN. Because each event gets its own thread, two
 * events fired back to back can reach a listener in either order or at the same time, so listener
 * methods must tolerate concurrent calls.
 */
package com.valvonex.sdk.util;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdkListener;

// Fires SDK listener callbacks on new threads, logging any exception a listener throws

public final class SdkEventDispatcher {

    /**
     * SdkInitializedNotifier logs under this same literal, so listener exceptions from both
     * classes appear under one tag, even though the tag differs from this class's name.
     */
    private static final String TAG = "SdkEventHandler";

    /**
     * Unlike the ad failure methods, this one checks only the listener and passes the reason
     * through unchanged, so a null reason reaches onSdkFailedToInitialize as null.
     */
    public static void notifySdkFailedToInitialize(final ValvonexSdkListener sdkListener, final Reason reason) {
        // Every call creates a new, unpooled thread, and the method returns as soon as start() is
        // called, before the listener has run.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The null check runs on the worker thread, so a null listener still costs one
                // thread start before the event is discarded.
                if (sdkListener != null) {
                    try {
                        sdkListener.onSdkFailedToInitialize(reason);
                    } catch (Throwable e) {
                        // Only toString() is logged, which gives the throwable's class name and
                        // message but no stack trace.
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Both the listener and the banner must be non-null, or the loaded event is skipped silently
     * with no log line.
     */
    public static void notifyBannerLoaded(final ValvonexBannerListener bannerListener, final ValvonexBanner bannerAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (bannerListener != null && bannerAd != null) {
                    try {
                        bannerListener.onAdLoaded(bannerAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * The reason may be null here; the substitution happens inside the worker thread, not at call
     * time.
     */
    public static void notifyBannerFailed(final ValvonexBannerListener bannerListener, final ValvonexBanner bannerAd, final Reason reason) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (bannerListener != null && bannerAd != null) {
                    try {
                        // A null reason becomes Reason.UNKNOWN, so onAdFailed never receives a
                        // null reason; for example, notifyBannerFailed(l, b, null) delivers
                        // onAdFailed(b, Reason.UNKNOWN).
                        bannerListener.onAdFailed(bannerAd, reason == null ? Reason.UNKNOWN : reason);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * The click runs on its own thread, so a click fired right after notifyBannerLoaded is not
     * guaranteed to reach the listener after onAdLoaded.
     */
    public static void notifyBannerClicked(final ValvonexBannerListener bannerListener, final ValvonexBanner bannerAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (bannerListener != null && bannerAd != null) {
                    try {
                        bannerListener.onAdClicked(bannerAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Expanded and collapsed events run on separate threads, so a quick expand followed by a
     * collapse can arrive at the listener in reverse order.
     */
    public static void notifyBannerExpanded(final ValvonexBannerListener bannerListener, final ValvonexBanner bannerAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (bannerListener != null && bannerAd != null) {
                    try {
                        bannerListener.onAdExpanded(bannerAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * The listener can see onAdCollapsed while an earlier onAdExpanded for the same banner is
     * still running on another thread.
     */
    public static void notifyBannerCollapsed(final ValvonexBannerListener bannerListener, final ValvonexBanner bannerAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (bannerListener != null && bannerAd != null) {
                    try {
                        bannerListener.onAdCollapsed(bannerAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Video start and completion are separate threads, so for a very short video the listener may
     * see onAdVideoCompleted before onAdVideoStarted.
     */
    public static void notifyBannerVideoStarted(final ValvonexBannerListener bannerListener, final ValvonexBanner bannerAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (bannerListener != null && bannerAd != null) {
                    try {
                        bannerListener.onAdVideoStarted(bannerAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Same guard as the other banner events: a null banner drops the completion callback, even if
     * the listener is set.
     */
    public static void notifyBannerVideoCompleted(final ValvonexBannerListener bannerListener, final ValvonexBanner bannerAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (bannerListener != null && bannerAd != null) {
                    try {
                        bannerListener.onAdVideoCompleted(bannerAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Interstitial events follow the same rules as banner events, with the interstitial as the
     * second argument that must be non-null.
     */
    public static void notifyInterstitialLoaded(final ValvonexInterstitialListener interstitialListener, final ValvonexInterstitial interstitialAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (interstitialListener != null && interstitialAd != null) {
                    try {
                        interstitialListener.onAdLoaded(interstitialAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * A null interstitial drops the event entirely, so the listener never learns of the load
     * failure in that case.
     */
    public static void notifyInterstitialFailedToLoad(final ValvonexInterstitialListener interstitialListener, final ValvonexInterstitial interstitialAd, final Reason reason) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (interstitialListener != null && interstitialAd != null) {
                    try {
                        // A null reason is again turned into Reason.UNKNOWN before
                        // onAdFailedToLoad is called.
                        interstitialListener.onAdFailedToLoad(interstitialAd, reason == null ? Reason.UNKNOWN : reason);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Shown, clicked and dismissed each get their own thread, so the listener cannot rely on them
     * arriving in the order they were fired.
     */
    public static void notifyInterstitialShown(final ValvonexInterstitialListener interstitialListener, final ValvonexInterstitial interstitialAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (interstitialListener != null && interstitialAd != null) {
                    try {
                        interstitialListener.onAdShown(interstitialAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Show failures use a separate callback, onAdFailedToShow, rather than reusing the
     * load-failure one, so listeners that care about both must implement both.
     */
    public static void notifyInterstitialFailedToShow(final ValvonexInterstitialListener interstitialListener, final ValvonexInterstitial interstitialAd, final Reason reason) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (interstitialListener != null && interstitialAd != null) {
                    try {
                        // A null reason is turned into Reason.UNKNOWN, as in the load-failure
                        // path.
                        interstitialListener.onAdFailedToShow(interstitialAd, reason == null ? Reason.UNKNOWN : reason);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * The click is dispatched independently of onAdShown and may overlap with it on another
     * thread.
     */
    public static void notifyInterstitialClicked(final ValvonexInterstitialListener interstitialListener, final ValvonexInterstitial interstitialAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (interstitialListener != null && interstitialAd != null) {
                    try {
                        interstitialListener.onAdClicked(interstitialAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Dismissal may be delivered while a click callback for the same interstitial is still running
     * on another thread.
     */
    public static void notifyInterstitialDismissed(final ValvonexInterstitialListener interstitialListener, final ValvonexInterstitial interstitialAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (interstitialListener != null && interstitialAd != null) {
                    try {
                        interstitialListener.onAdDismissed(interstitialAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Digital audio events follow the same guard: both the audio listener and the audio ad must be
     * non-null.
     */
    public static void notifyDigitalAudioLoaded(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        audioListener.onAdLoaded(audioAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * A null audio ad drops the load failure even when a listener is present.
     */
    public static void notifyDigitalAudioFailedToLoad(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd, final Reason reason) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        // A null reason is turned into Reason.UNKNOWN before onAdFailedToLoad is
                        // called.
                        audioListener.onAdFailedToLoad(audioAd, reason == null ? Reason.UNKNOWN : reason);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * This method calls onAdStarted, while notifyDigitalAudioPlaybackStarted calls
     * onAdAudioStarted; the two are different callbacks and must not be swapped.
     */
    public static void notifyDigitalAudioStarted(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        audioListener.onAdStarted(audioAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Start failures go to onAdFailedToStart, which is separate from the load-failure callback.
     */
    public static void notifyDigitalAudioFailedToStart(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd, final Reason reason) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        // A null reason is turned into Reason.UNKNOWN here as well.
                        audioListener.onAdFailedToStart(audioAd, reason == null ? Reason.UNKNOWN : reason);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * The click runs on its own thread, so it may overlap with playback callbacks for the same ad.
     */
    public static void notifyDigitalAudioClicked(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        audioListener.onAdClicked(audioAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Calls onAdAudioStarted rather than onAdStarted, so playback start is reported separately
     * from the ad start event above.
     */
    public static void notifyDigitalAudioPlaybackStarted(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        audioListener.onAdAudioStarted(audioAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Calls onAdAudioCompleted; since start and completion run on separate threads, their order at
     * the listener is not guaranteed.
     */
    public static void notifyDigitalAudioPlaybackCompleted(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        audioListener.onAdAudioCompleted(audioAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Dismissal is the last audio method here, but because of per-event threads it can still reach
     * the listener before earlier playback events.
     */
    public static void notifyDigitalAudioDismissed(final ValvonexDigitalAudioListener audioListener, final ValvonexDigitalAudio audioAd) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (audioListener != null && audioAd != null) {
                    try {
                        audioListener.onAdDismissed(audioAd);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

}
