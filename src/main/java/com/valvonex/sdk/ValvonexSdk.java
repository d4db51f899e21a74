/*
 * Starts the SDK. init stores the context and app id, then runs a one-shot Task that marks
 * initialization as attempted, reads device info and calls fetchConfigValuesAndInitAdapters. That
 * method POSTs device, privacy and SDK-version parameters to the config URL and applies the
 * response to SdkConfig. It then starts ad-request throttling, starts OM once and calls initSdk
 * through reflection on each mediated custom event class. The task also keeps a session id in the
 * default SharedPreferences and reads the WebView user agent on the main looper. While adapters
 * are not yet initialized, a shared timer repeats the fetch, and the task listener reports success
 * or failure to the caller's listener.
 */
package com.valvonex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valvonex.sdk.ad.AdLifecycle;
import com.valvonex.sdk.ad.WebViewFactory;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.exception.SdkStateException;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.privacy.CcpaInfo;
import com.valvonex.sdk.privacy.GdprInfo;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.HttpTask.HttpMethod;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationTracker;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.util.SdkEventDispatcher;
import com.valvonex.sdk.util.SdkInitializedNotifier;
import com.valvonex.sdk.util.UserEngagementManager;
import com.valvonex.sdk.util.ViewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This provides initialization of the VALVONEX SDK.  It should be initialized early in the application's lifecycle before any ad requests are initiated.
 *
 */
public class ValvonexSdk {
    private static final String LOG_TAG = "ValvonexSdk";
    public static final String VERSION = "2.1.2";
    public static final String REQUEST_TOKEN_KEY = "VALVONEX_REQUEST_TOKEN";
    private static String gdprConsent;
    private static Boolean subjectToGdpr;
    /**
     * Milliseconds between config retries, used as both the first delay and the period of
     * initRetryTimer, so retries run 60 s after init and then every 60 s; it also appears in the
     * failure log message.
     */
    public static final long initRetryInterval = 60000;
    /**
     * Set by init before its task runs; the fetch reads it for GDPR and CCPA values, OM setup and
     * mediated SDK init, including on later timer retries.
     */
    private static Context context = null;
    /**
     * Becomes true only after a config response has been parsed and applied and the mediated SDKs
     * have been started; while false, each fetch call repeats the request and the retry timer
     * keeps running.
     */
    private static AtomicBoolean adaptersInitialized = new AtomicBoolean(false);
    /**
     * Guards OmFacade.initOmSdk so that repeated fetches, including timer retries, start OM at
     * most once.
     */
    private static AtomicBoolean omInitialized = new AtomicBoolean(false);
    private static int appId = 0;
    /**
     * Shared retry timer; its task cancels it and sets this field to null once adapters are
     * initialized.
     */
    private static Timer initRetryTimer = new Timer();

    /**
     * Initialize the SDK.  Should be called early in the application lifecycle (Application onCreate).
     *
     * @param context Application context.
     * @param appId   VALVONEX app Id.  Used to fetch app-specific configuration values
     * @param valvonexSdkListener Initialization listener to receive init callbacks
     */

    public static void init(final Context context, int appId, final ValvonexSdkListener valvonexSdkListener) {
        ValvonexSdk.context = context;
        ValvonexSdk.appId = appId;
        Task<Void> initTask = new Task<Void>("ValvonexSdk_init") {
            @Override
            public final void doWork() throws SdkException {
                // Throws SdkStateException if init was attempted before, so a second init call
                // fails inside the task instead of fetching config again.
                AdLifecycle.markInitializationAttempted();
                DeviceInfo.init(context);

                // Runs the config request synchronously on this task's thread; the disabled check
                // below comes after it because the response is what gets applied to SdkConfig.
                fetchConfigValuesAndInitAdapters();

                if (SdkConfig.isDisabled()) {
                    Logger2.warn(LOG_TAG, "SDK disabled.  Will not initialize.");
                    // The disabled path returns a failure result and skips the session id, user
                    // agent and retry timer, so this path schedules no retries.
                    setResult(TaskResult.<Void>failure(Reason.SDK_DISABLED, "SDK disabled.  Will not initialize"));
                    return;
                }
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(context.getApplicationContext());
                // The session id persists across launches: a new one is generated only when the
                // stored value is missing or empty.
                String sid = pref.getString("VALVONEX_session_id", "");
                if (TextUtils.isEmpty(sid)) {
                    // The id is the generated id followed by the current time in whole seconds;
                    // for example, an id of ab and a clock of 1234567 ms gives ab1234.
                    long expire = System.currentTimeMillis() / 1000;
                    sid = ViewUtils.generateId() + expire;
                    // commit writes synchronously, so the id is stored before it is published
                    // through SdkConfig.
                    pref.edit().putString("VALVONEX_session_id", sid).commit();
                }

                SdkConfig.setSessionId(sid);

                //retrieve user agent on the main thread, waiting with a timeout since it can be slow
                FutureTask<Void> userAgentTask = new FutureTask<Void>(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            SdkConfig.setUserAgent(WebViewFactory.create(context).getSettings().getUserAgentString());
                        } catch (Exception e) {
                            Logger2.warn(LOG_TAG, "Exception retrieving UA in init");
                        }
                        return null;
                    }
                });
                // The user agent is read on the main looper while this thread continues with
                // location and engagement startup in parallel.
                new Handler(context.getMainLooper()).post(userAgentTask);
                LocationTracker.start(context);

                if (SdkConfig.isUserEngagementEnabled()) {
                    UserEngagementManager.getInstance().start(context);
                }

                try {
                    // Waits at most 500 ms; on timeout or failure the exception is printed and
                    // init proceeds, and the posted task still sets the user agent whenever it
                    // runs.
                    userAgentTask.get(500, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result is success even when the config fetch failed, as long as SdkConfig
                // does not report the SDK as disabled; adapter setup is then left to the retry
                // timer below.
                setResult(TaskResult.<Void>success(null));

                /*
                 * Adapters depend on up-to-date config values from the server.  If they could not
                 * be initialized yet, periodically retry fetching the config and initializing them.
                 */
                if (!adaptersInitialized.get()) {
                    // The first run comes 60 s after this point and later runs every 60 s; a run
                    // that sees adaptersInitialized set cancels the timer, and any other run
                    // performs a full synchronous fetch on the timer thread.
                    initRetryTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (adaptersInitialized.get()) {
                                if (initRetryTimer != null) {
                                    initRetryTimer.cancel();
                                    initRetryTimer = null;
                                }
                            } else {
                                Logger2.info(LOG_TAG,"Retrying fetching config values from server and initializing adapters");
                                fetchConfigValuesAndInitAdapters();
                            }
                        }
                    }, initRetryInterval, initRetryInterval);
                }
            }
        };
        // The timeout comes from SdkConfig's default; the listener below receives whatever result
        // the task ends with.
        initTask.withTimeout(SdkConfig.getDefaultTimeout());
        initTask.withListener(new TaskListener() {
            @Override
            public void onTaskResult(TaskResult taskResult) {
                if (taskResult.isSuccess()) {
                    try {
                        // markInitialized throws if the SDK was already marked initialized; that
                        // case is reported as INVALID_STATE and no success notification is sent.
                        AdLifecycle.markInitialized();
                    } catch (SdkStateException e) {
                        SdkEventDispatcher.notifySdkFailedToInitialize(valvonexSdkListener, Reason.INVALID_STATE);
                        return;
                    }
                    // The success notifier runs on a new thread rather than on the thread that
                    // delivered the task result.
                    new Thread(new SdkInitializedNotifier(valvonexSdkListener)).start();
                } else {
                    // Failure passes on the task's reason, for example SDK_DISABLED when the
                    // config turned the SDK off.
                    SdkEventDispatcher.notifySdkFailedToInitialize(valvonexSdkListener, taskResult.reason);
                }
            }
        });
        initTask.run();
    }

    /**
     * Groups each mediated_ad_sources entry's custom_event_data under its custom_event_class. For
     * each distinct class it starts a thread that loads the class and invokes its static
     * initSdk(Context, List) with all data strings for that class. For example, entries (A,d1),
     * (A,d2) and (B,d3) produce {A:[d1,d2], B:[d3]} and two threads. A failure in one class is
     * logged and does not stop the others. The caller then sleeps for the mediation allowance
     * instead of joining the threads, so slow adapters may still be initializing when this
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static void initMediatedSdks(final Context context, JSONObject configResponse) {
        JSONArray mediatedAdSources = configResponse.optJSONArray("mediated_ad_sources");

        // A missing array returns without sleeping, and the caller still marks adapters
        // initialized.
        if (mediatedAdSources == null) {
            Logger2.notice(LOG_TAG, "No mediatedAdSources in config response.  Skipping init of custom events.");
            return;
        }

        final Map<String, List<String>> customEventConfigMap = new HashMap<>();

        //Map custom event data string provided by server to the custom event class name so we
        // can call correct init on each
        for (int i=0; i < mediatedAdSources.length(); i++) {
            JSONObject mediatedAdSourceObj = mediatedAdSources.optJSONObject(i);
            String customEventClassName = mediatedAdSourceObj.optString("custom_event_class");
            // optString yields an empty string for a missing field, so entries without a class are
            // grouped under an empty class name, whose lookup fails with ClassNotFoundException
            // and is logged.
            String customEventData = mediatedAdSourceObj.optString("custom_event_data");

            if (customEventConfigMap.get(customEventClassName) == null) {
                customEventConfigMap.put(customEventClassName, new ArrayList<String>());
            }
            customEventConfigMap.get(customEventClassName).add(customEventData);
        }

        for (final String customEventClassName : customEventConfigMap.keySet()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class c = Class.forName(customEventClassName);
                        Method m = c.getMethod("initSdk", Context.class, List.class);
                        m.invoke(null, context, customEventConfigMap.get(customEventClassName));
                    } catch (ClassNotFoundException e) {
                        Logger2.error(LOG_TAG, "Cannot init custom event because custom event class " + customEventClassName + " cannot be found.  Continuing to next mediated SDK.");
                    } catch (NoSuchMethodException e) {
                        Logger2.error(LOG_TAG, "Cannot init custom event because initSdk method cannot be found in custom event.  Continuing to next mediated SDK.");
                    } catch (Exception e) {
                        Logger2.error(LOG_TAG, "Exception calling initSdk() on custom event: " + e.toString() + ".  Continuing to next mediated SDK.");
                    }
                }
            }).start();
        }
        // Sleeps only when at least one class was found; an interruption is printed and the method
        // returns at once.
        if (customEventConfigMap.size() > 0) {
            try {
                Thread.sleep(SdkConfig.getMediationSdkInitTimeAllowance());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once when adapters are already initialized; otherwise it makes a blocking POST,
     * waits for the HttpTask result and destroys the task before parsing. Every outcome except a
     * disabled SDK starts ad-request throttling. adaptersInitialized is set only when parsing,
     * config apply, OM start and mediated init all finish without an exception, so any other
     * outcome leaves the flag false for the next retry.
     */
    private static void fetchConfigValuesAndInitAdapters() {
        //Return early if adapters have already been initialized
        if (adaptersInitialized.get()) {
            Logger2.debug(LOG_TAG, "Adapters were already initialized.  Skipping fetching config values and initializing adapters.");
            return;
        }
        Map<String, Object> configRequestParams = new HashMap<>();
        configRequestParams.put("appid", appId);
        configRequestParams.put("model", DeviceInfo.getModel());
        configRequestParams.put("make", DeviceInfo.getManufacturer());
        configRequestParams.put("os", DeviceInfo.getPlatform());
        configRequestParams.put("osv", DeviceInfo.getOsVersion());
        // Includes the versions of whichever custom event classes are present, as built by
        // getSdkVersions.
        configRequestParams.put("sdk_versions", getSdkVersions());
        // Limit-ad-tracking is sent as 1 or 0 rather than as a boolean.
        configRequestParams.put("dnt", DeviceInfo.isLimitAdTracking() ? 1 : 0);
        configRequestParams.put("gdpr_cmp_present", GdprInfo.isCmpPresent(context));
        configRequestParams.put("gdpr_cmp_version", GdprInfo.getPolicyVersion(context));
        configRequestParams.put("gdpr", GdprInfo.getGdprApplies(context));
        configRequestParams.put("gdpr_consent_string", GdprInfo.getTcString(context));
        configRequestParams.put("ccpa_privacy_string", CcpaInfo.getUsPrivacyString(context));
        configRequestParams.put("app_identifier", DeviceInfo.getPackageName());
        configRequestParams.put("app_version", DeviceInfo.getVersionCode());


        HttpTask httpTask = new HttpTask(SdkConfig.getConfigUrl(), HttpMethod.POST, configRequestParams);
        httpTask.run();
        TaskResult taskResult = httpTask.waitForResult();
        httpTask.destroy();

        if (taskResult.isSuccess()) {
            try {
                JSONObject jsonObject = new JSONObject((String)taskResult.result);
                SdkConfig.applyRemoteConfig(jsonObject);
                Logger2.verbose(LOG_TAG, "Config request params=" + configRequestParams);
                Logger2.verbose(LOG_TAG, "Config response=" + (String)taskResult.result);

                // A disabled SDK returns without throttling and without setting
                // adaptersInitialized, so a timer that is already running keeps retrying.
                if (SdkConfig.isDisabled()) {
                    Logger2.warn(LOG_TAG, "SDK disabled.  Will not continue to adapter adapter initialization");
                    return;
                }
                AdRequestThrottler.startThrottling();

                // getAndSet flips the flag before the call, so a later retry skips OM even if this
                // call throws.
                if (!omInitialized.getAndSet(true)) {
                    OmFacade.initOmSdk(context);
                }

                //Init each mediated SDK's custom event with the data passed from config and wait for them to init
                initMediatedSdks(context, jsonObject);
                // Set only after initMediatedSdks has slept its allowance, so the retry timer can
                // stop only after this point.
                adaptersInitialized.set(true);

            } catch (Exception e) {
                // A parse or setup exception leaves adaptersInitialized false, so the next timer
                // run repeats the whole request.
                Logger2.error(LOG_TAG, "Exception parsing config values from server: " + e.toString());
                AdRequestThrottler.startThrottling();
            }
        } else {
            Logger2.warn(LOG_TAG, "Failed to get config from server.  Will retry in " + initRetryInterval + " millis");
            AdRequestThrottler.startThrottling();
        }
    }

    public static boolean getAdaptersInitialized() {
        return adaptersInitialized.get();
    }

    /**
     * Returns the VALVONEX SDK version and the version of each mediated SDK whose custom event class is present in the app.
     * The format of this value is valvonex:version;name:version;name2:version where the version is retrieved from the custom event integration
     *
     * @return A formatted string where each SDK and its version is delimited by a semicolon.  Version will be in the same format set in the custom event adapter
     */
    public static String getSdkVersions() {
        // Starts with the SDK's own version. For each of the six adapter entries it loads the
        // custom event class by its fully qualified name and calls its static getVersion,
        // appending an entry only when the class and method exist and the version is non-empty.
        // With no adapter class present the result is valvonex:2.1.2.
        StringBuilder sdkVersions = new StringBuilder();
        sdkVersions.append("valvonex:" + VERSION);
        // Each entry holds a log label, the key written into the result, and the class to probe.
        String[][] adapterClazzes = {{"MoPub", "mopub", "com.valvonex.sdk.customevent.MoPubCustomEvent"}, {"AdMob", "admob", "com.valvonex.sdk.customevent.AdMobCustomEvent"},
            {"IronSource", "ironsource", "com.valvonex.sdk.customevent.IronSourceCustomEvent"}, {"FyberFairBid", "fyberfairbid", "com.valvonex.sdk.customevent.FyberFairBidCustomEvent"},
            {"FyberMarketplace", "fybermarketplace", "com.valvonex.sdk.customevent.FyberMarketplaceCustomEvent"}, {"AppLovin", "applovin", "com.valvonex.sdk.customevent.AppLovinCustomEvent"}};

        for (String[] clazz : adapterClazzes) {
            String label = clazz[0];
            String sdkName = clazz[1];
            String fullyQualifiedClazzName = clazz[2];
            // Stays null when loading or invoking fails, and the emptiness check below treats null
            // like an empty version.
            String sdkVersion = null;
            try {
                Class customEventSdk = Class.forName(fullyQualifiedClazzName);
                Method getVersion = customEventSdk.getMethod("getVersion");
                sdkVersion = (String)getVersion.invoke(null);
            } catch (ClassNotFoundException e) {
                Logger2.info(LOG_TAG, label + " custom event class not present.  Will not append version number in request.");
            } catch (NoSuchMethodException e) {
                Logger2.error(LOG_TAG, "getVersion() not implemented in " + label + " custom event.  Will not append version number in request.");
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "Unable to determine " + label + " SDK version: " + e.toString());
            }
            if (!TextUtils.isEmpty(sdkVersion)) {
                // For example, with only the AdMob class present and getVersion returning 1.0, the
                // result is valvonex:2.1.2;admob:1.0.
                sdkVersions.append(";").append(sdkName).append(":").append(sdkVersion);
            }
        }

        return sdkVersions.toString();
    }
}
