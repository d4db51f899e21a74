/*
 * Hosts one ad at a time. requestAd snapshots the view's settings into an AdRequestTask, which
 * builds the request URL and calls the server on a pool thread. Its onPostExecute hands the result
 * back to onRequestFinished on the main thread, and only the task stored in requestTask may
 * deliver. A response with an ad goes to showAd, which replaces any previous web view, wires the
 * MRAID and VRVSDK bridges to a fresh AdWebView and loads the templated markup. Page loads and
 * taps come back through InlineWebViewClient, and destroy releases the web view, the bridges and
 * the view tree listeners.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdTouchZone;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AdWebViewClient;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.ExpandedAdActivity;
import com.garrotor.advert.internal.ExpandedAdClickListenerObserver;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.advert.internal.MRAIDViewScrollListener;
import com.garrotor.advert.internal.MRAIDVisibilityCheck;
import com.garrotor.advert.internal.URLRequestHelper;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.VRVSDKBridge;
import com.garrotor.advert.internal.VRVSDKBridgeResponseHelper;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.internal.vrvtypes.ResizeBounds;
import com.garrotor.advert.resources.HtmlTemplate;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Shows banner ads. {@link #requestAd(AdRequest)} asks the ad server (see {@link VerveAdApi}) for an
 * ad of the view's size; the ad markup is shown in an MRAID/VRVSDK web view inside this view and
 * the {@link AdListener} is told how the request ended.
 */
public class AdView extends FrameLayout implements Ad {

	/**
	 * XML namespace from which the two-argument constructor reads the ad_keyword layout attribute.
	 */
	private static final String ATTRS_NAMESPACE = "com.garrotor.advert";
	/**
	 * Marker in an HTML template that wrapInTemplate replaces with the ad markup; a template
	 * lacking it is not used.
	 */
	private static final String TEMPLATE_CONTENT = "###CONTENT###";

	/**
	 * Drives both the request's WxH size string and the banner web view height; setAdSize ignores
	 * null, so this is never null.
	 */
	protected AdSize adSize = AdSize.BANNER;
	/**
	 * Set for the view of an interstitial (see InterstitialAd): its ad fills the screen.
	 */
	FullscreenAdSize fullscreenAdSize = null;

	/**
	 * Supplies the ad server URL, which is read again at each requestAd.
	 */
	private final VerveAdApi api;
	private String adKeyword;
	/**
	 * Keeps insertion order; AdRequestTask copies it when created, so later changes only affect
	 * the next request.
	 */
	private final Map<String, String> customKeywords = new LinkedHashMap<String, String>();
	private boolean listingMode = false;

	private AdListener adListener;
	private AdClickedListener adClickedListener;
	private OnLeaveApplicationListener onLeaveAppListener;
	private MRAIDListener mraidListener;
	private AdRequestNewBoundsCallback adResizeCallback;
	/**
	 * Held weakly so the ad does not keep the scroll view alive; get() may return null.
	 */
	private WeakReference<VerveWebView> viewInteraction = new WeakReference<VerveWebView>(null);
	/**
	 * Kept in step with adClickedListener by setAdClickedListener, and handed to the expanded ad
	 * screen in expand.
	 */
	private final ExpandedAdClickListenerObserver clickListenerObserver = new ExpandedAdClickListenerObserver(null);

	/**
	 * The only task whose result is accepted; null when no request is running.
	 */
	private AdRequestTask requestTask;
	private AdRequest lastRequest;
	/**
	 * Response of the ad now in the web view; read for styling metadata and the loaded
	 * notification, and cleared by destroyWebView.
	 */
	private AdResponse shownResponse;
	private AdWebView webView;
	private MRAIDBridge mraidBridge;
	private VRVSDKBridge vrvsdkBridge;
	/**
	 * Makes adLoaded fire once per shown ad, though the page may finish loading more than once.
	 */
	private boolean adLoadedNotified;
	private MRAIDViewScrollListener scrollListener;
	private MRAIDVisibilityCheck visibilityCheck;

	public AdView(Context context) {
		super(context);
		this.api = new VerveAdApi();
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.api = new VerveAdApi();
		// Layout attributes are skipped in the editor preview; a missing attribute leaves
		// adKeyword null.
		if (attrs != null && !isInEditMode()) {
			String keyword = attrs.getAttributeValue(ATTRS_NAMESPACE, "ad_keyword");
			if (keyword != null) {
				adKeyword = keyword;
			}
		}
	}

	public AdView(Context context, VerveAdApi api) {
		super(context);
		// A null api falls back to a default one, so api is never null.
		this.api = api != null ? api : new VerveAdApi();
	}

	/* Settings */

	public void setAdKeyword(String adKeyword) {
		this.adKeyword = adKeyword;
	}

	public String getAdKeyword() {
		return adKeyword;
	}

	public void setAdSize(AdSize adSize) {
		if (adSize != null) {
			this.adSize = adSize;
		}
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void addCustomKeywords(String key, String value) {
		customKeywords.put(key, value);
	}

	public void clearCustomKeywords() {
		customKeywords.clear();
	}

	/**
	 * In listing mode (the ad is an item of a list) the ad may neither expand nor resize.
	 */
	public void setListingMode(boolean listingMode) {
		this.listingMode = listingMode;
	}

	public boolean isListingMode() {
		return listingMode;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void setAdClickedListener(AdClickedListener adClickedListener) {
		this.adClickedListener = adClickedListener;
		clickListenerObserver.update(adClickedListener);
	}

	public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
		this.onLeaveAppListener = onLeaveAppListener;
	}

	public void setMraidListener(MRAIDListener mraidListener) {
		this.mraidListener = mraidListener;
		// A bridge exists only while an ad is shown; the next showAd passes the listener to its
		// new bridge.
		if (mraidBridge != null) {
			mraidBridge.setMraidListener(mraidListener);
		}
	}

	public void setAdResizeCallback(AdRequestNewBoundsCallback adResizeCallback) {
		this.adResizeCallback = adResizeCallback;
	}

	public boolean isAdResizeCallbackSet() {
		return adResizeCallback != null;
	}

	/**
	 * The scroll view the ad is shown in, whose scrolling the ad may follow.
	 */
	public void setViewInteraction(VerveWebView verveWebView) {
		this.viewInteraction = new WeakReference<VerveWebView>(verveWebView);
	}

	public MRAIDBridge getMraidBridge() {
		return mraidBridge;
	}

	/* Requesting */

	/**
	 * Asks the ad server for an ad; a request still running is cancelled first.
	 */
	@Override
	public void requestAd(AdRequest adRequest) {
		// Cancelling first keeps at most one task live, and any late result of the old one is
		// dropped by onRequestFinished.
		cancelAdRequest();
		// With the SDK off, the error is reported at once and no task is made.
		if (!VerveAdSDK.isOn(getContext())) {
			notifyError(new AdError(AdError.Error.INTERNAL_ERROR, new IllegalStateException("The ad SDK is turned off")));
			return;
		}
		AdRequest request = adRequest != null ? adRequest : new AdRequest();
		lastRequest = request;
		// The task copies the keyword, the sizes and the custom keywords now, on the calling
		// thread.
		requestTask = new AdRequestTask(this, request, api.getAdServerUrl());
		try {
			// A full pool throws here; the task is dropped and the listener gets an internal error
			// instead of waiting forever.
			requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			requestTask = null;
			notifyError(new AdError(AdError.Error.INTERNAL_ERROR, e));
		}
	}

	@Override
	public void cancelAdRequest() {
		if (requestTask != null) {
			requestTask.cancelRequest();
			requestTask = null;
		}
	}

	/**
	 * Runs on the main thread from onPostExecute. An error takes precedence over the response. A
	 * response without an ad only reaches onNoAdReturned, and the ad already shown stays in place.
	 */
	final void onRequestFinished(AdRequestTask task, AdResponse response, AdError error) {
		if (task != requestTask) {
			return; // cancelled or replaced
		}
		// Cleared before the listener is told, so a listener may call requestAd again at once.
		requestTask = null;
		if (error != null) {
			notifyError(error);
		} else if (!response.hasAd()) {
			if (adListener != null) {
				adListener.onNoAdReturned(response);
			}
		} else {
			showAd(response);
		}
	}

	private void notifyError(AdError error) {
		Logger.logDebug("Ad request failed: " + error);
		if (adListener != null) {
			adListener.onAdError(error);
		}
	}

	/* Showing */

	private Activity findActivity() {
		// Walks down the ContextWrapper chain: a ContextThemeWrapper around an Activity yields
		// that Activity, while an application context or a chain with no Activity gives null.
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	private void showAd(AdResponse response) {
		Activity activity = findActivity();
		if (activity == null) {
			notifyError(new AdError(AdError.Error.INTERNAL_ERROR, new IllegalStateException("AdView needs an Activity context")));
			return;
		}
		// Tears down the previous ad's bridges and web view before new ones are made, so at most
		// one ad web view is a child.
		destroyWebView();

		shownResponse = response;
		// Reset for the new ad, so onAdLoaded fires again for it.
		adLoadedNotified = false;
		webView = new AdWebView(activity);
		// Interstitial whenever fullscreenAdSize is set, the same field that picks the full height
		// and the fullscreen template.
		mraidBridge = new MRAIDBridge(fullscreenAdSize != null ? MRAIDBridge.AdType.INTERSTITIAL : MRAIDBridge.AdType.INLINE, this, webView);
		mraidBridge.setMraidListener(mraidListener);
		webView.setMraidBridge(mraidBridge);
		webView.setWebChromeClient(new com.garrotor.advert.internal.webvideo.VideoWebChromeClient(webView));
		webView.setWebViewClient(new InlineWebViewClient(this, mraidBridge));
		// The JavaScript interfaces are added before the markup is loaded, so the ad's script
		// finds them when it starts.
		mraidBridge.initJavascriptInterface(webView);
		vrvsdkBridge = new VRVSDKBridge(this, webView, VRVSDKBridgeResponseHelper.generateLocationInfo(lastRequest));
		vrvsdkBridge.initJavascriptInterface(webView);

		addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webViewHeight()));

		String html = wrapInTemplate(response);
		// The request URL serves as the base URL, so relative links in the markup resolve against
		// it.
		webView.loadDataWithBaseURL(response.getRequestUrl(), html, "text/html", "UTF-8", null);

		// The tree observers are added once per view rather than once per ad, and only destroy
		// removes them.
		if (scrollListener == null) {
			scrollListener = new MRAIDViewScrollListener(this);
			visibilityCheck = new MRAIDVisibilityCheck(this);
			getViewTreeObserver().addOnScrollChangedListener(scrollListener);
			getViewTreeObserver().addOnGlobalLayoutListener(visibilityCheck);
		}
	}

	/**
	 * @return the height of the ad's web view: the banner's height, or the whole view for an
	 * interstitial
	 */
	private int webViewHeight() {
		// For example, a banner 50 dip high at density 2.0 gives a 100 px web view; fullscreen
		// uses MATCH_PARENT.
		return fullscreenAdSize != null ? ViewGroup.LayoutParams.MATCH_PARENT : Utils.pixFromDip(getContext(), adSize.getHeight());
	}

	/**
	 * Puts the ad markup into the HTML template of the ad's type and size; without a template the
	 * markup is shown as is.
	 */
	private String wrapInTemplate(AdResponse response) {
		// Fullscreen templates are chosen by device only. Otherwise the response's ad type picks
		// the family and the size picks the variant: MEDIUM_RECTANGLE gives rectangle,
		// TABLET_BANNER gives tablet, and any other size gives phone. For example, a TRACKING
		// response for TABLET_BANNER uses the tablet tracking template. Every occurrence of the
		// marker is replaced.
		Context context = getContext();
		boolean rectangle = adSize == AdSize.MEDIUM_RECTANGLE;
		boolean phone = adSize != AdSize.TABLET_BANNER;
		String template;
		if (fullscreenAdSize != null) {
			template = fullscreenAdSize == FullscreenAdSize.TABLET ? HtmlTemplate.getTabletFullscreenRawHtml(context)
					: HtmlTemplate.getPhoneFullscreenRawHtml(context);
		} else switch (response.getAdType()) {
			case REGULAR:
				template = rectangle ? HtmlTemplate.getRectangleRegularHtml(context, false)
						: phone ? HtmlTemplate.getPhoneRegularHtml(context, false) : HtmlTemplate.getTabletRegularHtml(context, false);
				break;
			case TRACKING:
				template = rectangle ? HtmlTemplate.getRectangleTrackingAdHtml(context, false)
						: phone ? HtmlTemplate.getPhoneTrackingAdHtml(context, false) : HtmlTemplate.getTabletTrackingAdHtml(context, false);
				break;
			// Any ad type other than REGULAR and TRACKING uses the raw templates.
			default:
				template = rectangle ? HtmlTemplate.getRectangleRawHtml(context, false)
						: phone ? HtmlTemplate.getPhoneRawHtml(context, false) : HtmlTemplate.getTabletRawHtml(context, false);
		}
		if (template == null || !template.contains(TEMPLATE_CONTENT)) {
			return response.getContent();
		}
		return template.replace(TEMPLATE_CONTENT, response.getContent());
	}

	/**
	 * Called once the ad's page has loaded in the web view.
	 */
	protected void adLoaded(AdResponse adResponse) {
		if (adListener != null) {
			adListener.onAdLoaded(adResponse);
		}
	}

	/**
	 * Called by InlineWebViewClient each time a page finishes: listeners get onAdLoaded once and
	 * onAdPageFinished every time. A null shownResponse means the ad was destroyed meanwhile.
	 */
	final void onAdPageFinished() {
		if (!adLoadedNotified && shownResponse != null) {
			adLoadedNotified = true;
			adLoaded(shownResponse);
		}
		if (adListener != null) {
			adListener.onAdPageFinished();
		}
	}

	/**
	 * A click in the ad: the app's click listener may take it, else the url is opened (SMS, phone
	 * or browser) and the app is told it is left.
	 */
	final boolean onAdUrlClicked(String url) {
		// A true result tells the web view the load was handled and must not happen inside it; a
		// null url is left to the web view.
		if (url == null) {
			return false;
		}
		// A listener that returns true takes the click: no opener runs and leaving the app is not
		// reported.
		if (adClickedListener != null && adClickedListener.onAdClicked(this, Uri.parse(url))) {
			return true;
		}
		// The openers report leaving the app through this listener, on to onLeaveAppListener.
		UrlOpener.UrlOpenerListener listener = new UrlOpener.UrlOpenerListener() {
			@Override
			public void onLeaveApplication() {
				AdView.this.onLeaveApplication();
			}
		};
		// Openers are added in SMS, phone, browser order, and handleUrl's answer is returned as
		// is.
		UrlHandler handler = new UrlHandler();
		handler.addUrlOpener(new SMSUrlOpener(getContext(), listener));
		handler.addUrlOpener(new TelUrlOpener(getContext(), listener));
		handler.addUrlOpener(new BrowserUrlOpener(getContext(), listener));
		return handler.handleUrl(url);
	}

	/* MRAID */

	public boolean isHardwareAccelerationEnabled() {
		return isHardwareAccelerated();
	}

	/**
	 * Opens the ad in the expanded ad screen: the url's page in a new web view, or this ad's web
	 * view itself when no url is given.
	 * @return whether the expanded screen was started
	 */
	public boolean expand(String url) {
		// Needs an Activity, a bridge and a web view, or it returns false and starts nothing. With
		// a url, the expanded screen gets the url and no web view; without one, it gets this ad's
		// web view and no url. The bridge and clickListenerObserver go along in both cases.
		Activity activity = findActivity();
		if (activity == null || mraidBridge == null || webView == null) {
			return false;
		}
		boolean inline = url == null || url.length() == 0;
		ExpandedAdActivity.ExpandedAdActivityData data = new ExpandedAdActivity.ExpandedAdActivityData(
				mraidBridge, inline ? null : url, inline ? webView : null, clickListenerObserver);
		activity.startActivity(AdActivity.createIntent(activity, Activities.EXPANDED_AD_ACTIVITY, data, false));
		return true;
	}

	/**
	 * Resizes the ad's web view to the MRAID resize properties (size and offset in dips).
	 * @return whether the web view was resized
	 */
	public boolean resizeWebView() {
		// Each dip value goes through pixFromDip: 300x250 dip with offset 10,0 at density 2.0
		// gives 600x500 px with margins 20,0. A zero or negative width or height is refused.
		if (mraidBridge == null || webView == null) {
			return false;
		}
		ResizeProperties properties = mraidBridge.getResizePropertiesObj();
		if (properties == null || properties.getWidth() <= 0 || properties.getHeight() <= 0) {
			return false;
		}
		Context context = getContext();
		LayoutParams params = new LayoutParams(Utils.pixFromDip(context, properties.getWidth()), Utils.pixFromDip(context, properties.getHeight()));
		params.leftMargin = Utils.pixFromDip(context, properties.getOffsetX());
		params.topMargin = Utils.pixFromDip(context, properties.getOffsetY());
		webView.setLayoutParams(params);
		// Clipping is turned off when the ad may go offscreen, so the moved web view can still
		// draw outside this view.
		setClipChildren(!properties.isAllowOffscreen());
		return true;
	}

	/**
	 * The ad closed its expanded or resized state: the web view goes back to the banner's size.
	 */
	public void onMraidClose() {
		// Reset only while the web view is still this view's child; a web view that now sits
		// elsewhere keeps its layout.
		if (webView != null && webView.getParent() == this) {
			webView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webViewHeight()));
		}
	}

	public void onLeaveApplication() {
		if (onLeaveAppListener != null) {
			onLeaveAppListener.onLeaveApplication();
		}
	}

	/* VRVSDK */

	public void setBackgroundTransparent() {
		setBackgroundColor(android.graphics.Color.TRANSPARENT);
		if (webView != null) {
			webView.setBackgroundTransparent();
		}
	}

	public boolean getMediaPlaybackRequiresUserAction() {
		// False when no web view is shown.
		return webView != null && webView.getSettings().getMediaPlaybackRequiresUserGesture();
	}

	public void setTouchIgnoreZones(List<AdTouchZone> zones) {
		if (webView != null) {
			webView.setTouchIgnoreZones(zones);
		}
	}

	public boolean isStylingMetadataSet() {
		return shownResponse != null && shownResponse.getStyling() != null;
	}

	public JSONObject getStylingMetadata() {
		return shownResponse != null ? shownResponse.getStyling() : null;
	}

	/**
	 * Hands the ad's request for new bounds to the resize callback; its answer goes back to the ad.
	 */
	public void invokeAdResizeCallback(ResizeBounds bounds, boolean animate, final String callbackId) {
		// With no callback set, the ad's request gets no answer. The bridge is read only when the
		// app completes, which may be after destroyWebView; a null bridge then drops the answer. A
		// refusal carries an error text and a success carries none.
		if (adResizeCallback == null) {
			return;
		}
		adResizeCallback.onAdRequestNewBounds(bounds, animate, new CompletionHandler() {
			@Override
			public void complete(boolean success, ResizeBounds maxBounds) {
				if (vrvsdkBridge != null) {
					vrvsdkBridge.sendBoundsRequestCallback(success, success ? null : "Bounds not accepted.", maxBounds, callbackId);
				}
			}
		});
	}

	/* Lifecycle */

	public void pause() {
		// Forwards only to a shown ad; onPause and onResume are plain aliases of these.
		if (webView != null) {
			webView.onActivityPause();
		}
	}

	public void resume() {
		if (webView != null) {
			webView.onActivityResume();
		}
	}

	public void onPause() {
		pause();
	}

	public void onResume() {
		resume();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (mraidBridge != null) {
			mraidBridge.appOnAdViewVisibilityChanged(visibility);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mraidBridge != null) {
			mraidBridge.appOnSizeChanged(w, h);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mraidBridge != null) {
			// The bridges are told before the superclass detaches the view.
			mraidBridge.onAdViewDetached();
		}
		if (vrvsdkBridge != null) {
			vrvsdkBridge.onAdViewDetached();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Cancels the request and destroys the ad shown.
	 */
	public void destroy() {
		// After this, only a new requestAd and showAd bring back an ad and the tree observers.
		cancelAdRequest();
		if (scrollListener != null) {
			getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
			getViewTreeObserver().removeOnGlobalLayoutListener(visibilityCheck);
			scrollListener = null;
			visibilityCheck = null;
		}
		destroyWebView();
	}

	/**
	 * The bridges are released before the web view is removed and destroyed, and every field is
	 * nulled so later calls see no ad.
	 */
	private void destroyWebView() {
		if (mraidBridge != null) {
			mraidBridge.onAdViewDestroyed();
			mraidBridge = null;
		}
		if (vrvsdkBridge != null) {
			vrvsdkBridge.destroyAudioVolumeObserver();
			vrvsdkBridge = null;
		}
		if (webView != null) {
			removeView(webView);
			webView.onActivityDestroy();
			webView.destroy();
			webView = null;
		}
		shownResponse = null;
	}

	/**
	 * The web view client of the banner's web view: the MRAID ad is ready when its page has
	 * loaded, and links it opens are clicks.
	 */
	private static class InlineWebViewClient extends AdWebViewClient {
		/**
		 * Weak so the web view's client does not keep a destroyed AdView alive.
		 */
		private final WeakReference<AdView> adViewRef;

		InlineWebViewClient(AdView adView, MRAIDBridge bridge) {
			super(bridge);
			this.adViewRef = new WeakReference<AdView>(adView);
		}

		@Override
		public MRAIDBridge.InternalState getMraidLoadedState() {
			return MRAIDBridge.InternalState.DEFAULT;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The base client's handling runs before the AdView is told.
			super.onPageFinished(view, url);
			AdView adView = adViewRef.get();
			if (adView != null) {
				adView.onAdPageFinished();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// In this overload every navigation counts as a click; with the AdView gone, the web
			// view loads it.
			AdView adView = adViewRef.get();
			return adView != null && adView.onAdUrlClicked(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Sub-frame loads and loads without a user gesture are left to the web view; a null
			// request falls through with a null url, which onAdUrlClicked refuses.
			if (request != null && (!request.isForMainFrame() || !request.hasGesture())) {
				return false; // not a tap in the ad: let the web view load it
			}
			String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
			AdView adView = adViewRef.get();
			return adView != null && adView.onAdUrlClicked(url);
		}
	}

	/**
	 * Sends an ad request to the ad server off the main thread.
	 */
	static class AdRequestTask extends AsyncTask<Void, Void, Void> implements URLRequestHelper.URLRequestHandler {
		/**
		 * Held weakly and used only in onPostExecute, so a pending request does not keep the view
		 * alive.
		 */
		private final WeakReference<AdView> adViewRef;
		private final Context appContext;
		private final AdRequest request;
		private final String requestUrlBase;
		private final String keyword;
		private final AdSize adSize;
		private final FullscreenAdSize fullscreenAdSize;
		private final Map<String, String> customKeywords;
		/**
		 * Volatile because it is written on the pool thread and read by cancelRequest on the main
		 * thread.
		 */
		private volatile URLRequestHelper helper;
		/**
		 * These results are written by doInBackground and the handler methods, and read in
		 * onPostExecute.
		 */
		private String url;
		private AdResponse response;
		private AdError error;

		AdRequestTask(AdView adView, AdRequest request, String adServerUrl) {
			this.adViewRef = new WeakReference<AdView>(adView);
			// The application context, so the task does not hold on to the Activity.
			this.appContext = adView.getContext().getApplicationContext();
			this.request = request;
			this.requestUrlBase = adServerUrl;
			this.keyword = adView.adKeyword;
			this.adSize = adView.adSize;
			this.fullscreenAdSize = adView.fullscreenAdSize;
			// Settings are copied on the main thread, the custom keywords into a new map, so the
			// pool thread never reads the AdView's fields.
			this.customKeywords = new LinkedHashMap<String, String>(adView.customKeywords);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A failure to set the user id is only logged, and the request goes on.
			try {
				new DeviceIdUtils().setRequestUID(request, appContext);
			} catch (Exception e) {
				Logger.logWarning("Cannot set the user id: " + e.getMessage());
			}
			try {
				url = request.buildUrl(appContext, requestUrlBase, keyword, requestSize(), customKeywords);
				helper = new URLRequestHelper(this, new URL(url));
			} catch (Exception e) {
				// A URL that cannot be built or parsed ends as INVALID_REQUEST, with no network
				// call.
				error = new AdError(AdError.Error.INVALID_REQUEST, e);
				return null;
			}
			if (!isCancelled()) {
				// This task is the helper's handler: the methods below set response or error. A
				// cancel that comes before this point skips the call.
				helper.doRequest();
			}
			return null;
		}

		/**
		 * @return the size of the ad asked for, e.g. "320x50"; fullscreen ads fill a phone
		 * (320x480) or tablet (768x1024) screen
		 */
		private String requestSize() {
			if (fullscreenAdSize != null) {
				return fullscreenAdSize == FullscreenAdSize.TABLET ? "768x1024" : "320x480";
			}
			return adSize.getWidth() + "x" + adSize.getHeight();
		}

		void cancelRequest() {
			// cancel(false) does not interrupt the pool thread; cancelling the helper stops a
			// request already running. helper is still null if the URL is not built yet.
			cancel(false);
			URLRequestHelper h = helper;
			if (h != null) {
				h.cancel();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			AdView adView = adViewRef.get();
			// Cancelled tasks never call back, and a collected AdView drops the result.
			if (adView != null && !isCancelled()) {
				adView.onRequestFinished(this, response, error);
			}
		}

		@Override
		public void onBadResponse(Exception e) {
			// An empty answer is the server's way to say it has no ad.
			if (e.getMessage() != null && e.getMessage().startsWith("Empty response")) {
				// Matched by message prefix: an exception whose message starts with "Empty
				// response" becomes a response parsed from a null body.
				response = AdResponse.parse(url, null, null);
			} else {
				error = new AdError(AdError.Error.BAD_RESPONSE, e);
			}
		}

		@Override
		public void onInvalidRequest(Exception e) {
			// The helper's invalid request is reported as a network error, unlike a bad URL, which
			// is INVALID_REQUEST.
			error = new AdError(AdError.Error.NETWORK_ERROR, e);
		}

		@Override
		public void onCanceled(Exception e) {
			error = new AdError(AdError.Error.CANCELED, e);
		}

		@Override
		public void onResponseSuccessful(String body, String contentType) {
			response = AdResponse.parse(url, body, contentType);
		}
	}
}
