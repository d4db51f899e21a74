/*
 * Splices an inline ad fragment into HTML given to loadDataWithBaseURL, at a spot chosen from a
 * percentage of the content, and adds a position-detection script and a body onLoad hook. It
 * registers a JavaScript bridge backed by an InlineAdHandler. When the page first reports full
 * progress, it inflates an ad placeholder, adds it to the parent RelativeLayout and requests an
 * ad. From then on the handler drives the placeholder's position, ad visibility and refreshes.
 * Keyword, percentage, animate and viewport-wait are read during the first load, so later changes
 * do not reach the current ad; category and tracking are read on every ad request.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveWebView;

import java.lang.ref.WeakReference;

public class VerveWebViewInternal extends WebView {
	/**
	 * Fired at most once per view, after the page first reaches full progress and the inline ad
	 * view has been built.
	 */
	public interface OnVerveWebViewInternalLoaded {
		public void onVerveWebViewInternalLoaded();
	}

	/**
	 * Implemented by InlineAdHandler, which setupInlineAdHandler installs as sizeChangedListener
	 * so onSizeChanged values reach it.
	 */
	public interface WebViewSizeChangedForJS {
		public void onWebViewSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}

	private static final boolean debugMode = false;
	private static final boolean logEnabled = false;
	private static final boolean testMode = false;

	private static final String defaultAdKeyword = "adsdkexample";
	private static final int defaultInjectPercentage = 50;
	private static final Category defaultCategory = Category.HOME_PAGE;
	/**
	 * Share of the content at which the fragment is inserted; InlineAdInjectionPosHandler turns it
	 * into a string index.
	 */
	private int injectPercentage = defaultInjectPercentage;
	private String adKeyword = defaultAdKeyword;
	private boolean limitUserTrackingEnabled = false;
	private Category adCategory = defaultCategory;

	/**
	 * Null until the first full page load; onProgressChanged, destroy and
	 * setInlineAdHandlerScrollListener use null to mean the ad was never set up.
	 */
	InlineAdView inlineAdView;
	FrameLayout inlineAdPlaceholder;
	private AdListener adListener;
	private AdClickedListener adClickedListener;
	OnVerveWebViewInternalLoaded loadedListener;

	private boolean doAnimate = false;
	private WebViewSizeChangedForJS sizeChangedListener;
	InlineAdHandler inlineAdHandler;

	/**
	 * Held weakly, so the container can be collected and get() may return null; setupInlineAdView
	 * checks before use.
	 */
	private WeakReference<VerveWebView> inlineAdContainer;
	private boolean waitForUserViewPort = false;

	/**
	 * Set once progress reaches 100 and never reset here.
	 */
	boolean loaded = false;

	/**
	 * Name the bridge object is exposed under to page script; releaseInlineAdHandler removes it by
	 * the same name.
	 */
	private static final String javascriptBridgeName = "MiddleAdAndroidBridge";

	public void setInlineAdContainer(VerveWebView adContainer) {
		this.inlineAdContainer = new WeakReference<VerveWebView>(adContainer);
	}

	public void setVerveInternalLoadListener(OnVerveWebViewInternalLoaded loadedListener) {
		this.loadedListener = loadedListener;
	}

	public VerveWebViewInternal(Context context) {
		super(context);

		initSettings();
	}

	public VerveWebViewInternal(Context context, AttributeSet attrs) {
		super(context, attrs);

		setAttributes(attrs);
		initSettings();
	}

	public VerveWebViewInternal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setAttributes(attrs);
		initSettings();
	}

	/**
	 * Reads booleans, the placement percentage and the keyword from the com.garrotor.advert
	 * namespace; an empty or absent keyword keeps the default. Skipped entirely in the layout
	 * editor.
	 */
	private void setAttributes(AttributeSet attrs) {
		if (isInEditMode()) {
			return; // Ignore
		}

		this.doAnimate = attrs.getAttributeBooleanValue("com.garrotor.advert", "animate", false);
		this.waitForUserViewPort = attrs.getAttributeBooleanValue("com.garrotor.advert", "wait_for_user_viewport", false);
		this.injectPercentage = attrs.getAttributeIntValue("com.garrotor.advert", "ad_placement", defaultInjectPercentage);

		String adKeyword = attrs.getAttributeValue("com.garrotor.advert", "ad_keyword");
		if (!TextUtils.isEmpty(adKeyword)) {
			this.adKeyword = adKeyword;
		}
	}

	public void setAdClickedListener(AdClickedListener adClickedListener) {
		this.adClickedListener = adClickedListener;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setInjectPercentage(int injectPercentage) {
		this.injectPercentage = injectPercentage;
	}

	public void setAdKeyword(String adKeyword) {
		this.adKeyword = adKeyword;
	}

	public void setLimitUserTrackingEnabled(boolean enableLimitUserTracking) {
		this.limitUserTrackingEnabled = enableLimitUserTracking;
	}

	public void setDoAnimate(boolean doAnimate) {
		this.doAnimate = doAnimate;
	}

	public void setAdCategory(Category category) {
		this.adCategory = category;
	}

	public void setWaitForUserViewPort(boolean waitForUserViewPort) {
		this.waitForUserViewPort = waitForUserViewPort;
	}

	public InlineAdHandler getInlineAdHandler() {
		return inlineAdHandler;
	}

	public InlineAdView getInlineAdView() {
		return inlineAdView;
	}

	public FrameLayout getInlineAdPlaceholder() {
		return inlineAdPlaceholder;
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String html, String mimeType, String encoding, String historyUrl) {
		// Besides rewriting the HTML, this creates inlineAdHandler and the bridge when the
		// fragment asset is non-empty; setupInlineAdView later relies on that handler.
		html = injectInlineAd(html);

		// Replaces any chrome client set earlier, on every load.
		setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				super.onProgressChanged(view, newProgress);

				// Progress can hit 100 more than once; the inlineAdView null check limits setup
				// and the loaded callback to the first time.
				if (newProgress >= 100) {

					loaded = true;
					if (inlineAdView == null) {
						setupInlineAdView();
						if (loadedListener != null) {
							loadedListener.onVerveWebViewInternalLoaded();
						}
					}
				}
			}
		});

		super.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
		// Needed for the injected detection script and the bridge calls.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadWithOverviewMode(false);
	}

	@SuppressLint("AddJavascriptInterface")
	private void setupInlineAdHandler(boolean animate) {
		// The handler gets this view plus the animate and viewport-wait flags as they stand now;
		// later setter calls do not reach it.
		inlineAdHandler = new InlineAdHandler(this, animate, waitForUserViewPort);
		JSWebInterface webinterface = new JSWebInterface(inlineAdHandler);
		this.addJavascriptInterface(webinterface, javascriptBridgeName);

		// hook up the view size change events to the sizeChangedListener so it can pass it on to the ad
		sizeChangedListener = inlineAdHandler;
	}

	/*
	 * Create a new inline ad view, add it to the view hierarchy to be ready for an ad
	 * Hook into the ad listeners
	 * Finally, fire a request for a new ad
	 * NB: the parent of this web view must be a RelativeLayout
	 */
	final void setupInlineAdView() {

		// Inflated without a root, so the placeholder's layout params come only from the ones
		// passed to addView below.
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.rectangle_adview_inline, null);
		inlineAdPlaceholder = (FrameLayout) rootView;

		inlineAdView = ((InlineAdView) rootView.findViewById(R.id.adview_rectangle));
		inlineAdView.setAdKeyword(adKeyword);

		// hide the ad view until an ad is loaded
		inlineAdView.setVisibility(View.INVISIBLE);

		inlineAdView.setOnInlineAdLoadedListener(new InlineAdView.OnInlineAdLoadedListener() {

			@Override
			public void onInlineAdLoaded() {
				// Once the ad view has an ad, the handler is told it may show it.
				inlineAdHandler.setCanShowAd2();
			}

		});

		inlineAdView.setAdResizeCallback(inlineAdHandler);

		inlineAdView.setListeners(adClickedListener, adListener);

		if (inlineAdContainer != null && inlineAdContainer.get() != null) {
			inlineAdView.setViewInteraction(inlineAdContainer.get());
		}

		inlineAdHandler.setPositionListener(new InlineAdHandler.PositionListener() {

			// ViewPropertyAnimator's x and y need API 12; older devices jump straight to the
			// position.
			private final boolean animationSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;

			@Override
			public void onPositionChanged(final int x, final int y, final boolean animateMove) {
				// Posting queues the move on the placeholder's UI thread, so the handler may call
				// this from any thread.
				inlineAdPlaceholder.post(new Runnable() {
					@Override
					public void run() {

						if (animateMove && animationSupported) {

							inlineAdPlaceholder.animate()
								.x(x)
								.y(y);

						} else {

							inlineAdPlaceholder.setX(x);
							inlineAdPlaceholder.setY(y);
						}
					}
				});
			}
		});

		// Full width, height from content, pinned to the parent's left edge; the position listener
		// then sets x and y.
		RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

		wvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		((RelativeLayout) this.getParent()).addView(inlineAdPlaceholder, wvLayoutParams);

		// Each handler refresh builds a fresh request, so category and tracking changes made since
		// the last one apply.
		inlineAdHandler.setRefreshListener(new InlineAdHandler.RefreshListener() {

			@Override
			public void onRefresh() {
				requestInlineAd();
			}

		});

		requestInlineAd();
	}

	final void requestInlineAd() {

		// A new request per call carries the current category and tracking flag.
		AdRequest request = new AdRequest();
		request.setCategory(adCategory);
		request.setLimitUserTrackingEnabled(limitUserTrackingEnabled);
		inlineAdView.requestAd(request);
	}

	/*
	 * Add our injection marker and the SDK JavaScript check to the iframe
	 */
	private String injectInlineAd(String content) {
		// The fragment asset is read again on every load.
		String inlineAdFragment = Utils.readAsset(getContext(), "v2_story_inline_fragment_internal.html");

		if (!TextUtils.isEmpty(inlineAdFragment) && !TextUtils.isEmpty(content)) {
			if (!Utils.isTablet(getContext()) && !Utils.isLandscape(getContext())) {
				// On phones in portrait, group 1 keeps the div text up to style=, and the quoted
				// value is replaced with auto left and right margins, centring the ad.
				inlineAdFragment = inlineAdFragment.replaceFirst(
					"(<div.*style\\s*=\\s*)['\"].*['\"]",
					"$1" + "\"margin-left: auto; margin-right: auto;\"");
			}
		}

		InlineAdInjectionPosHandler posHandler = new InlineAdInjectionPosHandler(content);
		// -1 means no usable spot, and the content is left without the fragment.
		int pos = posHandler.getInjectionPositionForPercentage(injectPercentage);
		if (pos != -1) {
			StringBuilder s = new StringBuilder(content);
			s.insert(pos, (inlineAdFragment != null ? inlineAdFragment : ""));
			content = s.toString();
		}

		if (!TextUtils.isEmpty(inlineAdFragment)) {
			// Only added when the fragment exists. The literal tags "<head>" and "<body>" are
			// matched, so tags carrying attributes are left unchanged; the body becomes <body
			// onLoad="bodyOnLoad(true)">.
			content = content.replace("<head>",
				"<head>\n<script type=\"text/javascript\" src=\"file:///android_asset/v2_detect_ad_pos_script_internal.js\"></script>")
				.replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", Boolean.valueOf(true)));
			// Created once and reused on later loads.
			if (inlineAdHandler == null) {
				setupInlineAdHandler(doAnimate);
			}
		}

		return content;
	}

	public void setInlineAdHandlerScrollListener(VerveWebView adWebView) {
		// Does nothing until the inline ad view exists.
		if (inlineAdView != null) {
			adWebView.setScrollListener(inlineAdHandler);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Null before the handler exists and after release.
		if (sizeChangedListener != null) {
			sizeChangedListener.onWebViewSizeChanged(w, h, ow, oh);
		}
	}

	@Override
	public void destroy() {
		// The handler and bridge are dropped before the placeholder is detached and the WebView
		// destroyed.
		releaseInlineAdHandler();

		// A non-null ad view means the placeholder was added to the parent during setup.
		if (inlineAdView != null) {
			ViewGroup viewGroup = (ViewGroup) inlineAdPlaceholder.getParent();
			viewGroup.removeView(inlineAdPlaceholder);
		}

		super.destroy();
	}

	/**
	 * Clears the handler's listeners, removes the bridge and stops size forwarding; the ad view
	 * and placeholder fields stay set.
	 */
	private void releaseInlineAdHandler() {
		if (inlineAdHandler != null) {
			inlineAdHandler.clearListeners();
			this.removeJavascriptInterface(javascriptBridgeName);
			this.sizeChangedListener = null;
			this.inlineAdHandler = null;
		}
	}

	public int getInjectPercentage() {
		return injectPercentage;
	}

	public String getAdKeyword() {
		return adKeyword;
	}

	public boolean isLimitUserTrackingEnabled() {
		return limitUserTrackingEnabled;
	}

	public Category getAdCategory() {
		return adCategory;
	}

	public boolean isDoAnimate() {
		return doAnimate;
	}

	public boolean isWaitForUserViewPort() {
		return waitForUserViewPort;
	}
}
