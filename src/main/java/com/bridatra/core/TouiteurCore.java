/*
 * Holds the single core object, created when the class initializes. Its constructor builds the
 * global SocialApi instance from the application context, the SocialApiSettings, the stream
 * manager, an AppSettings handler and a fallback API wired to a FallbackListener.
 * Touiteur.appContext must therefore be set before getInstance is first called. The AppSettings
 * handler turns certain HTTP MIME errors into a low-priority notification that opens a URI. That
 * URI is either the target of a meta refresh found in the error text or, for selected hosts, the
 * request URI itself.
 */
package com.bridatra.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import co.tophe.HttpMimeException;

import com.bridatra.media.AppPrefs;
import com.bridatra.socialapi.AppSettings;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.fallbackapi.FallbackCallback;
import com.bridatra.socialapi.twitter.fallbackapi.TwitterFallbackApi;
import com.bridatra.socialapi.twitter.fallbackapi.TwitterFallbackInformation;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurBrowser;
import com.bridatra.touiteur.TouiteurLauncher;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.stream.accounts.StreamManager;

import org.calrevio.asyncdb.adapter.UIHandler;

/**
 * Core for Touiteur.
 */
public final class TouiteurCore {

    /**
     * The field initializer runs before the constructor body, which hands this object to
     * SocialApi.
     */
    public SocialApiSettings socialApiSettings = new SocialApiSettings();

    public static TouiteurCore getInstance() {
        return instance;
    }

    public static final UIHandler uiHandler = new UIHandler();

    /**
     * Passes received fallback information back to the fallback API, and opens fallback pages in
     * the in-app browser.
     */
    static final class FallbackListener implements FallbackCallback {

        @Override
        public void onTwitterStatusReceived(TwitterFallbackApi fallbackApi, TwitterFallbackInformation fallbackInformation) {
            fallbackApi.handleFallback(fallbackInformation);
        }

        @Override
        public void launchFallbackWebsite(String url) {
            Touiteur.appContext.startActivity(TouiteurBrowser.newIntent(url));
        }
    }

    private static final AppSettings loginRedirectHandler = new AppSettings() {
        // Last redirect target notified; a later redirect is notified only if its host is present
        // and differs from this one.
        private Uri redirectTarget;

        @Override
        public boolean isAutoExpandEnabled() {
            return UserPreferences.getInstance().getBoolean(UserPreferences.useAutoExpand);
        }

        @Override
        public void onHttpMimeError(HttpMimeException e) {
            Uri uri = null;
            // Extracts the text between "url=" and the next double quote after it. The + 4 skips
            // the four characters of "url=", so if "url=" starts at index 40, the URI starts at
            // 44.
            int redirPos = e.getMessage().indexOf("<meta http-equiv=\"refresh\"");
            if (redirPos != -1) {
                int urlPos = e.getMessage().indexOf("url=", redirPos);
                if (urlPos != -1) {
                    int quotePos = e.getMessage().indexOf('"', urlPos);
                    if (quotePos != -1) {
                        uri = Uri.parse(e.getMessage().substring(urlPos + 4, quotePos));
                        if (redirectTarget != null) {
                            if (uri.getHost() == null || uri.getHost().equals(redirectTarget.getHost())) {
                                uri = null;
                            }
                        }
                        if (uri != null)
                            redirectTarget = uri;
                    }
                }
            } else {
                // Without a meta refresh, the request URI is used only for a host ending in
                // .twitter.com whose error mentions maintenance, or for any host ending in
                // .facebook.com; every other host gives no notification.
                uri = e.getHttpRequest().getUri();
                if (uri != null) {
                    boolean notify = false;
                    if (uri.getHost().endsWith(".twitter.com")) {
                        notify = e.getMessage().contains("down for maintenance");
                    } else if (uri.getHost().endsWith(".facebook.com")) {
                        notify = true;
                    }
                    if (uri != null && !notify) {
                        uri = null;
                    }
                }
            }
            if(uri!=null) {
                Touiteur.appContext = Touiteur.appContext;
                NotificationCompat.Builder mBuilder;
                // From Android O a notification needs a channel, so the system channel id is
                // passed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new NotificationCompat.Builder(Touiteur.appContext, AppPrefs.systemChannelIdKey);
                } else {
                    mBuilder = new NotificationCompat.Builder(Touiteur.appContext);
                }
                mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                mBuilder.setContentTitle(Touiteur.appContext.getString(R.string.wifi_login_title));
                mBuilder.setContentText(Touiteur.appContext.getString(R.string.wifi_login_text));
                mBuilder.setSubText(Touiteur.appContext.getString(R.string.wifi_login_subtext));
                mBuilder.setContentInfo("Plume");
                mBuilder.setSmallIcon(R.drawable.stat_notify_wifi_in_range);
                mBuilder.setTicker(Touiteur.appContext.getString(R.string.wifi_login_text));
                Intent intent = TouiteurLauncher.newIntent(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code,
                // so the notification opens the newest URI.
                mBuilder.setContentIntent(PendingIntent.getActivity(Touiteur.appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                final Notification notification = mBuilder.build();
                if(null!=notification) {
                    // Posting happens on the UI thread. The fixed id 997 makes each new
                    // notification replace the previous one, and a SecurityException from the
                    // manager is ignored.
                    uiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlumeLog.logInfo(Touiteur.class, true, "send new login notification");
                            NotificationManager mNotificationManager = (NotificationManager) Touiteur.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            try {
                                mNotificationManager.notify(997, notification);
                            } catch (SecurityException ignored) {
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Declared after loginRedirectHandler because static fields initialize in order; if it were
     * placed earlier, the constructor would store a null handler.
     */
    private static final TouiteurCore instance = new TouiteurCore();

    private TouiteurCore(){
        Context context = Touiteur.appContext;
        SocialApi.instance = new SocialApi(context.getApplicationContext(), socialApiSettings, StreamManager.getInstance());
        SocialApi.instance.appSettings = loginRedirectHandler;

        TwitterFallbackApi fallbackApi = new TwitterFallbackApi(new FallbackListener());
        SocialApi.instance.fallbackApi = fallbackApi;
    }
}
