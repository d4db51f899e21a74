package com.valvonex.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.valvonex.sdk.ad.Ad;
import com.valvonex.sdk.ad.AdEvent;
import com.valvonex.sdk.ad.AdListener2;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.mraid.AdEventListener;
import com.valvonex.sdk.mraid.ListenerRegistry;
import com.valvonex.sdk.mraid.MraidAdRenderer;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ObjectRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full screen activity for the display of interstitial ads
 */
public class ValvonexFullScreenActivity extends Activity {
    private static final String LOG_TAG = "ValvonexFullScreenActivity";

    private String requestId = null;
    private Ad adRenderer = null;
    private RelativeLayout contentView = null;
    private String fullScreenActivityCacheKey = null;
    private Button closeButton = null;
    private AtomicBoolean isAdDestroyed = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Any exception during setup, including a missing renderer key (adRenderer null), routes
        // to cancelActivity so the activity never stays open without an ad.
        try {
            // Store the request ID for later use
            requestId = getIntent().getStringExtra("requestId");

            // Get the renderer
            String rendererKey = getIntent().getStringExtra("rendererCacheKey");
            fullScreenActivityCacheKey = getIntent().getStringExtra("fullScreenActivityCacheKey");
            // Registered under the caller-supplied key so other code can reach this activity;
            // cancelActivity removes the same key.
            ObjectRegistry.put(fullScreenActivityCacheKey, this);

            // Obtain the ad renderer from the object registry
            adRenderer = (Ad) ObjectRegistry.get(rendererKey);
            // The renderer is taken out of the registry once, so a recreated activity with the
            // same intent finds nothing and falls into the catch.
            ObjectRegistry.remove(rendererKey);

            // Always show a close button for MRAID renderers
            boolean suppressCloseButton = getIntent().getBooleanExtra("suppressCloseButton", false);

            // Create content view
            contentView = new RelativeLayout(this);
            contentView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentView.setBackgroundColor(0xff222222); // charcoal
            setContentView(contentView);

            // Create close button
            if (adRenderer instanceof MraidAdRenderer ||
                    (adRenderer instanceof WebViewVastAdRenderer && !suppressCloseButton)) {
                closeButton = (Button) LayoutInflater.from(this).inflate(R.layout.close_button,
                        contentView, false);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAd(v);
                    }
                });
                // The button is inflated with contentView as parent but not attached, so its
                // layout params are RelativeLayout params and can take alignment rules.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                contentView.addView(closeButton);
            }

            // Listen to the ad renderer
            adRenderer.addListener(new AdListener2() {
                @Override
                public void onEvent(final AdEvent e) {
                    Logger2.debug(LOG_TAG, "Renderer onEvent() called, with event type " + e.type);

                    switch (e.type) {
                        case DISMISSED:
                            cancelActivity();
                            break;

                        case RENDERED:
                            // Listener events may arrive off the main thread, so only the view
                            // lookup happens here and the view work is posted below.
                            final View adView = adRenderer.getView();
                            if (adView == null) {
                                Logger2.warn(LOG_TAG, "Cannot show interstitial because ad view is null");
                                cancelActivity();
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // contentView may already be cleared by cancelActivity if a
                                    // dismiss raced ahead of rendering.
                                    if (contentView != null) {
                                        contentView.addView(adView);
                                    }
                                    // Tell the OM facade about the close button
                                    if (closeButton != null) {
                                        // Added after the ad view, so bringing it forward keeps
                                        // the button above the ad.
                                        closeButton.bringToFront();
                                        if (OmFacade.getFacade(requestId) != null) {
                                            OmFacade.onCloseButtonAdded(requestId, closeButton);
                                        }
                                    }
                                }
                            });
                            break;

                        case FAILED_TO_RENDER:
                        case FAILED_TO_LOAD:
                            cancelActivity();
                            break;
                    }
                }
            });

            // Listen to internal MRAID events
            ListenerRegistry.register(requestId, mraidEventListener);

            // Tell the ad to show
            adRenderer.show();

        } catch (Exception e) {
            Logger2.error(LOG_TAG, "Exception creating interstitial activity: " + e.toString());
            cancelActivity();
        }
    }

    public void dismissAd(View v) {
        if (adRenderer != null) {
            adRenderer.destroy();
        }
        cancelActivity();
    }

    /**
     * May be called several times (listener, close button, back, error); every step tolerates
     * nulls, and finish runs every time, even when setup failed before adRenderer was set.
     */
    public void cancelActivity() {
        // Tear down on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ListenerRegistry.unregister(requestId, mraidEventListener);
                ObjectRegistry.remove(fullScreenActivityCacheKey);

                // Tell the OM facade that the close button has gone
                if (OmFacade.getFacade(requestId) != null) {
                    // closeButton may be null here when no button was created.
                    OmFacade.onCloseButtonRemoved(requestId, closeButton);
                }
                
                if (contentView != null) {
                    contentView.removeAllViews();
                    contentView = null;
                }
                if (adRenderer != null) {
                    adRenderer.pause();
                    adRenderer = null;
                }
                ValvonexFullScreenActivity.this.finish();
            }
        });
    }

    /**
     * Unknown or null-free unrecognised forceOrientation values fall back to unspecified; a null
     * forceOrientation throws in the string switch.
     */
    public void setOrientationRules(boolean allowOrientationChange, String forceOrientation) {
        if (!allowOrientationChange) {
            switch (forceOrientation) {
                case "portrait":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case "landscape":
                    // Keeps reverse landscape if already requested, so a device held that way is
                    // not flipped.
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;

                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Destroys the renderer as well as finishing, unlike a plain back press.
        dismissAd(null);
    }

    /**
     * Marks the ad as destroyed and notifies the renderer after a short delay.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Notify listeners we are removing this activity from the stack
        ListenerRegistry.notifyActivityStackPop(requestId, this);

        // Mark the ad as destroyed, so that when this activity comes to the foreground,
        // we can immediately dismiss the ad
        isAdDestroyed.set(true);

        final Handler handler = new Handler(getMainLooper());
        // The renderer is dismissed 100 ms later; adRenderer is re-read then, so a teardown in
        // between makes this a no-op.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adRenderer != null) {
                    adRenderer.dismiss();
                }
            }
        }, 100);
    }

    /**
     * Dismisses the ad on resume if it was marked as destroyed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Notify listeners we are in the activity stack
        ListenerRegistry.notifyActivityStackPush(requestId, this);

        // if adRenderer is pending destroy, when this activity comes to the foreground,
        // immediately dismiss the renderer
        if (isAdDestroyed.get()) {
            dismissAd(null);
        }
    }

    /**
     * Registered under requestId in onCreate and unregistered in cancelActivity; callbacks reuse
     * the same teardown path.
     */
    private AdEventListener mraidEventListener = new AdEventListener() {
        @Override
        public void onAdDismissedByAd() {
            cancelActivity();
        }

        @Override
        public void onOrientationRulesChanged(boolean allowOrientationChange, String forceOrientation) {
            setOrientationRules(allowOrientationChange, forceOrientation);
        }
    };
}
