/*
 * Hosts video ad creatives in a WebView and connects it to three viewability trackers: IAS through
 * iasSession, Moat and DV. Their enabled flags and the DV key are read once, at construction, from
 * the SDK Configuration. The public constructor records the Activity, then setupTracking registers
 * the view with a VideoContext, builds the VideoHandler and starts or stops DV, and
 * configureWebSettings adjusts the WebView settings. Later, setActivityContext and
 * loadDataWithBaseURL bind IAS and, depending on whether the ad is regular, interstitial or
 * splash, Moat and DV to the current activity. Host activity lifecycle calls go to the
 * VideoHandler, and destroy ends tracking before it clears the activity.
 */
package com.garrotor.advert.internal.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valsalor.dvsdk.DVSDK;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.LoggerMode;
import com.aldevio.avid.library.a.f.c_2;
import com.aldevio.avid.library.a.f.d_2;
import com.aldevio.avid.library.a.f.f;
import com.moat.analytics.mobile.vrv.MoatFactory;
import com.moat.analytics.mobile.vrv.WebAdTracker;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ViewabilityConfig;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class VideoWebView extends WebView {

	private static final String testKeyword = "TEST KEYWORD";

	private VideoHandler videoHandler;
	private VideoWebChromeClient chromeClient;

	/**
	 * Starts as an empty reference, so get() returns null until setFullscreenActivityContext runs,
	 * and the view never keeps the fullscreen context alive on its own.
	 */
	private WeakReference<Context> fullscreenContext = new WeakReference<Context>(null);

	/**
	 * True only between pauseNow and the next resume, so resume skips onResume when the view was
	 * never paused.
	 */
	private boolean paused = false;
	private boolean destroyed = false;
	private boolean interstitial = false;
	/**
	 * When set, every IAS, Moat and DV binding below is skipped. setIsSplashAd and
	 * setIsInterstitial keep this flag and interstitial mutually exclusive.
	 */
	private boolean splashAd = false;
	private boolean sampleKeyword = false;
	/**
	 * These four keep their defaults (all disabled, empty key) when the configuration cannot be
	 * read, so no tracker starts.
	 */
	private boolean iasEnabled = false;
	private boolean moatEnabled = false;
	private boolean dvEnabled = false;
	private String dvApiKey = "";
	private d_2 iasSession;
	private f avidPartner;
	private FrameLayout sampleFrame;
	private TextView sampleLabel;

	/**
	 * Set by the constructor, replaced by setActivityContext and set to null by destroy.
	 * getAppContext and the no-argument pause overloads dereference it, so they must not run after
	 * destroy.
	 */
	protected Activity activity;

	private VideoWebViewAvidListener avidListener;

	public void setAvidListener(VideoWebViewAvidListener avidListener) {
		this.avidListener = avidListener;
	}

	public void onExpand(Activity act) {

		// onExpand binds the session to the activity passed in, while onCollapse binds it back to
		// the stored activity.
		if(iasEnabled && !splashAd) {
			if( iasSession != null ){
				iasSession.a(this, act);
			} else {
				AdSdkLogger.logDebug("onExpand: Ias session null!");
			}
		}
	}

	public void onCollapse() {
		if(iasEnabled && !splashAd) {

			if( iasSession != null ){
				iasSession.a(this, activity);
			} else {
				AdSdkLogger.logDebug("onCollapse: Ias session null!");
			}
		}
	}

	public VideoWebView(Activity context) {
		super(VideoFactory.a(context.getApplicationContext()));

		// Must be assigned before setupTracking, because the DV init and getAppContext there
		// dereference activity.
		this.activity = context;

		setupTracking();
		configureWebSettings();
	}

	protected VideoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		throw new IllegalStateException("VideoWebView - Don't use this constructor!");
	}

	protected VideoWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		throw new IllegalStateException("VideoWebView - Don't use this constructor!");
	}

	/**
	 * Runs inside the constructor, so splashAd and sampleKeyword are still false here. The IAS
	 * checks therefore cannot be skipped by the splash flag yet, and updateSampleFrame does
	 * nothing at this point.
	 */
	private void setupTracking(){
		Context context = getContext();
		if (context instanceof VideoContext) {
			((VideoContext) context).setVideoWebView(this);
		}

		// Flags must be loaded before the DV branch below reads dvEnabled.
		readViewabilityConfig();

		videoHandler = VideoFactory.a(getAppContext(), this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		if(dvEnabled) {
			if(!DVSDK.isInitialized()) {
				// First use in the process: DvInitCallback later calls startDvSession(true), which
				// only starts measuring because init already ran.
				DVSDK.init(activity, dvApiKey, new DvInitCallback(this));
			} else {
				startDvSession(false);
			}
		} else {
			// A static call, not tied to this view, made whenever this ad has DV disabled.
			DVSDK.stopTracking();
			AdSdkLogger.logDebug("DV - Stopped DV SDK!");

		}

		avidPartner = new f("3.3.4", false);

		updateSampleFrame();
	}

	/**
	 * With initOnly false, tracking is resumed first when DVSDK is not running. With true, as
	 * after DvInitCallback, only measuring starts. startDVMeasuring still checks isRunning itself.
	 */
	private void startDvSession(boolean initOnly) {
		if(!initOnly) {
			if(!DVSDK.isRunning()) {
				DVSDK.resumeTracking(getAppContext(), dvApiKey, new DvInitCallback(this));
				AdSdkLogger.logDebug("DV - Resumed DV SDK!");
			} else {
				AdSdkLogger.logDebug("DV - Already initialized and running!");
			}
		}

		startDVMeasuring(activity);
	}

	private void readViewabilityConfig(){
		try {
			Configuration conf = loadConfiguration(getContext());
			ViewabilityConfig viewabilityConfig = conf.getViewabilityConfig();

			iasEnabled = viewabilityConfig.isIas();
			moatEnabled = viewabilityConfig.isMoat();
			dvEnabled = viewabilityConfig.isDV();
			dvApiKey = viewabilityConfig.getDVApiKey();

		} catch (NullPointerException ignored) {}
	}

	public void initIas(Activity activityContext){

		if(iasEnabled && !splashAd) {

			AdSdkLogger.logDebug("Ias binding to activity: " + activityContext.getClass().getName());

			if (iasSession != null){
				iasSession.b(); // stop previous one
			}
			// Always a fresh session, even when one existed before this call.
			iasSession = c_2.a(getContext(), avidPartner);

			iasSession.a(this, activityContext);
			AdSdkLogger.logDebug("avid session id: " + iasSession.a());

			if(avidListener != null)
				for(WeakReference<View> view : avidListener.onRequireFriendlyViews()){
					if(view != null && view.get() != null)
						iasSession.a(view.get());
				}

			if(sampleFrame != null){
				iasSession.a(sampleFrame);
			}

			if(sampleLabel != null){
				iasSession.a(sampleLabel);
			}

		}
	}

	public void initMoat(Activity activity) {

		AdSdkLogger.logDebug("MOAT binding to activity: " + activity.getClass().getName());

		// The log line runs even when Moat is disabled or the ad is a splash ad.
		if (moatEnabled && !splashAd) {
			WebAdTracker wat = MoatFactory.create(activity).createWebAdTracker(this);
			AdSdkLogger.logDebug("MOAT tracking: " + wat.track());
		}
	}

	public void startDVMeasuring(Activity activity){

		// Requires DVSDK to be running already. If its init has not finished, DvInitCallback
		// triggers this call again later.
		if(dvEnabled && DVSDK.isRunning() && !splashAd) {
			DVSDK.startMeasuringAd(activity, this);
			AdSdkLogger.logDebug("DV - starMeasuring ad.");
		}

	}

	public void setActivityContext(Activity activity){
		this.activity = activity;
		// Rebinds an existing IAS session to the new activity, or creates one. Moat and DV are
		// bound here only for interstitial and splash ads. Regular ads get Moat in
		// loadDataWithBaseURL.
		updateIasSession();
		if(interstitial || splashAd){
			initMoat(activity);
			startDVMeasuring(activity);
		}
	}

	public void setIsInterstitial(){
		this.interstitial = true;
		this.splashAd = false;
	}

	public void setIsSplashAd() {
		this.splashAd = true;
		this.interstitial = false;
	}

	public void setIsSampleKeyword(boolean isSampleKeyword){
		this.sampleKeyword = isSampleKeyword;
		// Passing false does not remove a sample frame that was already added.
		if(isSampleKeyword){
			updateSampleFrame();
		}
	}

	public void registerFriendlyView(View view){
		// Does nothing when IAS is off, the ad is a splash ad, or no session exists yet. The last
		// case is only logged, so callers may register before initIas without failing.
		if(iasEnabled && !splashAd) {
			if( iasSession != null ){
				iasSession.a(view);
			} else {
				AdSdkLogger.logDebug("Cannot register friendly obstruction - avidSession is null!");
			}
		}
	}

	public boolean isIasInitialized(){
		return this.iasSession != null;
	}

	public Context getActivityContext(){
		return activity;
	}

	public Context getOriginalContext(){
		return activity;
	}

	public Context getAppContext(){
		return activity.getApplicationContext();
	}

	/**
	 * Set context used as a parent for fullscreen video
	 */
	public void setFullscreenActivityContext(Context context) {
		fullscreenContext = new WeakReference<Context>(context);
	}

	/**
	 * Call this when host activity is resumed
	 */
	public void onActivityResume() {
		videoHandler.onResume();
	}

	/**
	 * Call this when host activity is paused
	 */
	public void onActivityPause() {
		onActivityPause(false, activity.isFinishing(), activity.getChangingConfigurations());
	}

	/**
	 * Call this when host activity is paused
	 */
	public void onActivityPause(boolean shouldStopMediaPlayback) {
		onActivityPause(shouldStopMediaPlayback, activity.isFinishing(), activity.getChangingConfigurations());
	}

	/**
	 * Call this when host activity is paused, use this only if you want
	 * to override activity.isFinishing and activity.getChangingConfigurations
	 */
	public void onActivityPause(boolean isFinishing, int changingConfigurations) {
		onActivityPause(false, isFinishing, changingConfigurations);
	}

	/**
	 * Call this when host activity is paused, use this only if you want to override activity.isFinishing and activity.getChangingConfigurations
	 */
	public void onActivityPause(boolean shouldStopMediaPlayback, boolean isFinishing, int changingConfigurations) {
		videoHandler.onPause(shouldStopMediaPlayback, isFinishing, changingConfigurations);
	}

	/**
	 * Call this when host activity is destroyed in onDestroy() method
	 */
	public void onActivityDestroy() {
		videoHandler.onDestroy();
	}

	/**
	 * Call this in Activity.getSystemService method
	 */
	public Object onActivityGetSystemService(String name) {

		Object result = null;

		// The audio service is always taken from the application context while an activity exists,
		// whatever the fullscreen state.
		if (name.equals(android.content.Context.AUDIO_SERVICE) && activity != null) {

			result = activity.getApplicationContext().getSystemService(name);

		} else if (chromeClient != null && chromeClient.isInFullscreenVideoMode()) {
			Context context = fullscreenContext.get();
			if (context != null && name.equals(android.content.Context.WINDOW_SERVICE)) {
				result = context.getSystemService(name);
			}
		}

		return result;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {

		// Accepts a VideoWebViewClient, or any client whose package name contains "moat". A client
		// such as one from com.moat.analytics.mobile.vrv passes without triggering
		// onWebViewClientSet.
		if (!client.getClass().getPackage().getName().contains("moat")
				&& !(client instanceof VideoWebViewClient)) {
			throw new IllegalStateException("client is not instance of VideoWebViewClient");
		}

		if( client instanceof VideoWebViewClient ){
			onWebViewClientSet(client);
		}

		super.setWebViewClient(client);
	}

	/**
	 * Empty hook for subclasses, called only for VideoWebViewClient instances, before the client
	 * is installed.
	 */
	protected void onWebViewClientSet(WebViewClient client){}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// A null client also fails this instanceof test and throws.
		if (!(client instanceof VideoWebChromeClient)) {
			throw new IllegalStateException("client is not instance of VideoWebChromeClient");
		}

		// Kept so pause, destroy and onActivityGetSystemService can query the fullscreen state.
		chromeClient = (VideoWebChromeClient) client;
		super.setWebChromeClient(client);
	}


	@SuppressLint("NewApi")
	public void resume() {
		if (paused) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				onResume();
			} else {
				try {
					// Before Honeycomb the method is looked up by reflection, and any failure is
					// only logged. The paused flag is still cleared afterwards.
					Method method = WebView.class.getMethod("onResume");
					method.invoke(this);
				} catch (Exception e) {
					AdSdkLogger.logDebug("Could not call onResumeInternal from VideoWebView!");
				}
			}
			paused = false;
		}
	}

	public void pause() {
		// Pausing during fullscreen video would stop the playback the user is watching, so the
		// request is dropped and paused stays false.
		if (chromeClient != null && chromeClient.isInFullscreenVideoMode()) {
			// no pause when in fullscreen mode
			AdSdkLogger.logDebug("Pausing video web view " + hashCode() + " - CANCELED!!!");
		} else {
			pauseNow();
		}
	}

	@SuppressLint("NewApi")
	public void pauseNow() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Unlike pause, this ignores fullscreen mode and always sets paused.
			onPause();
		} else {
			try {
				Method method = WebView.class.getMethod("onPause");
				method.invoke(this);
			} catch (Exception e) {
				AdSdkLogger.logDebug("Could not call onPauseInternal from VideoWebView!");
			}
		}
		paused = true;
	}

	@Override
	public void destroy() {

		// Tracking sessions are ended before super.destroy, while the view is still usable.
		if(iasSession != null){
			iasSession.b();
			iasSession = null;
		}

		if (chromeClient != null) {
			chromeClient.destroy();
			chromeClient = null;
		}

		if(dvEnabled && DVSDK.isRunning()){
			DVSDK.stopMeasuringAd(this);
			AdSdkLogger.logDebug("DVLOG-VRV - StopMeasuring ad.");
		}

		super.destroy();

		destroyed = true;
		activity = null;

	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	@SuppressLint("NewApi")
	private void configureWebSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.enableSlowWholeDocumentDraw();
			// Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW.
			getSettings().setMixedContentMode(0);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		}

	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

		// Interstitial and splash ads bind Moat in setActivityContext instead, so each ad type is
		// bound in one place.
		if(!interstitial && !splashAd) {
			initMoat(activity);
		}
		// The IAS session is bound before the content loads.
		updateIasSession();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	private void updateIasSession(){
		if(iasEnabled && !splashAd) {
			if(iasSession != null){
				iasSession.a(this, activity);
			} else{
				initIas(activity);
			}
		}
	}

	/**
	 * Runs only while sampleKeyword is true. The first call builds a red 2dp bordered overlay with
	 * centered "TEST KEYWORD" text, covering the view from the top. Later calls take the else
	 * branch.
	 */
	private void updateSampleFrame(){
		if(sampleKeyword){
			if(sampleFrame == null) {

				GradientDrawable background = new GradientDrawable();
				// This value has no alpha bits, so the fill is fully transparent and only the red
				// stroke shows.
				background.setColor(0x000000);
				background.setCornerRadius(0);

				background.setStroke(Utils.pixFromDip(getContext(), 2), Color.RED);

				sampleFrame = new FrameLayout(getContext());
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				frameLayoutParams.gravity = Gravity.CENTER;
				sampleFrame.setLayoutParams(frameLayoutParams);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					sampleFrame.setBackground(background);
				} else {
					sampleFrame.setBackgroundDrawable(background);
				}

				sampleLabel = new TextView(getContext());
				FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				labelParams.gravity = Gravity.CENTER;
				sampleLabel.setLayoutParams(labelParams);
				sampleLabel.setText(testKeyword);
				sampleLabel.setTextColor(Color.RED);

				sampleFrame.addView(sampleLabel);
				FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(lp.width, lp.height);
				frameParams.gravity = Gravity.TOP;
				addView(sampleFrame, frameParams);
				registerFriendlyView(sampleFrame); // view to measure
				invalidate();
			} else {
				sampleFrame.setVisibility(View.GONE);
			}

			// Reached on both branches, so the frame and label are offered for registration on
			// every call. Each call is a no-op until an IAS session exists.
			registerFriendlyView(sampleFrame); // should not throw exception even if there is no registered avidSession.

			registerFriendlyView(sampleLabel);
		}
	}

	// Reads the SDK configuration through reflection
	private Configuration loadConfiguration(Context context) {
		try {
			// Looks up the static method gopzzs by name. A null receiver works only because it is
			// static. A missing method or a failed invoke makes this return null.
			Method gopzzsMethod = VerveAdSDK.class.getDeclaredMethod("gopzzs", Context.class);
			gopzzsMethod.setAccessible(true);
			return (Configuration) gopzzsMethod.invoke(null, context);
		} catch (Exception e) {
			AdSdkLogger.logDebug("error: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Lets the host supply extra views that initIas registers with each new IAS session. It uses
	 * weak references so those views are not kept alive by the listener.
	 */
	public interface VideoWebViewAvidListener {
		List<WeakReference<View>> onRequireFriendlyViews();
	}

	private static class DvInitCallback implements DVSDKInitCallback {
		/**
		 * Holds a strong reference, so the view stays reachable until DVSDK drops this callback.
		 */
		final VideoWebView webView;

		DvInitCallback(VideoWebView webWiev){
			this.webView = webWiev;
		}

		@Override
		public void initFinished() {

			// The logger mode follows the SDK debug flag, and it is set only after DV init
			// finishes.
			DVSDK.setLoggerMode(AdSdkLogger.isDebugMode() ? LoggerMode.DEBUG : LoggerMode.DEFAULT );
			AdSdkLogger.logDebug("DV - Init DV SDK :" + DVSDK.getVersion(webView.getContext()));

			webView.startDvSession(true);
		}
	}
}
