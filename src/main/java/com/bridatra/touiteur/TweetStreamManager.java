/*
 * A single process-wide manager decides whether the Twitter stream service should run, starts or
 * stops it through the Android Context, and relays the service's connect and disconnect events to
 * registered monitors. setWantsServiceRunning records the wish and calls startIfPossible. The
 * first time the wish is set, a background thread fetches the Twitter API configuration and then
 * calls startIfPossible again, so the service is started only after that query has ended, whether
 * it succeeded or failed. The service reports its state through notifyStreamStatus, which stores
 * it and notifies every monitor; a monitor registered while a service is connected is told at
 * once.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.Context;

import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitStreamService;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.stream.TwitterStreamService;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import twitter4j.Twitter;
import twitter4j.TwitterAPIConfiguration;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

public class TweetStreamManager implements TouitContext.StreamManager {

    private TouitStreamService mStreamService;
    /**
     * The copy-on-write set rejects duplicate monitors, and loops over it work on a snapshot, so a
     * monitor may unregister inside its own callback without breaking the loop.
     */
    private CopyOnWriteArraySet<StreamServiceMonitor> mStreamMonitors = new CopyOnWriteArraySet<StreamServiceMonitor>();

    private boolean wantsStreamServiceRunning = false;

    private static TweetStreamManager mInstance;
    
    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public synchronized static TweetStreamManager getInstance() {
        if (mInstance==null) {
            mInstance = new TweetStreamManager();
        }
        return mInstance;
    }

    public void setWantsServiceRunning(Context context, boolean set) {
        wantsStreamServiceRunning = set;
        startIfPossible(context);
    }

    @Override
    public boolean registerStreamServiceMonitor(StreamServiceMonitor mon) {
        // A second registration of the same monitor returns false and does not repeat
        // onServiceConnected.
        if (!mStreamMonitors.add(mon))
            return false;

        if (mStreamService!=null) {
            mon.onServiceConnected(mStreamService);
        }
        return true;
    }

    @Override
    public boolean unregisterStreamServiceMonitor(StreamServiceMonitor mon) {
        // Only a monitor that was registered gets onServiceDisconnected, and only if a service is
        // currently stored.
        if (!mStreamMonitors.remove(mon))
            return false;

        if (mStreamService!=null) {
            mon.onServiceDisconnected(mStreamService);
        }
        return true;
    }

    private boolean mFirstQueryDone;
    /**
     * getAndSet makes sure at most one configuration thread is ever started; mFirstQueryDone is
     * what later allows the service start.
     */
    private AtomicBoolean mFirstQueryStarted = new AtomicBoolean(false);
    public void startIfPossible(final Context context) {
        // A service is started only when none is connected and the network is up.
        boolean trackStreamStatus = mStreamService == null && AppUtils.hasNetworkConnection();
        if (wantsStreamServiceRunning) {
            // Trace: first call starts the thread, mFirstQueryDone is still false so nothing
            // starts; the thread's final call skips this block and starts the service if none is
            // connected and the network is up.
            if (!mFirstQueryStarted.getAndSet(true)) {
                // fetch the Twitter API configuration once, off the calling thread
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            TwitterFactory twitterConfig = new TwitterFactory(TwitterAccount.getTwitterConfig(null, Touiteur.appContext, true, null, null, 0, 0));
                            Twitter twitterApi = twitterConfig.getInstance();
                            TwitterAPIConfiguration apiConf = twitterApi.getAPIConfiguration();
                            // These values are stored in static fields read by the tweet composer
                            // and the upload code.
                            FragmentNewTweet.mShortUrlLength = apiConf.getShortURLLength();
                            Outem.maxTwitterUploadSize = apiConf.getPhotoSizeLimit();
                            TouiteurLog.d(false, "short urls : " + FragmentNewTweet.mShortUrlLength);
                        } catch (TwitterException e) {
                            TouiteurLog.e(false, "error trying to get the Twitter config", e);
                        } finally {
                            // Set in finally so that a failed configuration query still lets the
                            // service start.
                            mFirstQueryDone = true;
                            startIfPossible(context);
                        }
                    }
                }.start();
            }
            if (mFirstQueryDone && trackStreamStatus) {
                context.startService(TwitterStreamService.getStartIntent(context));
            }
        } else {
            // Stopping does not wait for the configuration query.
            context.stopService(TwitterStreamService.getStartIntent(context));
        }
    }

    public void notifyStreamStatus(TouitStreamService streamService, boolean connected) {
        if (connected) {
            // A connect replaces any stored service before the monitors are told.
            mStreamService = streamService;
            for (StreamServiceMonitor toNotify : mStreamMonitors) {
                toNotify.onServiceConnected(mStreamService);
            }
        } else if (mStreamService!=null) {
            for (StreamServiceMonitor toNotify : mStreamMonitors) {
                toNotify.onServiceDisconnected(mStreamService);
            }
            mStreamService = null;
        }
    }

}
