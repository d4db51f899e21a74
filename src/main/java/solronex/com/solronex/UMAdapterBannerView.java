package solronex.com.solronex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import solronex.com.solronex.core.DeviceInfo;
import solronex.com.solronex.core.ads.AdHtmlRenderer;
import solronex.com.solronex.core.ads.AdResponse;
import solronex.com.solronex.core.ads.AdTracker;
import solronex.com.solronex.core.logging.Logger;
import solronex.com.solronex.core.network.AdResponseRequest;
import solronex.com.solronex.core.storage.PreferenceStore;

/**
 * Banner View class
 */
public class UMAdapterBannerView extends RelativeLayout {
    /**
     * Hosts a WebView that renders one HTML ad, either fetched for placementId or supplied
     * preloaded. The view stays invisible until an ad with non-empty HTML has loaded.
     */
    private final String logTag = "UMAdapterBannerView";
    private String apiKey;
    private String secretKey;
    private PreferenceStore preferences;
    private UMListener listener;
    private boolean shouldResize = true;
    /**
     * The four-argument preloaded constructor replaces this only when its backgroundColor argument
     * is non-null.
     */
    private String backgroundColor = "#fff";
    private String placementId = "test_ad_placement_id";
    /**
     * Set only from a preloaded response. An ad fetched from the server leaves it at 0.
     */
    public double CurrentBid = 0;
    public String mAdResponse;
    public String mCurrentRequestId;
    /**
     * Expected as {width, height} in density-independent units; any other length is ignored.
     * loadAd sets it, and resizeAdView clears it after each use.
     */
    int[] adSize;
    /**
     * Set on touch and reset on every load. A URL navigation counts as a click only while this is
     * true.
     */
    private boolean adClicked = false;

    /**
     * Initiates view
     *
     * @param context  context
     * @param listener (optional) callback handler
     */
    public UMAdapterBannerView(Context context, UMListener listener) {
        super(context);
        this.listener = listener;
        initView(context, true);
    }

    /**
     * Initiates view from XML
     *
     * @param context context
     * @param atrs    attributes
     */
    public UMAdapterBannerView(Context context, AttributeSet atrs) {
        super(context, atrs);
        initView(context, true);
    }

    /**
     * Initiates view with preloaded ad
     *
     * @param context          context
     * @param response         ad response to render
     * @param backgroundColor  ad background color
     * @param listener         callback handler
     */
    public UMAdapterBannerView(Context context, AdResponse response, String backgroundColor, UMListener listener) {
        super(context);
        if (backgroundColor != null) {
            this.backgroundColor = backgroundColor;
        }
        this.listener = listener;

        // A null or empty html falls back to fetching from the server, and then the bid is not
        // taken from the response.
        if (response.html != null && !response.html.isEmpty()) {
            mAdResponse = response.html;
            CurrentBid = response.bid;
            placementId = response.placementId;
            initView(context, false);
        } else {
            initView(context, true);
        }
    }

    /**
     * Initiates view with preloaded ad
     *
     * @param context        context
     * @param response       ad response to render
     * @param listener       callback handler
     */
    public UMAdapterBannerView(Context context, AdResponse response, UMListener listener) {
        super(context);
        this.listener = listener;
        if (response.html != null && !response.html.isEmpty()) {
            mAdResponse = response.html;
            CurrentBid = response.bid;
            placementId = response.placementId;
            initView(context, false);
        } else {
            initView(context, true);
        }
    }

    /**
     * Ask for ad from the server
     */
    private void fetchBannerAd() {
        Logger.log(logTag, "fetchBannerAd");

        // Keeps retrying every 200 ms until an IP is known. new Handler() uses the calling
        // thread's looper, which is the UI thread when this is reached from a constructor.
        if (DeviceInfo.getInstance().getIpAddress() == null) {
            Logger.log(logTag, "null ip - waiting for real ip");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    fetchBannerAd();
                }
            }, 200);
        } else {
            // Fetch response from the server
            new AdResponseRequest(this.getContext(), placementId) {
                @Override
                public void onResponseReceived(String response) {
                    mAdResponse = response;
                    loadAd();
                }
            };
        }
    }

    /**
     * Initialize banner view
     *
     * @param context context
     * @param getAd  true if we should fetch ad from our servers. False if custom response is provided
     */
    private void initView(Context context, boolean getAd) {
        Logger.log(logTag, "Init View");

        this.preferences = new PreferenceStore(context);
        // Both keys default to "", and tracking then receives empty strings.
        apiKey = preferences.getString("com.cintric.API_KEY", "");
        secretKey = preferences.getString("com.cintric.SECRET_KEY", "");

        inflate(getContext(), R.layout.um_banner_view, this);
        this.setVisibility(INVISIBLE);

        final WebView view = (WebView) this.findViewById(R.id.UMBannerWebView);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowContentAccess(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccessFromFileURLs(false);
        view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);

        // Returning false leaves the touch to the WebView. The listener only marks that the user
        // interacted.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Logger.log(logTag, "onTouchEvent");
                adClicked = true;
                return false;
            }
        });

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log(logTag, "onWebViewUrlOpen");
                // A navigation not preceded by a touch is swallowed: no click is tracked and no
                // URL opens. Returning true in every case keeps the WebView itself from
                // navigating.
                if (adClicked) {
                    AdTracker.trackClick(placementId, mCurrentRequestId, apiKey, secretKey);

                    if (listener != null) {
                        listener.onAdClicked();
                    }

                    Logger.log(logTag, "OPENING URL: " + Uri.parse(url));
                    try {
                        Intent adClickIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
                        // NEW_TASK is required because the view's context need not be an Activity.
                        adClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(adClickIntent);
                    } catch (Exception e) {
                        Logger.log(logTag, e.toString());
                    }
                }
                return true;
            }
        });

        // Load banner ad
        if(getAd) {
            fetchBannerAd();
        } else {
            loadAd();
        }
    }

    /**
     * Load banner ad HTML
     */
    private void loadAd() {
        Logger.log(logTag, "Loading ad");
        WebView mView = (WebView) this.findViewById(R.id.UMBannerWebView);
        String html;

        AdHtmlRenderer renderer = new AdHtmlRenderer(mAdResponse, backgroundColor);
        html = renderer.getHtml();
        adSize = renderer.getAdSize();
        // Resizing runs before the HTML check, so an empty response still resizes the view if the
        // renderer reports a size.
        resizeAdView();

        if (html != null && !html.isEmpty()) {
            mCurrentRequestId = renderer.getRequestId();
            adClicked = false;
            // A non-null base URL gives relative references in the ad HTML an http origin to
            // resolve against.
            mView.loadDataWithBaseURL("http://checkip.amazonaws.com/", html, "text/html", "utf-8", null);
            this.setVisibility(VISIBLE);
            // One impression per successful load, tagged with this response's request id.
            AdTracker.trackImpression(placementId, mCurrentRequestId, apiKey, secretKey);
        } else {
            Logger.log(logTag, "Empty HTML response");
        }
    }

    /**
     * Resize the view's width&height to render ad size
     * when shouldResize is true, otherwise fill the parent width
     */
    private void resizeAdView() {
        Logger.log(logTag, "Resize view to ad");

        try {
            if (this.getLayoutParams() == null) {
                Logger.log(logTag, "null layout params");
            } else {
                if (shouldResize && adSize != null && adSize.length == 2) {
                    Logger.log(logTag, "should resize");

                    // Calculate height and width based on device ideal density
                    int width, height;
                    float density = this.getContext().getResources().getDisplayMetrics().density;
                    // Adding 0.5f before truncation rounds to the nearest pixel. For example, 320
                    // x 50 at density 1.5 gives 480 x 75 px.
                    width = (int) (adSize[0] * density + 0.5f);
                    height = (int)(adSize[1] * density + 0.5f);

                    boolean shouldRepaint = false;
                    // The layout is requested only when a dimension actually changed.
                    if (this.getLayoutParams().width != width) {
                        this.getLayoutParams().width = width;
                        Logger.log(logTag, "Changing width to: " + width);
                        shouldRepaint = true;
                    }

                    if (this.getLayoutParams().height != height) {
                        this.getLayoutParams().height = height;
                        Logger.log(logTag, "Changing height to: " + height);
                        shouldRepaint = true;
                    }

                    if (shouldRepaint) {
                        Logger.log(logTag, "Requesting layout repaint");
                        this.requestLayout();
                    }
                } else if (!shouldResize) {
                    Logger.log(logTag, "should not resize");

                    // Fill parent width
                    this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // Reset adSize
                adSize = null;
            }
        } catch (Exception e) {
            Logger.log(logTag, e.toString());
        }
    }

    /**
     * Configures whether the View should shrink to the size of the ad.
     * Otherwise the ad is located inside the View with whitespace around it.
     * @param resize Whether the host view should be resized to fit the ad loaded
     */
    public void adaptToAdSize(boolean resize) {
        // Takes effect at the next load; an ad already shown is not resized.
        shouldResize = resize;
    }

    // Builtin methods

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.log(logTag, "onAttachedToWindow");
        // Applies a size that loadAd could not apply before the view had layout params.
        resizeAdView();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.log(logTag, "onDetachedFromWindow");
        // adSize was already cleared by loadAd or onAttachedToWindow, so this only matters when
        // resizing is off.
        resizeAdView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.log(logTag, "onWindowFocusChanged " + Boolean.toString(hasFocus));
    }
}
