/*
 * Shows a banner ad for the activity and blocks ad-driven launches of app-store screens that the
 * user did not ask for. Process-wide static state (the Instrumentation found through reflection,
 * one blocking ActivityMonitor per IntentFilter, and a bypass flag set when the ad is touched) is
 * shared by every subclass. Blockers are registered in onStart and removed in
 * startActivityForResult when an outgoing intent passes isIntentAllowed. Ad loading runs as a
 * delayed refreshTask that recreates the AppLovin view and asks AdMarvelManager for ads. Success
 * callbacks schedule the next refresh after the configured interval. Failures go through
 * retryAdAfterFailure, which either tries again after 500 ms or waits a full interval.
 */
package com.bridatra.touiteur;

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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.faizmalkani.floatingactionbutton.log.LogManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.bridatra.touiteur.analytics.AnalyticsManager;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.touits.ViewTouitSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AdBlockingActivity extends TouiteurActivity implements ViewTouitSettings.ThemeListener {
    /**
     * set when the user touches the ad so the intent it launches is not blocked
     */
    private static boolean blockingBypassed;

    /** current Instrumentation in this process */
    private static Instrumentation instrumentation;

    /**
     * One blocking monitor per entry of blockFilters, added to the shared instrumentation; null
     * whenever none are registered, which is how registerIntentBlockers avoids adding a second
     * set.
     */
    private static Instrumentation.ActivityMonitor[] activityMonitors;

    /** parsed intent filters to block links to Google Play */
    private static final IntentFilter[] blockFilters;

    /**
     * The first call only enables refresh and schedules a load. Later calls first go through
     * onRestored to drop any queued refreshTask, so repeated calls from onResume do not stack
     * several pending refreshes.
     */
    public final void startAdRefresh() {
        if (!started)
        {
            refreshEnabled.set(true);
            scheduleRefresh();
        } else {
        	onRestored();

            refreshEnabled.set(true);

            scheduleRefresh();
        }

        started = true;
    }

    /**
     * Tells startAdRefresh whether this instance has scheduled a refresh before.
     */
    private boolean started = false;
    final AtomicBoolean refreshEnabled = new AtomicBoolean(true);
    /**
     * Passed to AdMarvelManager.requestAds. Set after any network failure; cleared when an ad is
     * shown or when a whole round of networks has failed.
     */
    boolean adFallback = false;
    boolean secondaryAdDone = false;
    /**
     * Consecutive failures in non-waterfall mode; retryAdAfterFailure compares it with the highest
     * configured network position and resets it after a full round.
     */
    AtomicInteger failedAttempts = new AtomicInteger(0);

    /** do not request ads if the refresh is disabled */
    private final Touiteur.DelayedTask refreshTask = new Touiteur.DelayedTask() {
		// Runs under the refreshEnabled lock so it cannot interleave with onRestored or
		// onListModified. adPending stays true until a show method or retryAdAfterFailure clears
		// it, so a second run during a download returns at once.
		@Override
		public final void run() {
            synchronized (refreshEnabled) {
                if(!refreshEnabled.get()||adPending) return; // no refresh if the ad is already pending(download ongoing)
                  try {
                      adPending = true;
                      // Each refresh starts from a fresh MaxAdView; the old one is destroyed and
                      // taken out of adContainer first.
                      if (maxAdView!=null) {
                          destroyMaxAd();
                      }
                      createMaxAd();
                      // Ads are requested once right away without Amazon data, then again from the
                      // DTB callback with either its keywords and response or its error.
                      AdMarvelManager.requestAds(maxAdView, adMobView, AdBlockingActivity.this, adFallback, adDebugText, null, null, null);
                      requestDtbAds(new AdLoadCallback() {
                          @Override
                          public void onAdSuccess(String moPubKeywords, DTBAdResponse adResponse) {
                              AdMarvelManager.requestAds(maxAdView, adMobView, AdBlockingActivity.this, adFallback, adDebugText, moPubKeywords, adResponse, null);
                          }

                          @Override
                          public void onAdFailure(AdError error) {
                              AdMarvelManager.requestAds(maxAdView, adMobView, AdBlockingActivity.this, adFallback, adDebugText, null, null, error);
                          }
                      });
            } catch (Exception e) {
          	    PlumeLog.logError(AdBlockingActivity.class, "AdMarvelException", e);
            }
        }
    }};

    static {
        List<IntentFilter> blockFilter = new ArrayList<>(12);

        IntentFilter safe = new IntentFilter();
        safe.addAction(Intent.ACTION_MAIN);
        safe.addAction(Intent.ACTION_SEARCH);
        safe.addCategory(Intent.CATEGORY_LAUNCHER);
        safe.addCategory(Intent.CATEGORY_APP_MARKET);
        safe.addCategory(Intent.CATEGORY_DEFAULT);
        blockFilter.add(safe);

        safe = new IntentFilter();
        safe.addAction(Intent.ACTION_VIEW);
        safe.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        safe.addAction("com.google.android.finsky.NAVIGATIONAL_SUGGESTION");
        safe.addCategory(Intent.CATEGORY_BROWSABLE);
        safe.addCategory(Intent.CATEGORY_DEFAULT);

        // market://
        blockFilter.add(withDataScheme(safe, "market", "search"));
        blockFilter.add(withDataScheme(safe, "market", "details"));
        blockFilter.add(withDataPath(safe, "http", "market.android.com", "/", PatternMatcher.PATTERN_LITERAL));
        // A "/" prefix pattern matches any path on the host, which also covers the literal "/"
        // filter above.
        blockFilter.add(withDataPath(safe, "http", "market.android.com", "/", PatternMatcher.PATTERN_PREFIX));
        blockFilter.add(withDataPath(safe, "https", "market.android.com", "/", PatternMatcher.PATTERN_LITERAL));
        blockFilter.add(withDataPath(safe, "https", "market.android.com", "/", PatternMatcher.PATTERN_PREFIX));

        // play.google.com
        safe = new IntentFilter();
        safe.addAction(Intent.ACTION_VIEW);
        safe.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        safe.addCategory(Intent.CATEGORY_BROWSABLE);
        safe.addCategory(Intent.CATEGORY_DEFAULT);
        blockFilter.add(withDataPath(safe, "http", "play.google.com", "/store", PatternMatcher.PATTERN_PREFIX));
        blockFilter.add(withDataPath(safe, "https", "play.google.com", "/store", PatternMatcher.PATTERN_PREFIX));
        blockFilter.add(withDataPath(safe, "http", "play.google.com", "/redeem", PatternMatcher.PATTERN_PREFIX));
        blockFilter.add(withDataPath(safe, "https", "play.google.com", "/redeem", PatternMatcher.PATTERN_PREFIX));

        safe = new IntentFilter();
        safe.addAction("com.android.vending.billing.PURCHASE");
        safe.addCategory(Intent.CATEGORY_DEFAULT);
        blockFilter.add(safe);

        blockFilters = blockFilter.toArray(new IntentFilter[blockFilter.size()]);
    }

    /**
     * Copies the base filter with the IntentFilter copy constructor so the shared template is not
     * changed, then adds the scheme and a host with a null port, which accepts any port.
     */
    private static IntentFilter withDataScheme(IntentFilter safeFilter, String scheme, String subScheme) {
        safeFilter = new IntentFilter(safeFilter);
        safeFilter.addDataScheme(scheme);
        safeFilter.addDataAuthority(subScheme, null);
        return safeFilter;
    }

    /**
     * Builds on withDataScheme, so the resulting filter needs scheme, host and path to match
     * together.
     */
    private static IntentFilter withDataPath(IntentFilter safeFilter, String scheme, String authority, String path, int patternType) {
        safeFilter = withDataScheme(safeFilter, scheme, authority);
        safeFilter.addDataPath(path, patternType);
        return safeFilter;
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A null intent is swapped for an empty Intent so getIntent() never returns null to the
        // blocking code.
        if(newIntent == null) {
            PlumeLog.logError(AdBlockingActivity.class, "Intent blockers are not compatible with an Activity that has no intent set");
            newIntent = new Intent();
        }

        super.setIntent(newIntent);
    }

    private boolean adPending;

    /**
     * @return true if the intent does <em>not</em> go to Google Play
     */
    public static boolean isIntentAllowed(Context context, Intent intent) {
        // Once the ad has been touched, or the intent carries the bypass extra, no check is made.
        if(blockingBypassed
                || intent.hasExtra("com.bridatra.touiteur.extra.urlbypass"))
            return true;

        boolean badIntent = false;

        // ad activities of our own package opened without a click intent
        if ( intent.getComponent()!=null
                && TextUtils.equals(intent.getComponent().getPackageName(), context.getPackageName()) ) {

            // AdMarvelActivity is replaced by a VIEW intent built from its "url" extra, so the
            // filters see the ad's real destination.
            if (TextUtils.equals(intent.getComponent().getClassName(), "com.admarvel.android.ads.AdMarvelActivity")) {
                PlumeLog.logWtf(AdBlockingActivity.class, "AdMarvelActivity launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
                Intent clickIntent = new Intent(Intent.ACTION_VIEW);
                clickIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                clickIntent.setData(Uri.parse(intent.getStringExtra("url")));
                intent = clickIntent;
            } else if (TextUtils.equals(intent.getComponent().getClassName(), "com.admarvel.android.ads.AdMarvelVideoActivity")) {
                PlumeLog.logWtf(AdBlockingActivity.class, "AdMarvelVideoActivity launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
            } else if (TextUtils.equals(intent.getComponent().getClassName(), "com.google.ads.AdActivity")) {
                PlumeLog.logWtf(AdBlockingActivity.class, "AdActivity launched without click intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
                final Bundle adOpener = intent.getBundleExtra("com.google.ads.AdOpener");
                // Only an AdOpener whose action is "intent" and whose params are a HashMap is
                // rewritten to a VIEW of its "u" entry. Other AdActivity intents, and those with
                // no AdOpener, are checked as they are.
                if (adOpener != null && "intent".equals(adOpener.get("action"))) {
                    final Object params = adOpener.get("params");
                    if (params instanceof HashMap) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse((String) ((HashMap<?, ?>) params).get("u")));
                    }
                }
            } else if (TextUtils.equals(intent.getComponent().getClassName(), "com.millennialmedia.android.MMActivity")) {
                PlumeLog.logWtf(AdBlockingActivity.class, "MMActivity launched without click intent:" + intent + " extras:" + intent.getExtras(), new IllegalStateException());
            } else if (TextUtils.equals(intent.getComponent().getClassName(), "com.millennialmedia.android.VideoPlayer")) {
                PlumeLog.logWtf(AdBlockingActivity.class, "VideoPlayer launched without click intent:" + intent + " extras:" + intent.getExtras(), new IllegalStateException());
            } else {
                // other activities of this App are not checked
                return true;
            }
        }

        // links to market details or Amazon apps are not checked against the filters
        String dataStr = intent.getDataString();
        if (android.text.TextUtils.isEmpty(dataStr)
                || (!dataStr.contains("market://details") && !dataStr.contains("amzn://apps"))) {
            ContentResolver resolver = context.getContentResolver();
            for (IntentFilter filter : blockFilters) {
                // The resolve flag lets match() look up the MIME type through the ContentResolver;
                // any non-negative result means a match, and the first match ends the loop.
                if (filter.match(resolver, intent, true, "IntentBlock")>=0) {
                    PlumeLog.logWtf(AdBlockingActivity.class, "bad intent detected intent:"+intent+" extras:"+intent.getExtras(), new IllegalStateException());
                    badIntent = true;
                    break;
                }
            }
        }

        return !badIntent;
    }

    /**
     * Activity's two-argument form forwards to the three-argument form with null options, so the
     * check below still runs.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // An allowed intent removes the monitors before launch so they cannot stop it; they are
        // added again by the next onStart. A disallowed intent is started with the monitors in
        // place.
        if (isIntentAllowed(this, intent)) {
            unregisterIntentBlockers();
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Each monitor is created with block=true and a null result, so a matching launch through this
     * Instrumentation is stopped instead of started.
     */
    private static void registerIntentBlockers() {
        // register only if we found the Instrumentation
        if(instrumentation != null && activityMonitors==null) {
            PlumeLog.logVerbose(AdBlockingActivity.class, "register intent blockers in "+instrumentation);
            // blocking monitors for the outgoing Intents matching the filters
            activityMonitors = new Instrumentation.ActivityMonitor[blockFilters.length];
            for(int index=0; index<blockFilters.length; index++) {
                activityMonitors[index] = new Instrumentation.ActivityMonitor(blockFilters[index], null , true);
                instrumentation.addMonitor(activityMonitors[index]);
            }
        }
    }

    /**
     * Removes every monitor from the Instrumentation they were added to, then clears the array so
     * they can be registered again.
     */
    public static void unregisterIntentBlockers() {
        if(instrumentation != null && activityMonitors!=null) {
            PlumeLog.logVerbose(AdBlockingActivity.class, "unregister intent blockers in "+instrumentation);
            for(int index=0; index<activityMonitors.length; index++) {
                instrumentation.removeMonitor(activityMonitors[index]);
            }
            activityMonitors = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset on every start, so a touch on the ad allows launches only until the activity is
        // started again.
        blockingBypassed = false;

        if(!AppUtils.shouldShowAds()) {
            // get the running instrumentation for our Touiteur process
            try {
                // The Instrumentation is read from Activity's private mInstrumentation field; if
                // the field is missing or not accessible, the exception is logged and no blockers
                // are registered.
                final Field field = Activity.class.getDeclaredField("mInstrumentation");
                field.setAccessible(true);
                final Instrumentation foundInstrumentation = (Instrumentation) field.get(this);
                PlumeLog.logVerbose(AdBlockingActivity.class, this+" Found instrumentation:"+foundInstrumentation);

                if(instrumentation == null) {
                    instrumentation = foundInstrumentation;
                } else if (instrumentation != foundInstrumentation){
                    PlumeLog.logWtf(AdBlockingActivity.class, this+" different instrumentation:"+foundInstrumentation+" was:"+instrumentation, new IllegalStateException());
                    unregisterIntentBlockers();
                    instrumentation = foundInstrumentation;
                }

                registerIntentBlockers();

                if(instrumentation==null) {
                    PlumeLog.logWtf(AdBlockingActivity.class, "Could not find instrumentation in "+this, new IllegalStateException());
                }
            } catch (NoSuchFieldException e) {
                PlumeLog.logWtf(AdBlockingActivity.class, "Failed to get the activity instrumentation in "+this, e);
            } catch (IllegalAccessException e) {
                PlumeLog.logWtf(AdBlockingActivity.class, "Failed to get the activity instrumentation in "+this, e);
            } catch (IllegalArgumentException e) {
                PlumeLog.logWtf(AdBlockingActivity.class, "Failed to get the activity instrumentation in "+this, e);
            }
        }
    }

    TextView adDebugText;
    ViewGroup adContainer;
    /** close button on the ad item */
    ImageView adCloseButton;
    com.google.android.gms.ads.AdView adMobView;
    /** AppLovin's view object */
    MaxAdView maxAdView;
    public AdHeightListener heightListener;

    /** interface use to communicate to the activity the height of the ad */
    public interface AdHeightListener {
        /**
         * the height of the view changed due to showing or hiding the ad
         * @param newHeight the new height to which the ad changed
         * @param shown true if the ad is shown, false if the ad is hidden
         */
        public void onHeightChanged(int newHeight, boolean shown);
    }

    /**
     * Created in onCreate before setupAds, because AppLovin failure callbacks post their UI work
     * through it.
     */
    protected Handler uiHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure during ad setup is logged and the activity is closed.
        try {
            onBeforeAdSetup(savedInstanceState);

            uiHandler = new Handler(getMainLooper());

            setupAds(savedInstanceState);
        } catch (Exception e) {
            PlumeLog.logError(AdBlockingActivity.class, "onCreate exception !", e);
            finish();
        }
    }

    /**
     * Called before we attempt to change the layout for the ads, do any
     * needed processing here before ads setup is done.
     * @see #onCreate(Bundle)
     */
    protected void onBeforeAdSetup(Bundle savedInstanceState) {
    }

    protected void setupAds(Bundle savedInstanceState) {
        bindAdViews(savedInstanceState);

    }

    /**
     * Needs a layout that holds R.id.AdItem with the adsDebug, adMobView, adClick and adClose
     * children; findViewById returns null otherwise.
     */
    protected void bindAdViews(Bundle savedInstanceState) {
        adContainer = findViewById(R.id.AdItem);
        adDebugText = adContainer.findViewById(R.id.adsDebug);
        if (AppUtils.shouldShowAds()) {
            boolean showAds = HiddenPrefKey.preferences().getBoolean(HiddenPrefKey.Show_Ads);
            PlumeLog.logVerbose(AdBlockingActivity.class, "disable ads Show_Ads:" + showAds);
            ViewGroup parent = (ViewGroup) adContainer.getParent();
            parent.removeView(adContainer);
            adContainer = null;
        } else {
            adMobView = adContainer.findViewById(R.id.adMobView);
            adMobView.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    super.onAdLoaded();

                    showAdmobAd(adMobView);

                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    // Every failure code ends in retryAdAfterFailure; the branches differ only in
                    // the text added to adDebugText.
                    adFallback = true;
                    // Each error code is logged to the debug text and then leads to a retry.
                    if (adError.getCode() == com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL) {
                        adDebugText.append("\nAdMob failed ERROR_CODE_NO_FILL");
                        retryAdAfterFailure(adMobView);
                    } else if (adError.getCode() == com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        adDebugText.append("\nAdMob failed ERROR_CODE_NETWORK_ERROR");
                        retryAdAfterFailure(adMobView);
                    } else if (adError.getCode() == com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST) {
                        adDebugText.append("\nAdMob failed ERROR_CODE_INVALID_REQUEST");
                        retryAdAfterFailure(adMobView);
                    } else if (adError.getCode() == com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                        adDebugText.append("\nAdMob failed ERROR_CODE_INTERNAL_ERROR");
                        retryAdAfterFailure(adMobView);
                    } else {
                        adDebugText.append("\nAdMob failed " + adError.getCode());
                        retryAdAfterFailure(adMobView);
                    }
                }
            });
            adContainer.setVisibility(View.GONE);

            //set for the first time the height
            if (heightListener != null) {
                heightListener.onHeightChanged(adContainer.getHeight(), false);
            }

            final View adClick = adContainer.findViewById(R.id.adClick);
            // Returning false leaves the touch unconsumed so the ad still gets the click, while
            // the flag lets the launch it causes pass isIntentAllowed.
            adClick.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    blockingBypassed = true;
                    return false;
                }
            });
            adCloseButton = adContainer.findViewById(R.id.adClose);
            adCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing the ad does not stop refreshing; onListModified schedules the next
                    // load after the normal interval.
                    onListModified();

                    adContainer.setVisibility(View.GONE);

                    if (heightListener != null) {
                        heightListener.onHeightChanged(adContainer.getHeight(), false);
                    }
                    // update the margin of the Floating Action Button
                    updateFabMargin(false);

                    AnalyticsManager
                            .getInstance()
                            .logSimpleEvent("Ads", "closed");
                }
            });

        }
        onThemeChanged(getTouitSettings());
    }

    /**
     * Adjust the bottom margin of the Floating Action Button.
     * @param adShown true if the ad are on screen, false otherwise
     */
    private void updateFabMargin(boolean adShown) {
        // With the ad shown, the bottom margin is 60 dp, for example 120 px at density 2.0. The
        // right margin is always fab_default_margin_large.
        if (!AppUtils.shouldShowAds()) {
            Resources r = getResources();
            // 60 dp is used while an ad is shown. Otherwise the fab_default_margin_large pixel
            // value is used as it is.
            float px = adShown ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics())
                    : r.getDimensionPixelSize(R.dimen.fab_default_margin_large);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.fabButton).getLayoutParams();
            params.setMargins(0,
                    0,
                    getResources().getDimensionPixelSize(R.dimen.fab_default_margin_large),
                    (int) px);
            findViewById(R.id.fabButton).setLayoutParams(params);
        }
    }

    /**
     * Called whenever the theme is changed, syncs the ad color with the theme.
     *
     * @param settings the new theme used to sync the Ad color
     */
    @Override
    public final void onThemeChanged(ViewTouitSettings settings) {
        // The AppLovin view exists only between createMaxAd and destroyMaxAd, so it may be null
        // here.
        if (maxAdView != null) {
            maxAdView.setBackgroundColor(settings.themeColor);
        }

         applySnackBarTint(settings);
    }

    /**
     * Stops the ad refresh until it is scheduled again.
     */
    private void onRestored() {
        // Refresh is disabled and both the UI handler callbacks and Touiteur's delayed tasks are
        // cancelled under the same lock refreshTask uses, so a run that is about to start sees the
        // flag off.
        synchronized (refreshEnabled){
            refreshEnabled.set(false);
            uiHandler.removeCallbacks(refreshTask);
            Touiteur.cancelDelayedTasks();
        }
    }

    /**
     * Schedule a refresh in half a second
     */
    private void scheduleRefresh() {
        // No refresh is queued while Touiteur reports that scheduling is disabled.
        if (Touiteur.isSchedulingDisabled())
            return;

        Touiteur.scheduleDelayed(refreshTask, 500L);
    }

    /**
     * Schedule the next refresh after the ad refresh interval of the settings.
     */
    private void onListModified() {
        synchronized (refreshEnabled){
            // Returns without scheduling when the ad container was removed in bindAdViews.
            if (null == adContainer)
                return;

            if (Touiteur.isSchedulingDisabled())
                return;

            // The interval is stored in seconds; for example 30 gives a delay of 30000 ms.
            int adRefreshTime = AdMarvelManager.CheckinSetting.getStore().getInt(AdMarvelManager.CheckinSetting.adRefreshInterval);
            refreshEnabled.set(true);
            Touiteur.scheduleDelayed(refreshTask, adRefreshTime * 1000L);
        }
    }

    @Override
    public void onPause() {
        // called when the Activity is not active anymore
        // do not schedule ads if backgrounded

        onRestored();

        super.onPause();
        if(adMobView != null) {
            adMobView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(adMobView != null) {
            adMobView.resume();
        }

        // allow the refresh again
        refreshEnabled.set(true);

        // TouiteurMain is left out of this automatic restart; other activities restart only once
        // Touiteur.appContext.adsReady is set.
        if (!(this instanceof TouiteurMain)) {
            // Make sure the Ads has wake up and is able to refresh.
            if (Touiteur.appContext.adsReady)
                startAdRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both ad views are destroyed here; either may be null if ads were never set up.
        if(maxAdView != null) {
           maxAdView.destroy();
        }
        if (adMobView != null) {
            adMobView.destroy();
        }
    }

    /**
     * Called after any network failure. It decides whether the whole round has failed (wait one
     * refresh interval) or the next network should be tried (500 ms).
     */
    private void retryAdAfterFailure(View adView) {

        adPending = false;

        int admarvel = HiddenPrefKey.preferences().getInt(HiddenPrefKey.AdmarvelPos);
        int verve = HiddenPrefKey.preferences().getInt(HiddenPrefKey.VervePos);
        int admob = HiddenPrefKey.preferences().getInt(HiddenPrefKey.AdMobPosition);

        boolean currentFailed;
        if (!AdMarvelManager.isWaterfallMediation()) {
            // Example: positions AdMarvel 0, Verve 1, AdMob 2 give a maximum of 2, so the third
            // consecutive failure counts as a full round and resets the counter.
            if (failedAttempts.incrementAndGet() == maxPosition(admarvel, verve, admob) + 1) {
                currentFailed = true;
                failedAttempts.set(0);
            } else {
                currentFailed = false;
            }
        } else {
            // In waterfall mode a round fails when the failing view's network holds the highest
            // position, for example AdMob at 2 out of (0, 1, 2).
            if (adView instanceof com.google.android.gms.ads.AdView ) {
                currentFailed = admob == maxPosition(admarvel, verve, admob);
            } else if (adView instanceof MaxAdView) {
                currentFailed = admarvel == maxPosition(admarvel, verve, admob);
            } else {
                currentFailed = false;
            }
        }

        synchronized (refreshEnabled) {
            // The check runs under the refreshEnabled lock, so no retry is scheduled after onPause
            // has disabled refresh.
            if (!adPending && refreshEnabled.get()) {
                // A full failure waits the configured refresh interval, then a new round starts
                // from the first network (MAX). Otherwise the next network is tried after 500 ms.
                if (currentFailed) {
                    onListModified();
                    secondaryAdDone = false;
                    adFallback = false;
                } else {
                    scheduleRefresh();
                }
            }
        }
        updateFabMargin(true);
    }

    /**
     * Get the max position between admarvel, verve, admob
     * @param admarvel AdMarvel position.
     * @param verve Verve position.
     * @param admob AdMob position.
     * @return the max position, a negative AdMarvel position counts as -1.
     */
    private int maxPosition(int admarvel, int verve, int admob) {

        // Starts at -1, so a negative AdMarvel position is ignored and three negative positions
        // return -1. For example (0, 2, 1) returns 2.
        int max_value = -1;

        if (admarvel >= 0) {
            max_value = admarvel;
        }

        if (verve > max_value) {
            max_value = verve;
        }

        if (admob > max_value) {
            max_value = admob;
        }

        return max_value;
    }

    /**
     * Only an AdMob AdView makes the AdMob view the visible one and hides the AppLovin view; the
     * remaining steps reset the failure state and schedule the next refresh.
     */
    private void showAdmobAd(View adView) {
        if ( adView instanceof AdView ) {
            if (maxAdView != null) {
                maxAdView.setVisibility(View.GONE);
            }
            adMobView.setVisibility(View.VISIBLE);
            adFallback = false;
        }
        adPending = false;
        failedAttempts.set(0);
        AnalyticsManager
        .getInstance()
        .logSimpleEvent("Ads", "printed");

        adContainer.setVisibility(View.VISIBLE);
        if (heightListener != null) {
            heightListener.onHeightChanged(adContainer.getHeight(), true);
        }
        synchronized (refreshEnabled) {
            if(!adPending && refreshEnabled.get()){
                onListModified();
            }
        }
        updateFabMargin(true);
        // Moves the close button to the end of the child order so it is drawn above whichever ad
        // view was just made visible.
        adContainer.bringChildToFront(adCloseButton);
    }

    private void showAppLovinAd() {
        // Nothing is shown while secondaryAdDone is set; retryAdAfterFailure clears it when a full
        // round of networks has failed.
        boolean ready = !secondaryAdDone;
        if (ready && adMobView!=null) {
            adMobView.setVisibility(View.GONE);
        }
        if (ready) {
            maxAdView.setVisibility(View.VISIBLE);
            adFallback = false;
            adPending = false;
            failedAttempts.set(0);
            AnalyticsManager
                    .getInstance()
                    .logSimpleEvent("Ads", "printed");
            adContainer.setVisibility(View.VISIBLE);

            if (heightListener != null) {
                heightListener.onHeightChanged(adContainer.getHeight(), true);
            }

            synchronized (refreshEnabled) {
                if(!adPending && refreshEnabled.get()){
                    onListModified();
                }
            }
            updateFabMargin(true);
            adContainer.bringChildToFront(adCloseButton);
        }
    }

    private void destroyMaxAd() {
        if (maxAdView != null) {
            maxAdView.destroy();
            adContainer.removeView(maxAdView);
            maxAdView = null;
        }
    }

    /**
     * Builds a new AppLovin view for each refresh and adds it to adContainer at full width and
     * wrapped height.
     */
    private void createMaxAd() {
        // AppLovin's MaxAdView setup!
        maxAdView = new MaxAdView("YOUR_APPLOVIN_AD_UNIT_ID", this);
        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                PlumeLog.logDebug(AdBlockingActivity.class, "AppLovin is loaded successfully");
                showAppLovinAd();
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                    PlumeLog.logDebug(AdBlockingActivity.class, "ApplLovin is failed");
                    // The failure handling is posted to uiHandler so the debug text and retry
                    // state are changed on the main thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adDebugText.append("\nAppLovin Ad failed: " + error.getMessage());
                            adFallback = true;
                            error.getMessage();
                            retryAdAfterFailure(maxAdView);
                        }
                    });
                }

            @Override
            public void onAdDisplayed(final MaxAd ad) {

            }

            @Override
            public void onAdHidden(final MaxAd ad) {

            }

            @Override
            public void onAdClicked(final MaxAd ad) {

            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {

            }

            @Override
            public void onAdExpanded(final MaxAd ad) {}


            @Override
            public void onAdCollapsed(final MaxAd ad) {

            }
        });
        maxAdView.setGravity(Gravity.CENTER_HORIZONTAL);
        adContainer.addView(maxAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Requests one 320x50 Amazon slot and passes the result to the callback. A null callback drops
     * the result and leaves only the failure log.
     */
    private void requestDtbAds(final AdLoadCallback callback) {
        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes(new DTBAdSize(320, 50, "YOUR_AMAZON_SLOT_UUID"));

        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                LogManager.getLogger().e( "Failed to load the ad: " + adError.getMessage());
                if (callback != null) {
                    callback.onAdFailure(adError);
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                if (callback != null) {
                    callback.onAdSuccess(dtbAdResponse.getMoPubKeywords(), dtbAdResponse);
                }
            }
        });
    }

    /**
     * Passes the Amazon bid result back to refreshTask, which makes the second requestAds call
     * with the keywords and response or with the error.
     */
    interface AdLoadCallback {
        void onAdSuccess(String moPubKeywords, DTBAdResponse adResponse);

        void onAdFailure(AdError error);
    }
}
