/*
 * Drives an ad-measurement SDK from one process-wide singleton: init builds the request, API,
 * error, viewability and location collaborators and sends a bootstrap request, or waits for
 * connectivity first. Once bootstrap data arrives, either from the server or from the copy saved
 * in shared preferences after repeated failures, a periodic traversal task is scheduled, and its
 * results create and stop display flow managers per detected view. Apps can also start and stop
 * display measurement for a view by hand. They can report video ad events by ad id, which are
 * checked against a per-ad state (loaded, then started) before reaching that ad's flow manager.
 * Display flows are keyed by view hash code and video flows by the ad id's hash code in the same
 * map, and every ad method returns early until bootstrap data is present.
 */
package com.valsalor.dvsdk.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.DVException;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.R;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.threads.TraversalThread;
import com.valsalor.dvsdk.threads.TraversalThreadDelegate;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.DisplayBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;
import com.valsalor.dvsdk.utils.NetworkUtils;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;
import com.valsalor.dvsdk.utils.VastFileReader;
import com.valsalor.dvsdk.utils.VideoBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.ViewUtils;
import com.valsalor.dvsdk.utils.ViewUtilsImpl;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the application's activity lifecycle listener, receives the bootstrap result
 * as BootstrapRequestCallback and receives traversal results as TraversalThreadDelegate, so all
 * three paths update the same maps and static flags.
 */
@SuppressWarnings("deprecation")
public class DVSDKServiceImpl implements Application.ActivityLifecycleCallbacks, BootstrapRequestCallback, TraversalThreadDelegate {

    /**
     * Wall-clock time in milliseconds when init ran; handed to the API manager and to every flow
     * manager created later.
     */
    private long initializedMs;
    /**
     * Static, so it is shared by every instance; set only at the end of a successful init, reset
     * by clear, and it makes a second init call return early.
     */
    private static boolean wasInit = false;
    /**
     * True while the periodic traversal task is scheduled; startTraversalThread checks it so
     * repeated start calls do not schedule a second task.
     */
    private static boolean sdkRunning = false;
    private ViewUtils viewUtils;
    private LayoutTraverserUtil layoutTraverserUtil;
    private LogsDispatcher logsDispatcher;
    private AudioManager audioManager;
    String apiKey;
    private ErrorManagerImpl errorManager;
    /**
     * Key under which the last successful bootstrap data is stored as JSON, inside the preferences
     * file named by DV_SHARED_PREFERENCES_KEY.
     */
    private static final String DV_BOOTSTRAP_DATA_KEY = "DV_BOOTSTRAP_DATA_KEY";
    private static final String DV_SHARED_PREFERENCES_KEY = "DV_SHARED_PREFERENCES";

    /**
     * Weak reference so the SDK does not keep a finished activity alive; replaced on every
     * onActivityStarted and handed to traversal and video flows.
     */
    private WeakReference<Activity> currentActivity;

    private ViewabilityManager viewabilityManager;
    private ScheduledExecutorService traversalExecutor;
    private ScheduledFuture scheduledTraversal;
    private TraversalThread traversalThread;
    private BootstrapData bootstrapData;
    private WeakReference<DVSDKInitCallback> initCallback;
    private LocationService locationService;
    Application appContext;
    /**
     * Last view passed to startMeasuringAd; stopMeasuringAd clears it whichever view it stops.
     */
    private WeakReference<View> detectedView = null;
    /**
     * Flow managers keyed by an int hash: display flows by the view's hashCode, video flows by the
     * ad id string's hashCode. Entries are added when a flow is loaded and removed when it is
     * stopped by id or view.
     */
    private Map<Integer, FlowManager> videoHashMap;
    /**
     * Per ad id, the VAST URL parameters read in adLoaded, looked up by event key such as "start"
     * or "pause" in getParamsForEvent.
     */
    private Map<String, Map<String,String>> adVastMap;
    /**
     * Per ad id, the ordinal of its FlowStateDefinition: set to the loaded state in adLoaded,
     * moved to the started state in adStarted and removed in adStopped.
     */
    private Map<String, Integer> adidToVideoStateMap;
    APIManager apiManager;
    private BucketsSelector displayBucketsSelector;
    private BucketsSelector videoBucketsSelector;
    /**
     * With this limit, failures one to four each resend the bootstrap request and the fifth
     * counted failure switches to the stored copy instead.
     */
    private final static int BOOTSTRAP_MAX_RETRY_COUNT = 5;
    /**
     * Counts failed bootstrap attempts; only bootstrapRequestFailed changes it.
     */
    private int bootstrapRetryCount;
    /**
     * Created only when init finds the device offline; stopTracking unregisters it if it was set.
     */
    private NetworkStateReceiver networkStateReceiver;
    private RequestUrlBuilder requestUrlBuilder;
    private RequestManager requestManager;
    private GZipUtil gZipUtil;

    /**
     * Static singleton holding the Application and activity references; clear sets it back to null
     * after stopTracking.
     */
    @SuppressLint("StaticFieldLeak")
    private static DVSDKServiceImpl instance = null;

    /**
     * Private so getInstance is the way to obtain the object. Only the flow map and the two bucket
     * selectors are built here; init builds everything else, so the tracking and ad methods need
     * init to have run first.
     */
    private DVSDKServiceImpl() {
        videoHashMap = new HashMap<>();
        displayBucketsSelector = new DisplayBucketsSelectorImpl();
        videoBucketsSelector = new VideoBucketsSelectorImpl();
    }

    /**
     * Same as the three-argument init with no completion callback.
     */
    public void init(Context context, String apiKey) {
        this.init(context, apiKey, null);
    }

    /**
     * The main SDK init method, initializing the entire process
     * @param context The Android context instance
     * @param apiKey The API Key for the SDK Authentication
     * @param initCallback The callback object to notify when the init process is finished
     */
    public void init(Context context, String apiKey, DVSDKInitCallback initCallback) {
        // The callback reference is replaced before the early return, so a repeated init call only
        // swaps the callback that a later bootstrap completion notifies.
        this.initCallback = new WeakReference<>(initCallback);
        if (wasInit) {
            return;
        }
        this.apiKey = apiKey;
        // Only an Activity is accepted: it becomes the current activity and its Application is the
        // context for everything else; any other Context throws DVException before any
        // collaborator is created.
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
            appContext = ((Activity) context).getApplication();
        } else {
            throw new DVException("Context passed is not the activity context");
        }
        // Created first because the request, API and location collaborators below all take it.
        logsDispatcher = new LogsDispatcherImpl(appContext);
        this.initializedMs = System.currentTimeMillis();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        adVastMap = new HashMap<>();
        requestUrlBuilder = new RequestUrlBuilderImpl(appContext);
        requestUrlBuilder.fetchAdvertising();
        // The WebView is built only to read the device's default user-agent string, which the
        // request manager receives.
        WebView webView = new WebView(context);
        String userAgent = webView.getSettings().getUserAgentString();
        requestManager = new RequestManagerImpl(appContext, logsDispatcher, requestUrlBuilder, userAgent);
        // The API manager, and the error manager built on it below, get bootstrap data later
        // through setBootstrapData in handleBootstrapReturn.
        apiManager = new APIManagerImpl(appContext, null, initializedMs, requestUrlBuilder, logsDispatcher, requestManager);
        gZipUtil = new GZipUtil();
        errorManager = new ErrorManagerImpl(apiManager, gZipUtil);
        viewUtils = new ViewUtilsImpl();
        layoutTraverserUtil = new LayoutTraverserUtilImpl();
        viewabilityManager = new ViewabilityManagerImpl(viewUtils);
        locationService = new LocationService(logsDispatcher);
        // Single-threaded scheduler for the traversal task; stopTracking shuts it down and the
        // next init creates a new one.
        traversalExecutor = new ScheduledThreadPoolExecutor(1);
        adidToVideoStateMap = new HashMap<>();
        if (NetworkUtils.isOnline(appContext)) {
            // The bootstrap callback can run on this instance before init returns, so
            // errorManager and traversalExecutor are assigned above before the request is sent.
            apiManager.executeBootstrapRequest(apiKey, this);
        } else {
            // Offline: no request is sent now; NetworkStateReceiver sends the bootstrap request on
            // each connectivity broadcast that finds the network online.
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            networkStateReceiver = new NetworkStateReceiver(this);
            appContext.registerReceiver(networkStateReceiver, intentFilter);
        }
        // Registered in both branches so onActivityStarted keeps currentActivity current even
        // before bootstrap data exists.
        this.appContext.registerActivityLifecycleCallbacks(this);
        // Set last, so an init that throws leaves wasInit false and can be called again.
        wasInit = true;
    }

    /**
     * A public method to get the DVSDKServiceImpl instance
     */
    public static DVSDKServiceImpl getInstance() {
        // Lazily created on first call; after clear the next call builds a fresh instance with no
        // bootstrap data.
        if (instance == null) {
            instance = new DVSDKServiceImpl();
        }

        return instance;
    }

    /**
     * To reset the instance after release
     */
    private static void clear() {
        // Resets wasInit but not sdkRunning; stopTracking already set sdkRunning to false through
        // stopTraversalThread before calling this.
        wasInit = false;
        instance = null;
    }

    /**
     * Resuming the traversal process to track
     * @param context The Android context instance
     * @param apiKey The API Key for the SDK Authentication
     * @param initCallback The callback object to notify when the init process is finished
     */
    @SuppressWarnings("unused")
    public void resumeTracking(Context context, String apiKey, DVSDKInitCallback initCallback) {
        logsDispatcher.dispatchMessage("resumeTracking call", LogLevel.VERBOSE);
        // Does nothing until bootstrap data has arrived on this instance; then it re-runs init if
        // stopTracking cleared wasInit, and it reschedules traversal if it is not running.
        if (bootstrapData != null) {
            if (!wasInit) {
                init(context, apiKey, initCallback);
            }
            if (!sdkRunning) {
                resumeTraversalThread();
            }
        }
    }

    /**
     * Stop tracking and pause the traversal process
     */
    @SuppressWarnings("unused")
    public void stopTracking() {
        logsDispatcher.dispatchMessage("stopTracking call", LogLevel.VERBOSE);
        if (bootstrapData != null) {
            // Order matters: the traversal task is cancelled and flows stopped before the executor
            // is shut down and the singleton cleared. This object keeps its fields, but
            // getInstance afterwards returns a new object.
            if (sdkRunning) {
                stopTraversalThread();
            }
            appContext.unregisterActivityLifecycleCallbacks(this);
            if (networkStateReceiver != null) {
                appContext.unregisterReceiver(networkStateReceiver);
            }
            // shutdown accepts no new schedule, so traversal can only start again after init
            // creates a new executor.
            traversalExecutor.shutdown();
            clear();
        }
    }

    /**
     * Start measuring the ad associated with this view
     * @param activity Current app's activity
     * @param view The view containing the ad
     */
    @SuppressWarnings("unused")
    public void startMeasuringAd(Activity activity, View view) {
        logsDispatcher.dispatchMessage("startMeasuringAd call", LogLevel.VERBOSE);
        if (bootstrapData != null) {
            if (activity == null || view == null) {
                logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
                return;
            }
            // The view's hashCode is the map key, so a second call for the same view neither
            // creates another flow nor reloads it; detectedView is still updated.
            int hashCode = view.hashCode();
            if (!videoHashMap.containsKey(hashCode)) {
                // Each hand-started display flow gets its own three single-thread schedulers.
                ScheduledExecutorService displayVideoExecutor = Executors.newSingleThreadScheduledExecutor();
                ScheduledExecutorService midVideoExecutor = Executors.newSingleThreadScheduledExecutor();
                ScheduledExecutorService qVideoExecutor = Executors.newSingleThreadScheduledExecutor();
                WeakReference<View> playerView = new WeakReference<>(view);
                ViewWrapper viewWrapper = new ViewWrapper(playerView, false);
                DisplayBucketsManagerImpl bucketsManager = new DisplayBucketsManagerImpl(appContext, bootstrapData, apiManager, displayBucketsSelector, logsDispatcher);
                ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, new WeakReference<>(activity), viewWrapper, apiManager, bucketsManager,
                        viewabilityManager, audioManager, logsDispatcher, errorManager, 1000, null);
                FlowManager displayFlowManager = new DisplayFlowManagerImpl(appContext, locationService, apiManager, viewabilityThread, bucketsManager, apiKey, bootstrapData, displayVideoExecutor,
                        midVideoExecutor, qVideoExecutor, initializedMs, playerView, new WeakReference<>(activity), requestUrlBuilder, displayBucketsSelector,
                        viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, 1, null);
                videoHashMap.put(hashCode, displayFlowManager);
                // Display flows load with null parameters, unlike video flows in adLoaded, which
                // pass the VAST "start" parameters.
                displayFlowManager.load(null);
            }
            detectedView = new WeakReference<>(view);
        }
    }

    /**
     * Stop measuring the ad associated with this view
     * @param view The view containing the ad
     */
    @SuppressWarnings("unused")
    public void stopMeasuringAd(View view) {
        logsDispatcher.dispatchMessage("stopMeasuringAd call", LogLevel.VERBOSE);
        if (bootstrapData != null) {
            // Any view with a flow may be stopped, not only the most recently started one.
            if (view == null) {
                logsDispatcher.dispatchMessage("Wrong Ad ID ", LogLevel.ERROR);
                return;
            }
            // Stops and removes the flow only if this view has one; for an unknown view only
            // detectedView is cleared.
            int hashCode = view.hashCode();
            if (videoHashMap.containsKey(hashCode)) {
                FlowManager displayFlowManager = videoHashMap.get(hashCode);
                displayFlowManager.stop();
                videoHashMap.remove(hashCode);
            }
            detectedView = null;
        }
    }

    /**
     * Checks if SDK init() was called
     * @return Indication if the SDK has been initialized
     */
    @SuppressWarnings("unused")
    public static boolean isInitialized() {
        return wasInit;
    }

    /**
     * Checks if the traversal process is running
     * @return Indication of the SDK running
     */
    @SuppressWarnings("unused")
    public static boolean isRunning() {
        return sdkRunning;
    }

    /**
     * Bootstrap call returned the bootstrapData object from the server - stores it and handles it
     * @param bootstrapData The data object received from the bootstrap call
     */
    @Override
    public void bootstrapRequestFinished(BootstrapData bootstrapData) {
        // Saves the data as JSON in private preferences so bootstrapRequestFailed can fall back to
        // it. apply writes asynchronously, and handling continues without waiting for the write.
        this.bootstrapData = bootstrapData;
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(this.bootstrapData);
        editor.putString(DV_BOOTSTRAP_DATA_KEY, json);
        editor.apply();
        handleBootstrapReturn();
    }

    /**
     * Notify the SDK that the bootstrap request has failed; retries, then falls back to the stored data
     */
    @Override
    public void bootstrapRequestFailed(String errorMessage) {
        // Example with a limit of 5: after the first request fails the count is 1 and the request
        // is resent; when the fifth failure brings the count to 5, the stored copy is read instead
        // of resending.
        bootstrapRetryCount++;
        if (bootstrapRetryCount >= BOOTSTRAP_MAX_RETRY_COUNT) {
            SharedPreferences sharedPref = appContext.getSharedPreferences(
                    DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String jsonFromMemory = sharedPref.getString(DV_BOOTSTRAP_DATA_KEY, "");
            // When nothing is stored, the retries end with a debug log and bootstrapData stays
            // null, so the ad methods keep returning early.
            if (!jsonFromMemory.isEmpty()) {
                logsDispatcher.dispatchMessage("TAKING LAST SUCCESSFUL BOOTSTRAP DATA", LogLevel.DEBUG);
                BootstrapData bootstrapDataFromMemory = gson.fromJson(jsonFromMemory, BootstrapData.class);
                // If Gson yields null, nothing more happens: no log and no further request.
                if (bootstrapDataFromMemory != null) {
                    bootstrapData = bootstrapDataFromMemory;
                    handleBootstrapReturn();
                }
            } else {
                logsDispatcher.dispatchMessage("NO PREVIOUS BOOTSTRAP DATA - BAILING", LogLevel.DEBUG);
            }
        } else {
            apiManager.executeBootstrapRequest(apiKey, this);
        }
    }

    /**
     * Actions to do on bootstrap data retrieved from server
     */
    private void handleBootstrapReturn() {
        // Both managers get the data before traversal is scheduled, because the traversal thread
        // receives errorManager and the flows it triggers use apiManager.
        errorManager.setBootstrapData(bootstrapData);
        apiManager.setBootstrapData(bootstrapData);
        // A local broadcast with action "bootstrap_received" lets receivers inside the same app
        // react; the current activity is used as its context.
        Intent intent = new Intent("bootstrap_received");
        LocalBroadcastManager.getInstance(currentActivity.get()).sendBroadcast(intent);
        if (requestManager != null) {
            requestManager.setBootstrapReceived();
        }
        // Scheduled before initFinished, so isRunning already returns true inside the app's
        // callback.
        startTraversalThread();
        // Both checks are needed because init may have wrapped a null callback and the referent
        // may already have been collected.
        if (initCallback != null && initCallback.get() != null) {
            initCallback.get().initFinished();
        }
    }

    /**
     * Starts scheduled execution of the traversal elements search
     */
    private void startTraversalThread() {
        // The guard keeps repeated calls, such as one per onActivityStarted, from scheduling a
        // second periodic task. The TraversalThread object is built once and reused after a stop.
        if (!sdkRunning) {
            if (traversalThread == null) {
                traversalThread = new TraversalThread(bootstrapData, this, errorManager, logsDispatcher, layoutTraverserUtil);
            }
            if (currentActivity != null && currentActivity.get() != null) {
                traversalThread.setCurrentActivity(currentActivity);
            }
            // Runs immediately and then every getTraversalInterval() milliseconds;
            // scheduleAtFixedRate throws IllegalArgumentException if that interval is zero or
            // negative.
            scheduledTraversal = traversalExecutor.scheduleAtFixedRate(traversalThread, 0,
                    bootstrapData.getTraversalInterval(), TimeUnit.MILLISECONDS);
            sdkRunning = true;
        }
    }

    /**
     * Resume the traversal thread
     */
    private void resumeTraversalThread() {
        // Only reschedules after init; startTraversalThread itself skips if traversal is already
        // running.
        if (wasInit) {
            startTraversalThread();
        }
    }

    /**
     * Stop the traversal thread from running
     */
    private void stopTraversalThread() {
        // cancel(true) may interrupt a traversal run in progress; the flows are then stopped, but
        // their entries stay in videoHashMap.
        if (traversalThread != null && bootstrapData != null) {
            if (scheduledTraversal != null) {
                scheduledTraversal.cancel(true);
            }
            stopFlowManagers();
            sdkRunning = false;
        }
    }

    /**
     * Stop all ad flows
     */
    private void stopFlowManagers() {
        // Stops every flow, display and video alike, without removing any map entry.
        if (videoHashMap != null) {
            for (Map.Entry<Integer, FlowManager> entry : videoHashMap.entrySet()) {
                FlowManager flowManager = entry.getValue();
                flowManager.stop();
            }
        }
    }

    /**
     * The callback when traversal thread finished searching for ad elements
     * @param adViews The map of the found ad views
     * @param activity Current Activity
     * @param viewsRemoved Hash codes of the views whose flows should stop
     */
    @Override
    public void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> adViews, WeakReference<Activity> activity, ArrayList<Integer> viewsRemoved) {
        // Removals are handled before additions, so a hash listed both as removed and in adViews
        // has its old flow stopped and then gets a new one.
        for (Integer viewIdRemoved : viewsRemoved) {
            // An id whose flow was already removed gives null here.
            FlowManager flowManager = videoHashMap.get(viewIdRemoved);
            if (flowManager != null) {
                flowManager.stop();
            }
            videoHashMap.remove(viewIdRemoved);
        }

        for (ViewWrapper adViewWrapper : adViews.values()) {
            WeakReference<View> playerWeakRef = adViewWrapper.getView();
            // Keyed by the view's hashCode, as in startMeasuringAd, so a view already measured by
            // hand is not given a second flow.
            int newHashCode = playerWeakRef.get().hashCode();
            if (!videoHashMap.containsKey(newHashCode)) {
                // Traversal-created flows get three-thread pools, where startMeasuringAd uses
                // single-thread schedulers.
                ScheduledExecutorService displayVideoExecutor = new ScheduledThreadPoolExecutor(3);
                ScheduledExecutorService midVideoExecutor = new ScheduledThreadPoolExecutor(3);
                ScheduledExecutorService qVideoExecutor = new ScheduledThreadPoolExecutor(3);
                DisplayBucketsManagerImpl bucketsManager = new DisplayBucketsManagerImpl(appContext, bootstrapData,apiManager, displayBucketsSelector, logsDispatcher);
                ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, activity, adViewWrapper, apiManager, bucketsManager,
                        viewabilityManager, audioManager, logsDispatcher, errorManager, 1000, null);
                FlowManager displayFlowManager = new DisplayFlowManagerImpl(appContext, locationService, apiManager, viewabilityThread, bucketsManager, apiKey, bootstrapData, displayVideoExecutor,
                        midVideoExecutor, qVideoExecutor, initializedMs, playerWeakRef, activity, requestUrlBuilder, displayBucketsSelector,
                        viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, adViews.size(), null);
                videoHashMap.put(newHashCode, displayFlowManager);
                displayFlowManager.load(null);
            }
        }
    }

    /**
     * Indicate the SDK to print logs
     * @param loggerMode enum to indicate which mode to print as
     */
    @SuppressWarnings("unused")
    public static void setLoggerMode(LoggerMode loggerMode) {
        LogsDispatcherImpl.setLoggerMode(loggerMode);
    }

    /**
     * Return the version of the SDK
     * @param context The Android context instance
     */
    @SuppressWarnings("unused")
    public static String getVersion(Context context) {
        // Returns "ver" followed by the dv_sdk_version string resource.
        return "ver" + context.getString(R.string.dv_sdk_version);
    }

    /**
     * Activity lifecycle events
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.e("DV", " onActivityStarted " + activity.getClass().getSimpleName());
        // The activity is stored and handed to an existing traversal thread, so a running
        // traversal scans the started activity.
        currentActivity = new WeakReference<>(activity);
        if (traversalThread != null) {
            traversalThread.setCurrentActivity(currentActivity);
        }
        // Traversal starts here only once bootstrap data exists; before that,
        // handleBootstrapReturn starts it.
        if (bootstrapData != null) {
            startTraversalThread();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void adLoaded(DVCallback dvCallback,
                         View playerView, InputStream vastInputStream, String adId) {
        logsDispatcher.dispatchMessage("adLoaded call adid " + adId, LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        // VAST parameters are read only in AdvertiserMode and only when a stream is given;
        // otherwise getParamsForEvent returns an empty string for every key of this ad.
        if (vastInputStream != null) {
            if (bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
                Map<String,String> vastUrlParamMap = VastFileReader.GetVastUrlParams(vastInputStream);
                adVastMap.put(adId, vastUrlParamMap);
            }
        }
        // The state is set to loaded before the existing-flow check, so a repeated adLoaded for an
        // ad that has a flow resets its state to loaded and returns without reloading.
        adidToVideoStateMap.put(adId, FlowStateDefinition.adLoadedDef.ordinal());
        int hashCode = adId.hashCode();
        // Used inverted here: an existing flow means the id was already loaded. For a new id the
        // helper still logs its debug message before the flow is created.
        boolean flowAssert = assertExistingFlowManager(adId);
        if (flowAssert) {
            return;
        }
        ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(3);
        WeakReference<View> weakReference = new WeakReference<>(playerView);
        String dvTag = getParamsForEvent(adId, "DV_TAG");
        // Without a DV_TAG value no flow is created, so later events for this id fail the
        // existing-flow check even though the state says loaded.
        if (dvTag == null || dvTag.isEmpty()) {
            logsDispatcher.dispatchMessage("DV tag was not found in VAST", LogLevel.VERBOSE);
            return;
        }
        FlowManager videoFlowManager = new VideoFlowManagerImpl(appContext, locationService, apiManager,  apiKey, bootstrapData, scheduledExecutor,
                initializedMs, weakReference, currentActivity, requestUrlBuilder, videoBucketsSelector,
                viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, 1, adId);
        // The flow is stored and the app's callback is registered with the request manager before
        // load runs with the "start" parameters.
        videoHashMap.put(hashCode, videoFlowManager);
        requestManager.setDVCallback(adId, dvCallback);
        videoFlowManager.load(getParamsForEvent(adId, "start"));
    }

    public void adStarted(View playerView, String adId) {
        logsDispatcher.dispatchMessage("adStarted call", LogLevel.VERBOSE);
        // The checks run left to right with short-circuit &&: the id is known to be non-empty
        // before its hashCode is used, and the state entry exists before its value is read.
        // adStarted is accepted only from the loaded state, so a second adStarted for the same id
        // is rejected.
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertNonEmptyPlayerView(playerView)
                && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId) && assertAdIdHasLoaded(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        adidToVideoStateMap.put(adId, FlowStateDefinition.adStartedDef.ordinal());
        FlowManager videoFlowManager = videoHashMap.get(adId.hashCode());
        WeakReference<View> playerWeakRef = new WeakReference<>(playerView);
        ViewWrapper viewWrapper = new ViewWrapper(playerWeakRef, false);
        // Each start builds a new video buckets manager and viewability thread for the current
        // activity and hands both to the flow before start.
        BucketsManager videoBucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
        ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, currentActivity, viewWrapper, apiManager, videoBucketsManager, viewabilityManager,
                audioManager, logsDispatcher, errorManager, 2000, adId);
        videoFlowManager.setViewabilityThread(viewabilityThread);
        videoFlowManager.setBucketsManager(videoBucketsManager);
        videoFlowManager.start(playerView, getParamsForEvent(adId, "start"));
    }

    public void adStopped(String adId) {
        logsDispatcher.dispatchMessage("adStopped call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasStarted(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        // Removes both the flow and the state entry, so any further event for this id fails the
        // existing-flow check until adLoaded runs again.
        videoFlowManager.stop();
        videoHashMap.remove(hashCode);
        adidToVideoStateMap.remove(adId);
    }

    public void adVideoEvent(String eventName, Dictionary data, String adId) {
        logsDispatcher.dispatchMessage("adVideoEvent call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        // Only the ad id's hash and the raw Dictionary reach the API manager; the flow manager
        // itself is not called.
        apiManager.executeVideoRequest(hashCode, data);
    }

    public void adImpression(String adId) {
        logsDispatcher.dispatchMessage("adImpression call", LogLevel.VERBOSE);
        // Accepted only while the state is still loaded, that is after adLoaded and before
        // adStarted; once the ad has started, impressions are rejected.
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasLoaded(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.adImpression();
    }

    public void adLinearChange(String adId) {
        logsDispatcher.dispatchMessage("adLinearChange call", LogLevel.VERBOSE);
        // No state check here: the linear change is passed on whether or not the ad has started.
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.linearChange();
    }

    public void adPaused(String adId) {
        logsDispatcher.dispatchMessage("adPaused call", LogLevel.VERBOSE);
        // Pause needs the started state and passes the VAST "pause" parameters, or an empty string
        // if there are none.
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasStarted(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        String paramsForEvent = getParamsForEvent(adId, "pause");
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.paused(paramsForEvent);
    }

    public void adResumed(View playerView, String adId) {
        logsDispatcher.dispatchMessage("adResumed call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasStarted(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        WeakReference<View> playerWeakRef = new WeakReference<>(playerView);
        ViewWrapper viewWrapper = new ViewWrapper(playerWeakRef, false);
        int hashCode = adId.hashCode();
        // Reuses the buckets manager set in adStarted when the flow has one; a new viewability
        // thread is always built for the resumed view.
        BucketsManager bucketsManager = videoHashMap.get(hashCode).getBucketsManager();
        if (bucketsManager == null) {
            bucketsManager = new VideoBucketsManagerImpl(currentActivity, bootstrapData, apiManager, videoBucketsSelector, logsDispatcher);
        }
        ViewabilityThread viewabilityThread = new ViewabilityThread(bootstrapData, currentActivity, viewWrapper, apiManager, bucketsManager, viewabilityManager,
                audioManager, logsDispatcher, errorManager, 2000, adId);
        videoHashMap.get(hashCode).setViewabilityThread(viewabilityThread);
        videoHashMap.get(hashCode).setBucketsManager(bucketsManager);
        videoHashMap.get(hashCode).resumed();
    }

    public void adMute(String adId) {
        logsDispatcher.dispatchMessage("adMute call", LogLevel.VERBOSE);
        // Like volume and duration changes, mute skips the state checks and only needs an existing
        // flow.
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        String paramsForEvent = getParamsForEvent(adId, "mute");
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.mute(paramsForEvent);
    }

    public void adPlaying(String adId) {
        logsDispatcher.dispatchMessage("adPlaying call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
    }

    public void adVideoFirstQuartile(String adId) {
        logsDispatcher.dispatchMessage("adVideoFirstQuartile call", LogLevel.VERBOSE);
        // The quartile, midpoint and complete events all require the started state and pass the
        // VAST parameters stored under their own event key, or an empty string.
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasStarted(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        String paramsForEvent = getParamsForEvent(adId, "firstQuartile");
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.firstQuartile(paramsForEvent);
    }

    public void adVideoMidpoint(String adId) {
        logsDispatcher.dispatchMessage("adVideoMidpoint call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasStarted(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        String paramsForEvent = getParamsForEvent(adId, "midpoint");
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.midpoint(paramsForEvent);
    }

    public void adVideoThirdQuartile(String adId) {
        logsDispatcher.dispatchMessage("adVideoThirdQuartile call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasStarted(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        String paramsForEvent = getParamsForEvent(adId, "thirdQuartile");
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.thirdQuartile(paramsForEvent);
    }

    public void adVideoComplete(String adId) {
        logsDispatcher.dispatchMessage("adVideoComplete call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId) && assertAdidToVideoStateMap(adId)
                && assertAdIdHasStarted(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        String paramsForEvent = getParamsForEvent(adId, "complete");
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        // complete is sent first; adStopped then runs its own checks, which still pass because the
        // state is still started, and it removes the flow and the state.
        videoFlowManager.complete(paramsForEvent);
        adStopped(adId);
    }

    public void adVolumeChange(String adId) {
        logsDispatcher.dispatchMessage("adVolumeChange call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.volumeChange();
    }

    public void adDurationChange(String adId) {
        logsDispatcher.dispatchMessage("adDurationChange call", LogLevel.VERBOSE);
        boolean isAdAndBootstrapOK = assertNonEmptyBootstrap() && assertNonEmptyAdid(adId) && assertExistingFlowManager(adId);
        if (!isAdAndBootstrapOK) {
            return;
        }
        int hashCode = adId.hashCode();
        FlowManager videoFlowManager = videoHashMap.get(hashCode);
        videoFlowManager.durationChange();
    }

    /**
     * Returns the parameter string stored for eventKey in the ad's VAST map, or an empty string
     * when the ad or the key is missing.
     */
    private String getParamsForEvent(String adId, String eventKey) {
        if (adVastMap != null && adVastMap.containsKey(adId)) {
            Map<String,String> vastUrlParamMap = adVastMap.get(adId);
            if (vastUrlParamMap.containsKey(eventKey)) {
                return vastUrlParamMap.get(eventKey);
            }
        }
        return "";
    }

    /**
     * Each assert helper logs its own message and returns false instead of throwing, so callers
     * can chain them with && and just return.
     */
    private boolean assertNonEmptyAdid(String adId) {
        boolean isAdAndBootstrapOK = true;
        if (adId == null || adId.isEmpty()) {
            logsDispatcher.dispatchMessage("Empty AdId passed", LogLevel.ERROR);
            isAdAndBootstrapOK = false;
        }
        return isAdAndBootstrapOK;
    }

    private boolean assertNonEmptyBootstrap() {
        boolean isAdAndBootstrapOK = true;
        if (bootstrapData == null) {
            logsDispatcher.dispatchMessage("Ad actions called before SDK initialization finished", LogLevel.ERROR);
            isAdAndBootstrapOK = false;
        }
        return isAdAndBootstrapOK;
    }

    private boolean assertNonEmptyPlayerView(View playerView) {
        boolean isAdAndBootstrapOK = true;
        if (playerView == null) {
            logsDispatcher.dispatchMessage("Empty player view passed", LogLevel.ERROR);
            isAdAndBootstrapOK = false;
        }
        return isAdAndBootstrapOK;
    }

    /**
     * Calls adId.hashCode(), so in a chain it must follow assertNonEmptyAdid.
     */
    private boolean assertExistingFlowManager(String adId) {
        int hashCode = adId.hashCode();
        boolean isAdAndBootstrapOK = true;
        if (!videoHashMap.containsKey(hashCode)) {
            logsDispatcher.dispatchMessage("No video found for this AdId: " + adId, LogLevel.DEBUG);
            return false;
        }
        return isAdAndBootstrapOK;
    }

    private boolean assertAdidToVideoStateMap(String adId) {
        boolean isAdAndBootstrapOK = true;
        if (!adidToVideoStateMap.containsKey(adId)) {
            logsDispatcher.dispatchMessage("No state for this AdId: " + adId, LogLevel.DEBUG);
            isAdAndBootstrapOK = false;
        }
        return isAdAndBootstrapOK;
    }

    private boolean assertAdIdHasLoaded(String adId) {
        boolean isAdAndBootstrapOK = true;
        // Callers run assertAdidToVideoStateMap first so a stored ordinal exists here; it is
        // converted back with fromInteger and compared with the loaded state.
        if (FlowStateDefinition.adLoadedDef != FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adId + " was not loaded yet", LogLevel.DEBUG);
            isAdAndBootstrapOK = false;
        }
        return isAdAndBootstrapOK;
    }

    private boolean assertAdIdHasStarted(String adId) {
        boolean isAdAndBootstrapOK = true;
        if (FlowStateDefinition.adStartedDef != FlowStateDefinition.fromInteger(adidToVideoStateMap.get(adId))) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adId + " was not started yet", LogLevel.DEBUG);
            isAdAndBootstrapOK = false;
        }
        return isAdAndBootstrapOK;
    }

    /**
     * Holds a strong reference to the service; it is registered only from init's offline branch.
     */
    public static class NetworkStateReceiver extends BroadcastReceiver {

        final DVSDKServiceImpl sdkService;

        public NetworkStateReceiver(DVSDKServiceImpl service) {
            sdkService = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity is checked again because the broadcast fires on any connectivity
            // change, including loss of the network; each broadcast that finds the device online
            // sends another bootstrap request.
            if (NetworkUtils.isOnline(sdkService.appContext)) {
                sdkService.apiManager.executeBootstrapRequest(sdkService.apiKey, sdkService);
            }
        }
    }
}
