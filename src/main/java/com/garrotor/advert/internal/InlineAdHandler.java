/*
 * Decides when an inline ad in a web view page is shown, resized or refreshed. It works from the
 * ad's position in the page and how much of the page is scrolled into view. Page script reports
 * the ad element's edges through onImageSizeKnown, which scales them to pixels. Scroll and size
 * callbacks update the visible window, and updateVisibility sorts the ad into hidden, partly
 * visible or fully visible, acting mostly when that state changes. The ad is shown only after
 * setCanShowAd2 has marked it ready. A refresh clears that readiness and the measured height
 * before handing off to the refresh listener.
 */
package com.garrotor.advert.internal;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.advert.AdRequestNewBoundsCallback;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.CompletionHandler;
import com.garrotor.advert.VerveWebView;
import com.garrotor.advert.internal.vrvtypes.ResizeBounds;

import org.json.JSONException;
import org.json.JSONObject;

class InlineAdHandler implements AdRequestNewBoundsCallback, VerveWebView.OnVerveWebViewScrollListener, JSWebInterface.OnImageSizeKnown, VerveWebViewInternal.WebViewSizeChangedForJS {
    /**
     * Fallback template size in dp, used by onResized when no resize bounds have been accepted; it
     * is multiplied by density before being applied to the placeholder.
     */
    static final int DEFAULT_HEIGHT = 250;
    static final int DEFAULT_WIDTH = 300;

    public enum RefreshAdType {
        NEVER, NOT_IN_VIEW, TIMER
    }

    /**
     * Visibility states computed by updateVisibility; UNSET is only the starting value of
     * lastState, so the first state ever computed always counts as a change.
     */
    private static final int HIDDEN = 0;
    private static final int FULL = 1;
    private static final int PARTIAL = 2;
    private static final int UNSET = -1;

    private RefreshListener refreshListener;
    private boolean canRefresh = false;
    private ResizeBounds resizeBounds = null;
    private RefreshAdType refreshAdType = RefreshAdType.NEVER;

    /**
     * Vertical scroll offset of the web view in pixels, compared directly with bounds, which are
     * also in pixels after density scaling.
     */
    private int scrollY = 0;
    /**
     * Height of the on-screen part of the web view; it stays zero until the first non-empty size
     * change, so until then no state above HIDDEN can be reached.
     */
    private int visibleHeight;
    private PositionListener positionListener;
    private boolean adReady = false;
    private boolean animating = false;
    private boolean adShown = false;

    /**
     * Ad element edges in pixels; while null, updateVisibility returns at once and no position is
     * reported.
     */
    private Rect bounds;
    /**
     * While false, each scroll asks the page for the fragment offset again instead of evaluating
     * visibility.
     */
    private boolean hasImageHeight = false;
    private int lastState = UNSET;

    final float density;

    boolean middleAd = false;
    final VerveWebViewInternal webView;
    private boolean trackVisibility;

    public InlineAdHandler(final VerveWebViewInternal webView, boolean isMiddleAd, boolean trackVisibility) {
        this.webView = webView;
        this.middleAd = isMiddleAd;
        this.trackVisibility = trackVisibility;
        this.density = webView.getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onWebViewSizeChanged(int width, int height, int oldW, int oldH) {
        // Zero-sized layouts are ignored, since the page would have no useful offset to report.
        if (width > 0 && height > 0) {
            requestFragmentOffset();
        }
    }

    @Override
    public void onImageSizeKnown(final String jsonDom) {
        try {
            JSONObject jsonObject = new JSONObject(jsonDom);
            // Edges are read as ints and scaled by density, e.g. top 100 at density 2 becomes 200
            // px. A missing key throws JSONException, which is logged, leaving the previous bounds
            // in place.
            float top = jsonObject.getInt("top");
            float bottom = jsonObject.getInt("bottom");
            float left = jsonObject.getInt("left");
            float right = jsonObject.getInt("right");
            hasImageHeight = bottom - top > 0;
            bounds = new Rect((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
            updateVisibility();
        } catch (JSONException e) {
            AdSdkLogger.logDebug("e: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onAnimationTick(final int width, final int height) {
        // While true, a NOT_IN_VIEW refresh is suppressed in applyVisibilityState; onAnimationEnd
        // clears it.
        animating = true;

        final FrameLayout inlineAdPlaceholder = webView.getInlineAdPlaceholder();
        // Layout params are changed on the UI thread, because JavascriptInterface callbacks arrive
        // on a background thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (null != inlineAdPlaceholder) {
                    // Adding 0.5 rounds to the nearest pixel, e.g. 101 dp at density 1.5 is 151.5
                    // + 0.5 = 152 px.
                    inlineAdPlaceholder.getLayoutParams().height = (int) (height * density + 0.5f);
                    inlineAdPlaceholder.getLayoutParams().width = (int)(width * density + 0.5f);
                    inlineAdPlaceholder.requestLayout();
                }
            }
        });
    }

    @Override
    public void onAnimationEnd() {
        animating = false;
    }

    @Override
    public void onResized() {
        // Uses the last accepted resize bounds, or 300x250 dp when none are set.
        final int templateHeight = resizeBounds != null ? resizeBounds.getHeight() : DEFAULT_HEIGHT;
        final int templateWidth = resizeBounds != null ? resizeBounds.getWidth() : DEFAULT_WIDTH;
        final FrameLayout inlineAdPlaceholder = webView.getInlineAdPlaceholder();

        webView.post(new Runnable() {
            @Override
            public void run() {
                inlineAdPlaceholder.getLayoutParams().height = (int)(templateHeight * density + 0.5f);
                inlineAdPlaceholder.getLayoutParams().width = (int)(templateWidth * density + 0.5f);
                inlineAdPlaceholder.requestLayout();
            }
        });
    }

    @Override
    public void onScrollChanged(VerveWebView webView, int l, int t, int oldl, int oldt) {
        scrollY = t;
        if (!hasImageHeight) {
            requestFragmentOffset();
        } else {
            notifyPositionListener();
            updateVisibility();
        }
    }

    private void requestFragmentOffset() {
        if (webView != null) {
            // Asks the page to run getInlineFragmentOffset; bounds change only when the page then
            // calls onImageSizeKnown.
            webView.loadUrl("javascript: getInlineFragmentOffset();");
        }
    }

    @Override
    public void onVerveWebViewSizeChanged(VerveWebView verveWebView, int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            Rect visibleRect = new Rect();
            verveWebView.getLocalVisibleRect(visibleRect);
            // getLocalVisibleRect gives the part of the web view visible on screen, so its height
            // is the window that scrollY slides down the page.
            visibleHeight = Math.abs(visibleRect.bottom - visibleRect.top);
            updateVisibility();
        }
    }

    private void updateVisibility() {
        if (bounds == null) {
            return;
        }
        notifyPositionListener();
        int currentState = HIDDEN;
        boolean fullVisible = false;
        // FULL needs the ad strictly inside the window and the window's centre below the ad's
        // centre. For example, scrollY 0, visibleHeight 800, ad from 100 to 400: 0 < 100, 800 >
        // 400 and 400 > 250, so the state is FULL.
        if (scrollY < bounds.top && scrollY + visibleHeight > bounds.bottom &&
                scrollY + (visibleHeight / 2) > bounds.top + (bounds.bottom - bounds.top) / 2) {

            Logger.logDebug("a: " + (scrollY + (visibleHeight / 2)));
            Logger.logDebug("b: " + (bounds.top + (bounds.bottom - bounds.top) / 2));
            fullVisible = true;
        }
        if (fullVisible) {
            currentState = FULL;
        } else {
            // Any overlap of the window [scrollY, scrollY+visibleHeight] with the ad's edges,
            // inclusive, counts as PARTIAL.
            if (scrollY <= bounds.bottom && scrollY + visibleHeight >= bounds.top) {
                currentState = PARTIAL;
            } else {
                currentState = HIDDEN;
            }
        }
        // Changes of state are acted on, and an ad that became ready after its state was reached
        // is still shown; repeated scroll events in the same state do not show or refresh the ad twice.
        if (currentState != lastState) {
            applyVisibilityState(currentState);
            lastState = currentState;
        } else if (!adShown && (currentState == FULL || !trackVisibility)) {
            showAd();
        }
    }

    private void applyVisibilityState(int state) {
        // With tracking on, only FULL shows the ad. Moving to HIDDEN refreshes it only for
        // NOT_IN_VIEW refresh mode, when refresh is allowed and no resize animation is running.
        if (trackVisibility) {
            // The whole ad is in view so show the ad
            if (state == FULL) {
                showAd();
            } else if (canRefresh) {
                // The ad is out of view so refresh the ad
                if (state == HIDDEN && refreshAdType == RefreshAdType.NOT_IN_VIEW && !animating) {
                    refreshAd();
                }
            }
        } else {
            // We are not tracking visibility so just show the ad.
            showAd();
        }
    }

    private void showAd() {
        // adShown is set before the posted runnable runs, so a second call in the meantime posts
        // nothing more.
        if (adReady && !adShown) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.getInlineAdPlaceholder().setVisibility(View.VISIBLE);
                    webView.getInlineAdView().setVisibility(View.VISIBLE);
                    // The middleAd flag is passed as the animate argument of the size push.
                    pushMiddleAdSize(middleAd);
                }
            });
            adShown = true;
        }
    }

    private void pushMiddleAdSize(boolean animate) {
        String resize = null;
        if (resizeBounds != null) {
            try {
                resize = resizeBounds.getJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The resize JSON is passed as a quoted string, or as bare undefined when absent, e.g.
        // "javascript: setMiddleAdLoadedSize(undefined, true);".
        webView.loadUrl(String.format("javascript: setMiddleAdLoadedSize(%s, %s);", resize == null ? "undefined" : "'" + resize + "'", String.valueOf(animate)));
    }

    void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    /**
     * Marks the ad ready, then asks for the offset so a later onImageSizeKnown can run
     * updateVisibility and show it.
     */
    public void setCanShowAd2() {
        webView.loadUrl("javascript: setCanShowAd();");
        adReady = true;
        requestFragmentOffset();
    }

    void clearListeners() {
        this.refreshListener = null;
        this.positionListener = null;
    }

    private void notifyPositionListener() {
        if (bounds != null && positionListener != null) {
            positionListener.onPositionChanged(bounds.left, bounds.top, false);
        }
    }

    private void refreshAd() {
        if (refreshListener != null) {
            // Clears readiness, shown state, measured height and resize bounds, so the next ad
            // must again be marked ready and measured before it is shown.
            webView.loadUrl("javascript: resetForNewAd();");
            hasImageHeight = false;
            adShown = false;
            adReady = false;
            resizeBounds = null;
            webView.getInlineAdPlaceholder().setVisibility(View.GONE);
            refreshListener.onRefresh();
        } else {
            Logger.logDebug("Cannot refresh ad on - NOT_IN_VIEW: no listener");
        }
    }

    @Override
    public void onAdRequestNewBounds(final ResizeBounds resizeBounds, final boolean animate, CompletionHandler completionHandler) {
        DisplayMetrics displayMetrics = webView.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Screen limits converted to dp, e.g. 1080 px wide at density 2.625 gives 411 dp.
        int maxHeight = (int)(screenHeight / density);
        int maxWidth = (int)(screenWidth / density);

        // A request is accepted only if both sides are positive and fit within the screen in dp.
        if (resizeBounds.getHeight() > 0 && resizeBounds.getWidth() > 0 &&
                resizeBounds.getHeight() <= maxHeight && resizeBounds.getWidth() <= maxWidth) {
            this.resizeBounds = resizeBounds;
            if (adShown) {
                webView.post(new Runnable() {
                    @Override public void run() {
                        pushMiddleAdSize(animate);
                    }
                });
                completionHandler.complete(true, null);
            }
        } else {
            this.resizeBounds = null;
            // A rejected request drops any stored bounds and reports the largest allowed size back
            // to the caller.
            completionHandler.complete(false, new ResizeBounds(0,0,maxWidth,maxHeight));
        }
    }

    interface PositionListener {
        void onPositionChanged(int x, int y, boolean animate);
    }

    interface RefreshListener {
        void onRefresh();
    }
}
