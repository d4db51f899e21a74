/*
 * Fetches the Twitter media configuration on a background thread and hands it to every listener
 * queued while it was pending. doAfterFirstTwitterQuery queues a listener and starts a fetch
 * thread if none is running. When the thread ends it clears its slot and, only if a configuration
 * was loaded, calls and then drops every queued listener. Both steps run under the lock on the
 * pending list.
 */
package com.bridatra.socialapi.twitter;

import co.tophe.HttpMimeException;
import co.tophe.TopheNetworkException;

import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.touiteur.R;
import com.galdenix.twitter.MediaConfiguration;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

import java.util.ArrayList;

public class TwitterUtils {
    /**
     * Listeners waiting for the configuration; this list is also the lock guarding mConfigGetter.
     */
    private static final ArrayList<FirstTwitterQueryListener> mFirstQueryPending = new ArrayList<FirstTwitterQueryListener>();
    /**
     * Fetch thread in flight, or null when none runs; it is reset in the thread's finally block so
     * a later call can start another fetch.
     */
    private static ConfigThread mConfigGetter;

    public interface FirstTwitterQueryListener {
        void onTwitterFirstQuery(MediaConfiguration twitterConfig);
    }

    public static void doAfterFirstTwitterQuery(FirstTwitterQueryListener firstTwitterQuery) {
        synchronized (mFirstQueryPending) {
            // Null and already queued listeners are skipped, so a listener is called at most once
            // per successful fetch even if registered twice.
            if (firstTwitterQuery!=null && !mFirstQueryPending.contains(firstTwitterQuery))
                mFirstQueryPending.add(firstTwitterQuery);

            // Passing null still starts a fetch when none is running, which retries for listeners
            // left queued after a failure.
            if (mConfigGetter == null) {
                mConfigGetter = new ConfigThread();
                mConfigGetter.start();
            }
        }
    }

    static class ConfigThread extends Thread {
        private ConfigThread() {}

        @Override
        public void run() {
            MediaConfiguration config = null;
            try {
                // With no default Twitter account, config stays null, so no listener is called and
                // all stay queued.
                TwitterAccount account = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
                if (account!=null) {
                    TwitterClient tw = account.getClient();
                    HttpTwitterRequest<MediaConfiguration> requestBuilder = tw.buildRequest("help/configuration",
                            TwitterClient.EndpointKind.apiKind, null, null,
                            new TwitterResponseHandler<>(new GsonBody<>(MediaConfiguration.class)));
                    config = TwitterClient.execute(requestBuilder);
                }
            } catch (HttpMimeException e) {
                SocialApi.instance.appSettings.onHttpMimeError(e);

            } catch (TopheNetworkException e) {
                AppLogger.getInstance().error("PlumeSocial", "Got an I/O exception trying to load the twitter config "+e.getCause().getMessage());

            } catch (TwitterException e) {
                if (e.isGone()) {
                    AppLogger.getInstance().error("PlumeSocial", "Detected a Twitter Blackout", e);
                    SocialApi.getTouitHelper().perform(SocialApi.getContext(), R.string.twitter_api_blackout);
                } else if (e.getTwitterError().errorCode == TwitterError.ERROR_BAD_TIMESTAMP) {
                    AppLogger.getInstance().info("PlumeSocial", "The device clock is wrong or API rate limit reached");
                } else {
                    AppLogger.getInstance().error("PlumeSocial", "Got a weird exception trying to load the twitter config", e);
                }

            } catch (Throwable e) {
                AppLogger.getInstance().error("PlumeSocial", "Got a weird exception trying to load the twitter config", e);

            } finally {
                // Listeners run on this background thread with the lock held, so a listener that
                // blocks on another thread calling doAfterFirstTwitterQuery would deadlock. After
                // any failure the queue is kept for the next successful fetch.
                synchronized (mFirstQueryPending) {
                    mConfigGetter = null;

                    if (config != null) {
                        for (int i = 0; i < mFirstQueryPending.size(); i++)
                            mFirstQueryPending.get(i).onTwitterFirstQuery(config);
                        mFirstQueryPending.clear();
                    }
                }
            }
        }
    }
}
