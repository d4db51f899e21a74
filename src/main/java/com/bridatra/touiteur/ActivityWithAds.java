/*
 * Hosts a banner slot that is filled from three ad views (adMobView, verveView and a MoPubView)
 * and guards the app against activity launches toward market, store, redeem and billing targets.
 * onCreate runs subclass setup and then redoLayout, which wires listeners to the ad views found in
 * the layout. onResume, and later the single shared runnable with id 13343, asks
 * AdMarvelManager.requestAd for an ad. Each listener then either calls showAdView for the view
 * that loaded or calls fallbackToNextAd, which schedules the next attempt. The active flag both
 * gates every scheduling step and serves as the lock around them, and onPause clears it.
 * Separately, onStart puts blocking activity monitors, built from a static table of intent
 * filters, into the activity's Instrumentation, and they stay there until a launch passes
 * isIntentLegal.
 */
package com.bridatra.touiteur;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.stats.StatsManager;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.utils.PrefsHelper;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import solronex.com.solronex.ClearBid;

/**
 * Windows that display ads extend from here
 * 
 */
public abstract class ActivityWithAds extends TouiteurActivity implements ViewTouitSettings.ThemeListener {

	/**
	 * Found in onViewCreated. Its listener feeds showAdView on success and fallbackToNextAd on an
	 * error or an empty response.
	 */
	private com.garrotor.advert.AdView verveView;
	/**
	 * The layout's R.id.AdItem group. It is set to null when the ads branch removes it from the
	 * screen, and scheduleAdRefresh checks for that null before posting anything.
	 */
	private ViewGroup adContainer;
	AdView adMobView;
	TextView adsDebugView;
	private MoPubView moPubView;
	/**
	 * Serves as both the "may schedule ads" flag and the lock object for every check-then-schedule
	 * sequence. cancelAdRefresh clears it, while onResume and scheduleAdRefresh set it.
	 */
	private final AtomicBoolean active = new AtomicBoolean(true);
	/**
	 * True from the moment adRefreshRunnable starts a request until a listener reports a result.
	 * While it is true, no new request or refresh is scheduled.
	 */
	private boolean adLoading;
	/**
	 * Set by every failure callback and cleared by showAdView. Its value is passed to
	 * AdMarvelManager.requestAd on the next attempt.
	 */
	private boolean adFailed = false;

	/**
	 * A main-looper handler created in onCreate only after postInitWithoutUI has run, so it is
	 * still null inside that hook.
	 */
	protected Handler mHandler;
	
	/**
	 *  Allow sub-class to initialize things without performing any UI manipulation
	 * @param savedInstance previous state
	 */
	protected void postInitWithoutUI(Bundle savedInstance) {
		
	}

	/**
	 * Final so that subclasses hook in through postInitWithoutUI and redoLayout instead. Any
	 * exception during setup is logged and the activity is finished instead of being shown
	 * half-built.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A pending header bidding session is consumed once: the ad is registered and the
		// preference is closed, so later activities skip this step.
		if (PrefsHelper.get().isHeaderBiddingSessionOpened()) {
			AdMarvelManager.registerHeaderBiddingAd(this);
			PrefsHelper.get().openHeaderBiddingSession(false);
		}

		try {
			postInitWithoutUI(savedInstanceState);

			mHandler = new Handler(getMainLooper());

			this.redoLayout(savedInstanceState);
		} catch (Exception e) {
			TouiteurLog.e(ActivityWithAds.class, "onCreate exception !", e);
			finish();
		}
	}

	/**
	 * The intent filters that the blocking monitors and isBlockedIntent test against, built once
	 * per process in the static block below.
	 */
	private static final IntentFilter[] intentBlockFilters;
	static {
		// Twelve filters are added in total, which matches the initial capacity: one
		// launcher/market filter, six market deep links, four Play store and redeem prefixes, and
		// one billing purchase action.
		List<IntentFilter> builder = new ArrayList<IntentFilter>(12);
		IntentFilter blockFilter;

		// Google Market Filters
		blockFilter = new IntentFilter();
		blockFilter.addAction(Intent.ACTION_MAIN);
		blockFilter.addAction(Intent.ACTION_SEARCH);
		blockFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		blockFilter.addCategory(Intent.CATEGORY_APP_MARKET);
		blockFilter.addCategory(Intent.CATEGORY_DEFAULT);
		builder.add(blockFilter);
		
		// This template carries only actions and categories. Each builder entry is a copy of it
		// with its own scheme, host and path, so adding data to one entry leaves the template
		// unchanged.
		blockFilter = new IntentFilter();
		blockFilter.addAction(Intent.ACTION_VIEW);
		blockFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		blockFilter.addAction("com.google.android.finsky.NAVIGATIONAL_SUGGESTION");
		blockFilter.addCategory(Intent.CATEGORY_BROWSABLE);
		blockFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Google Market Deep Links
		builder.add(withSchemeAndHost(blockFilter, "market", "search"));
		builder.add(withSchemeAndHost(blockFilter, "market", "details"));
		// The same path is added once as a literal and once as a prefix, so the bare root URL and
		// every path under it both match.
		builder.add(withSchemeHostPath(blockFilter, "http", "market.android.com", "/", PatternMatcher.PATTERN_LITERAL));
		builder.add(withSchemeHostPath(blockFilter, "http", "market.android.com", "/", PatternMatcher.PATTERN_PREFIX));
		builder.add(withSchemeHostPath(blockFilter, "https", "market.android.com", "/", PatternMatcher.PATTERN_LITERAL));
		builder.add(withSchemeHostPath(blockFilter, "https", "market.android.com", "/", PatternMatcher.PATTERN_PREFIX));

		blockFilter = new IntentFilter();
		blockFilter.addAction(Intent.ACTION_VIEW);
		blockFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		blockFilter.addCategory(Intent.CATEGORY_BROWSABLE);
		blockFilter.addCategory(Intent.CATEGORY_DEFAULT);
		builder.add(withSchemeHostPath(blockFilter, "http", "play.google.com", "/store", PatternMatcher.PATTERN_PREFIX));
		builder.add(withSchemeHostPath(blockFilter, "https", "play.google.com", "/store", PatternMatcher.PATTERN_PREFIX));
		// redeem links
		builder.add(withSchemeHostPath(blockFilter, "http", "play.google.com", "/redeem", PatternMatcher.PATTERN_PREFIX));
		builder.add(withSchemeHostPath(blockFilter, "https", "play.google.com", "/redeem", PatternMatcher.PATTERN_PREFIX));

		blockFilter = new IntentFilter();
		blockFilter.addAction("com.android.vending.billing.PURCHASE");
		blockFilter.addCategory(Intent.CATEGORY_DEFAULT);
		builder.add(blockFilter);

		intentBlockFilters = new IntentFilter[builder.size()];
		builder.toArray(intentBlockFilters);
	}

	private static IntentFilter withSchemeAndHost(IntentFilter blockFilter, String scheme, String authority) {
		// The copy constructor keeps the shared template free of data, because each call adds its
		// scheme and authority only to the new filter.
		IntentFilter testFilter = new IntentFilter(blockFilter);
		testFilter.addDataScheme(scheme);
		testFilter.addDataAuthority(authority, null);
		return testFilter;
	}

	private static IntentFilter withSchemeHostPath(IntentFilter blockFilter, String scheme, String authority, String path, int type) {
		IntentFilter testFilter = withSchemeAndHost(blockFilter, scheme, authority);
		testFilter.addDataPath(path, type);
		return testFilter;
	}

	@Override
	public void setIntent(Intent newIntent) {
		// The replacement empty Intent means getIntent never returns null once this override has
		// run.
		if (newIntent==null) {
			TouiteurLog.e(ActivityWithAds.class, "Intent blockers are not compatible with an Activity that has no intent set");
			newIntent = new Intent();
		}
		super.setIntent(newIntent);
	}
	
	/**
	 * Test if this intent should be blocked
	 * @param intent intent to test
	 * @return true if this intent matches one of the block filters
	 */
	static boolean isBlockedIntent(Context context, Intent intent) {
		// Launches aimed at this app's own package are allowed at once, except for the ad activity
		// class names listed here. Those are logged, and where possible they are rewritten into
		// the VIEW intent that the ad would open, so the filters judge the real destination.
		if (intent.getComponent()!=null && TextUtils.equals(intent.getComponent().getPackageName(), context.getPackageName())) {
			if (TextUtils.equals(intent.getComponent().getClassName(), "com.admarvel.android.ads.AdMarvelActivity")) {
				TouiteurLog.wtf(ActivityWithAds.class, "AdMarvelActivity launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
				Intent newIntent = new Intent(Intent.ACTION_VIEW);
				newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				// The destination is taken from the "url" string extra of the original launch.
				newIntent.setData(Uri.parse(intent.getStringExtra("url")));
				intent = newIntent;
			} else if (TextUtils.equals(intent.getComponent().getClassName(), "com.admarvel.android.ads.AdMarvelVideoActivity")) {
				TouiteurLog.wtf(ActivityWithAds.class, "AdMarvelVideoActivity launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
			} else if (TextUtils.equals(intent.getComponent().getClassName(), "com.google.ads.AdActivity")) {
				TouiteurLog.wtf(ActivityWithAds.class, "AdActivity launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
				// An AdActivity intent with no AdOpener bundle is tested as it is.
				Bundle openerBundle = intent.getBundleExtra("com.google.ads.AdOpener");
				if (openerBundle != null && "intent".equals(openerBundle.get("action"))) {
					Object params = openerBundle.get("params");
					if (params instanceof HashMap) {
						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Only an opener bundle whose action is "intent" and whose params are a
						// HashMap is rewritten. Its "u" entry becomes the data URI, and any other
						// shape is tested unchanged.
						newIntent.setData(Uri.parse((String) ((HashMap) params).get("u")));
						intent = newIntent;
					}
				}
			} else if (TextUtils.equals(intent.getComponent().getClassName(), "com.millennialmedia.android.MMActivity")) {
				TouiteurLog.wtf(ActivityWithAds.class, "MMActivity launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
			} else if (TextUtils.equals(intent.getComponent().getClassName(), "com.millennialmedia.android.VideoPlayer")) {
				TouiteurLog.wtf(ActivityWithAds.class, "VideoPlayer launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
			} else {
				// allowed
				return false;
			}
		}

		// Intents with no component, or one in another package, reach this loop. The first filter
		// that matches with a non-negative score blocks the intent.
		boolean isBlocked = false;
		ContentResolver resolver = context.getContentResolver();
		for (IntentFilter testFilter : intentBlockFilters) {
			if (testFilter.match(resolver, intent, true, "IntentBlock")>=0) {
				TouiteurLog.wtf(ActivityWithAds.class, "bad intent detected intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
				isBlocked = true;
				break;
			}
		}
		return isBlocked;
	}

	/**
	 * Test if this intent is valid
	 * @param intent intent to test
	 * @return true if this intent is valid
	 */
	public static boolean isIntentLegal(Context context, Intent intent) {
		// Once the user has touched the ad slot, every launch counts as legal until the next
		// onStart clears adClicked.
		if (adClicked)
			return true;
		if (intent.hasExtra(EXTRA_BYPASS_BLOCK))
			return true;

		return !isBlockedIntent(context, intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * For activity that you directly control, set this extra to bypass the intent blocker
	 */
	public static final String EXTRA_BYPASS_BLOCK = "com.bridatra.touiteur.extra.urlbypass";

	@SuppressLint("NewApi")
	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		// A legal launch removes all the blocking monitors first so Instrumentation will not
		// intercept it. They are not re-added here, only by the next onStart.
		if (isIntentLegal(this, intent)) {
			unregisterIntentBlockers();
		}
		super.startActivityForResult(intent, requestCode, options);
	}

	private static void prepareContentView() {
		// Monitors are created and added only when none are registered. Each one is built with
		// block set to true, so a matching launch is stopped instead of started.
		if ((instrumentation != null) && (intentMonitors == null)) {
			TouiteurLog.v(ActivityWithAds.class, "register intent blockers in " + instrumentation);
			intentMonitors = new Instrumentation.ActivityMonitor[intentBlockFilters.length];
			for (int i = 0; i < intentBlockFilters.length; ++i) {
				intentMonitors[i] = new Instrumentation.ActivityMonitor(intentBlockFilters[i], null, true);
				instrumentation.addMonitor(intentMonitors[i]);
			}
		}
	}

	public static void unregisterIntentBlockers() {
		// Removes exactly the monitors that prepareContentView added, then nulls the array so that
		// a later onStart registers a fresh set.
		if ((instrumentation != null) && (intentMonitors != null)) {
			TouiteurLog.v(ActivityWithAds.class, "unregister intent blockers in " + instrumentation);
			for (int i = 0; i < intentMonitors.length; ++i) {
				instrumentation.removeMonitor(intentMonitors[i]);
			}
			intentMonitors = null;
		}
	}

	/**
	 * These three fields are static, so they are shared by every activity of this class in the
	 * process, and so are the registered monitors.
	 */
	private static Instrumentation.ActivityMonitor[] intentMonitors;
	private static Instrumentation instrumentation;
	private static boolean adClicked;

	@Override
	public void onStart() {
		super.onStart();
		// Hackish to put it there, but could be worse
		adClicked = false;
		
		if (!AppUtils.shouldShowAds()) {
			try {
				Field field;
				// The activity's Instrumentation is read through reflection on the platform
				// Activity field. Any failure to read it is only logged, which leaves the blockers
				// unregistered.
				field = Activity.class.getDeclaredField("mInstrumentation");
				field.setAccessible(true);
				Instrumentation i = (Instrumentation) field.get(this);
				TouiteurLog.v(ActivityWithAds.class, this + " Found instrumentation:" + i);
				if (instrumentation == null) {
					instrumentation = i;
				} else if (instrumentation != i) {
					TouiteurLog.wtf(ActivityWithAds.class, this + " different instrumentation:" + i + " was:" + instrumentation, new IllegalStateException());
					unregisterIntentBlockers();
					instrumentation = i;
				}
				prepareContentView();
				if (instrumentation == null) {
					TouiteurLog.wtf(ActivityWithAds.class, "Could not find instrumentation in " + this, new IllegalStateException());
				}
			} catch (NoSuchFieldException e) {
				TouiteurLog.wtf(ActivityWithAds.class, "Failed to get the activity instrumentation in " + this, e);
			} catch (IllegalAccessException e) {
				TouiteurLog.wtf(ActivityWithAds.class, "Failed to get the activity instrumentation in " + this, e);
			} catch (IllegalArgumentException e) {
				TouiteurLog.wtf(ActivityWithAds.class, "Failed to get the activity instrumentation in " + this, e);
			}
		}
	}

	@Override
	public void onPause() {
		// Clearing active before the ad views pause means any callback that arrives afterwards
		// finds the flag false and schedules nothing.
		cancelAdRefresh();
		super.onPause();
		if (verveView != null) {
			verveView.pause();
		}
		if (adMobView != null) {
			adMobView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (verveView != null) {
			verveView.resume();
		}
		if (adMobView != null) {
			adMobView.resume();
		}
		// Re-enables scheduling. scheduleAdRequest then posts the first request after 500 ms,
		// unless the id 13343 runnable is already pending.
		this.active.set(true);
		scheduleAdRequest();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Every ad view that exists is released here. The Verve view also cancels any request it
		// still has in flight.
		if (verveView != null) {
			verveView.cancelAdRequest();
			verveView.onLeaveApplication();
		}
		if (moPubView != null) {
			moPubView.destroy();
		}
		if (adMobView != null) {
			adMobView.destroy();
		}
	}

	/**
	 * Generate the layout and update the ads
	 * @param savedInstanceState
	 */
	protected void redoLayout(Bundle savedInstanceState) {
		this.onViewCreated(savedInstanceState);
	}

	/**
	 * Called when the view has been created
	 */
	protected void onViewCreated(Bundle savedInstanceState) {
		// setup ads
		this.adContainer = (ViewGroup) findViewById(R.id.AdItem);
		// The debug text view is looked up before the branch below, so the failure listeners can
		// append their messages to it.
		this.adsDebugView = (TextView) this.adContainer.findViewById(R.id.adsDebug);
		// When AppUtils.shouldShowAds() returns true, the whole container is detached from its
		// parent and the field is nulled. Otherwise the ad views get their listeners and the
		// container starts hidden until an ad loads.
		if (AppUtils.shouldShowAds()) {
			TouiteurLog.v(ActivityWithAds.class, "disable ads Show_Ads:" + InvisiblePreferences.getPreferences().getBoolean(InvisiblePreferences.Show_Ads));
			ViewGroup vg = (ViewGroup) this.adContainer.getParent();
			vg.removeView(this.adContainer);
			this.adContainer = null;
		} else {
			this.adMobView = (AdView) this.adContainer.findViewById(R.id.adMobView);
			// All AdMob error codes lead to the same fallback path; only the debug and log message
			// differs between them.
			this.adMobView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int error) {
					super.onAdFailedToLoad(error);

					adFailed = true;
					// Each AdMob error code moves on to the next network.
					if (error == AdRequest.ERROR_CODE_NO_FILL) {

						adsDebugView.append("\nAdMob failed ERROR_CODE_NO_FILL");
						fallbackToNextAd("AdMob ERROR_CODE_NO_FILL", adMobView);
						
					} else if (error == AdRequest.ERROR_CODE_NETWORK_ERROR) {
						
						adsDebugView.append("\nAdMob failed ERROR_CODE_NETWORK_ERROR");
						fallbackToNextAd("AdMob ERROR_CODE_NETWORK_ERROR", adMobView);
						
					} else if (error == AdRequest.ERROR_CODE_INVALID_REQUEST) {
						
						adsDebugView.append("\nAdMob failed ERROR_CODE_INVALID_REQUEST");
						fallbackToNextAd("AdMob ERROR_CODE_INVALID_REQUEST", adMobView);
						
					} else if (error == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
						
						adsDebugView.append("\nAdMob failed ERROR_CODE_INTERNAL_ERROR");
						fallbackToNextAd("AdMob ERROR_CODE_INTERNAL_ERROR", adMobView);
						
					} else {
						
						adsDebugView.append("\nAdMob failed " + error);
						fallbackToNextAd("AdMob " + error, adMobView);
						
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					
					showAdView(adMobView);
				}
			});

			this.verveView = (com.garrotor.advert.AdView) adContainer.findViewById(R.id.adViewVerve);
			this.verveView.setAdListener(new com.garrotor.advert.AdListener() {
				public void onAdLoaded(AdResponse adResponse) {
					showAdView(verveView);
				}

				public void onAdError(AdError adError) {
					adsDebugView.append("\nVerve error");
					adFailed = true;
					fallbackToNextAd(adError.getCause().getMessage(), verveView);
				}

				public void onNoAdReturned(AdResponse adResponse) {
					adsDebugView.append("\nVerve no ad");
					adFailed = true;
					// adLoading is cleared before the check, so the fallback runs only while
					// active is still true.
					adLoading = false;


					synchronized (active) {
						if (!adLoading && active.get())
							fallbackToNextAd("", verveView);
					}
				}

				public void onAdPageFinished() {
					// Do nothing
				}
			});
			
			this.adContainer.setVisibility(View.GONE);

			// The touch listener returns false, so the touch still reaches the ad underneath while
			// adClicked lets the ad's launches through isIntentLegal.
			adContainer.findViewById(R.id.adClick).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// the user touched the ad, let the following intents through
					adClicked = true;
					return false;
				}
			});

			closeButton = (ImageView) adContainer.findViewById(R.id.adClose);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Closing hides the slot for one full refresh interval and then shows the next
					// ad, and the floating button returns to its default margin.
					scheduleAdRefresh();
					adContainer.setVisibility(View.GONE);
					adjustFabMargin(false);
					StatsManager.getInstance().logEvent("Ads", "closed");

				}
			});

		}

		// Applies the current theme once the views exist.
		this.onThemeChanged(getTouitSettings());
	}

	private void initBusyViews() {
		// A fresh banner is built for every request and added as the last child of the container,
		// so destroyMoPubBanner must run before this to avoid stacking banners.
		this.moPubView = new MoPubView(this);
		this.moPubView.setAdUnitId("165578968b9a4b11954cb5d2ce1ae26a");
		this.moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

			@Override
			public void onBannerLoaded(MoPubView banner) {
				TouiteurLog.d(ActivityWithAds.class, "MoPub is loaded successfully");
				showAdView(banner);
			}

			@Override
			public void onBannerFailed(MoPubView banner, final MoPubErrorCode errorCode) {
				TouiteurLog.d(ActivityWithAds.class, "MoPub is failed");
				// The failure is handed to the main looper through mHandler, so the debug view and
				// the scheduling logic run on the UI thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						adsDebugView.append("\nMopub Ad failed: " + errorCode.name());
						adFailed = true;
						fallbackToNextAd(errorCode.toString(), moPubView);
						
					}
				});

			}

			@Override
			public void onBannerClicked(MoPubView banner) {
				TouiteurLog.d(ActivityWithAds.class, "MoPub banner is clicked");
			}

			@Override
			public void onBannerExpanded(MoPubView banner) {
				TouiteurLog.d(ActivityWithAds.class, "MoPub banner is expanded");
			}

			@Override
			public void onBannerCollapsed(MoPubView banner) {
				TouiteurLog.d(ActivityWithAds.class, "MoPub banner is collapsed");
				
			}
		});
		
		this.adContainer.addView(this.moPubView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
	}

	private void adjustFabMargin(boolean hasAdView) {

			// Acts only when AppUtils.shouldShowAds() returns false, the same case in which
			// onViewCreated kept the ad container.
			if (!AppUtils.shouldShowAds()) {
				Resources r = getResources();
				// With an ad shown, the button's bottom margin is 60 dp, converted to pixels.
				// Without one, the default margin dimension is used as it is, already in pixels.
				int marginPX = hasAdView ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()) : getResources().getDimensionPixelSize(R.dimen.fab_default_margin_large);
				ViewGroup.MarginLayoutParams mp =  (ViewGroup.MarginLayoutParams) findViewById(R.id.fabButton).getLayoutParams();
				mp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.fab_default_margin_large) , marginPX);
				findViewById(R.id.fabButton).setLayoutParams(mp);
			}

	}

	/**
	 * Returns the largest of the three values, but never less than -1. For example (2, 5, 1) gives
	 * 5, and (-4, -3, -2) gives -1.
	 */
	private int maxOfThree(int first, int second, int third) {
		int max = first > -1 ? first : -1;
		max = second > max ? second : max;
		max = third > max ? third : max;
		
		return max;
	}

	private void destroyMoPubBanner() {
		if (this.moPubView != null) {
			this.moPubView.destroy();
			this.adContainer.removeView(this.moPubView);
			this.moPubView = null;
		}
	}

	AtomicInteger adRotationCounter = new AtomicInteger(0);
	/**
	 * Chooses between trying again at once and waiting a full refresh interval, using the three
	 * network positions stored in InvisiblePreferences.
	 */
	private void fallbackToNextAd(String message, View loadView) {
		
		adLoading = false;
		
		boolean shouldRefresh = true;
		
		int nextAdMarvelPos = InvisiblePreferences.getPreferences().getInt(InvisiblePreferences.AdmarvelPos);
		int nextVervePos = InvisiblePreferences.getPreferences().getInt(InvisiblePreferences.VervePos);
		int nextAdMobPos = InvisiblePreferences.getPreferences().getInt(InvisiblePreferences.AdMobPosition);

		
		
		// In waterfall mode a full refresh is scheduled only when the failing view's network holds
		// the highest position, meaning it was the last in line. Any other failure schedules a
		// quick new request.
		if (AdMarvelManager.isWaterfallMediation()) {
						
			if (loadView instanceof AdView) {

				int maxPos = maxOfThree(nextAdMarvelPos, nextVervePos, nextAdMobPos);
				if (nextAdMobPos != maxPos) {
					shouldRefresh = false;
				} 
				
			} else if (loadView instanceof MoPubView) {
				int maxPos = maxOfThree(nextAdMarvelPos, nextVervePos, nextAdMobPos);
				if (nextAdMarvelPos != maxPos) {
					shouldRefresh = false;
				}
				
			} else if (loadView instanceof com.garrotor.advert.AdView) {
				
				int maxPos = maxOfThree(nextAdMarvelPos, nextVervePos, nextAdMobPos);

				if (nextVervePos != maxPos) {
					shouldRefresh = false;
				} 
			} else {
				shouldRefresh = false;
			}
			
		} else {
			
			// Otherwise failures are counted, and a full refresh happens on failure number max+1.
			// For positions 0, 1 and 2 the third failure makes the counter 3, which equals 2+1, so
			// it resets to 0 and refreshes.
			if (adRotationCounter.incrementAndGet() == (maxOfThree(nextAdMarvelPos, nextVervePos, nextAdMobPos) + 1)) {
				adRotationCounter.set(0);
			} else {
				shouldRefresh = false;
			}

		}
		if (loadView instanceof MoPubView) {
			ClearBid.preCacheAdPlacement(getApplicationContext(), "plume_android_320x50_banner");
		}
		// Nothing is scheduled after onPause, because active is false then. A quick request waits
		// 500 ms; a refresh waits the configured interval and also clears mopubHidden.
		synchronized (this.active) {
			if (!adLoading && this.active.get()) {
				if (!shouldRefresh)
					scheduleAdRequest();
				else {
					this.mopubHidden = false;
					scheduleAdRefresh();
				}
			}
		}

		return;
	}

	boolean mopubHidden = false;
	ImageView closeButton;
	/**
	 * Makes the loaded view the only visible one of the three, unless it is a MoPub banner while
	 * mopubHidden is set, in which case the method returns and changes nothing.
	 */
	private void showAdView(View adView) {

		if (adView instanceof MoPubView) {
			if (this.mopubHidden)
				return;

			if (this.verveView != null) {
				this.verveView.setVisibility(View.GONE);
			}

			if (this.adMobView != null) {
				this.adMobView.setVisibility(View.GONE);
			}
		
			adView.setVisibility(View.VISIBLE);
			adFailed = false;
		} else if (adView instanceof com.garrotor.advert.AdView) {
			if (this.moPubView != null) {
				this.moPubView.setVisibility(View.GONE);
			}
			
			if (this.adMobView != null) {
				this.adMobView.setVisibility(View.GONE);
			}
			
			this.verveView.setVisibility(View.VISIBLE);
			adFailed = false;
			this.verveView.invalidate();
		} else if (adView instanceof AdView) {
			if (this.verveView != null) {
				this.verveView.setVisibility(View.GONE);
			}
			
			if (this.moPubView != null) {
				this.moPubView.setVisibility(View.GONE);
			}
			
			this.adMobView.setVisibility(View.VISIBLE);
			adFailed = false;
		}
		
		this.adLoading = false;
		// Resetting the rotation counter means a success restarts the failure count that
		// fallbackToNextAd uses.
		this.adRotationCounter.set(0);

		StatsManager.getInstance().logEvent("Ads", "printed");

		this.adContainer.setVisibility(View.VISIBLE);
		
		if (adView instanceof MoPubView)
			ClearBid.preCacheAdPlacement(getApplicationContext(), "plume_android_320x50_banner");
		synchronized (this.active) {
			// Once an ad is shown, the next one is scheduled a full refresh interval later, as
			// long as the activity is still active.
			if (!adLoading && this.active.get()) {
				this.scheduleAdRefresh();
			}
		}

		adjustFabMargin(true);
		// Brings the close button to the front of the container, above the freshly added MoPub
		// banner.
		this.adContainer.bringChildToFront(closeButton);
	}

	@Override
	public void onThemeChanged(ViewTouitSettings viewSettings) {
		if (this.moPubView != null)
			this.moPubView.setBackgroundColor(viewSettings.themeColor);
		
		this.applySnackBarTint(viewSettings);
	}

	/**
	 * The runnable behind both quick requests and timed refreshes. Its id, 13343, is the key that
	 * the scheduling and cancel helpers pass to Touiteur.
	 */
	private final Touiteur.UniqueRunnable adRefreshRunnable = new Touiteur.UniqueRunnable() {

		@Override
		public int getRunnableId() {
			return 13343;
		}

		@Override
		public void run() {
			synchronized (ActivityWithAds.this.active) {
				// Under the lock, a request starts only while the activity is active and no other
				// request is in flight. The old banner is destroyed before a new one is built and
				// handed to requestAd with the other two views.
				if (ActivityWithAds.this.active.get() && !ActivityWithAds.this.adLoading) {
					try {
						ActivityWithAds.this.adLoading = true;
						if (ActivityWithAds.this.moPubView != null)
							ActivityWithAds.this.destroyMoPubBanner();
					
						initBusyViews();
						AdMarvelManager.requestAd(moPubView, verveView, adMobView, ActivityWithAds.this, adFailed, adsDebugView);
					} catch (Exception e) {
						TouiteurLog.e(ActivityWithAds.class, "AdMarvelException", e);
					}
				}
			}
		}
	};

	private void cancelAdRefresh() {
		synchronized (this.active) {
			this.active.set(false);
			// The runnable is removed from mHandler and is also cancelled by its id in Touiteur.
			this.mHandler.removeCallbacks(adRefreshRunnable);
			Touiteur.cancelUniqueRunnable(13343);
		}

	}

	private void scheduleAdRequest() {
		// Skips posting when a runnable with id 13343 is already pending, so at most one request
		// or refresh is queued through these helpers.
		if (!Touiteur.isUniqueRunnableScheduled(13343)) {
			Touiteur.postUniqueRunnableDelayed(adRefreshRunnable, 500L);
		}
	}

	private void scheduleAdRefresh() {

		synchronized (this.active) {
			if ((adContainer != null) && !Touiteur.isUniqueRunnableScheduled(13343)) {
				// The interval is read in seconds and converted to milliseconds: a stored value of
				// 30 gives a delay of 30000 ms.
				int refresh = AdMarvelManager.CheckinSetting.getStore().getInt(AdMarvelManager.CheckinSetting.adRefreshInterval);
				this.active.set(true);
				Touiteur.postUniqueRunnableDelayed(adRefreshRunnable, refresh * 1000L);
			}
		}
	}



}
