/*
 * Routes a link to the right handler: hashtags and user or list links to in-app screens, other
 * links to an external app or the in-app browser. interpretLink sorts a tapped span; browseURL and
 * openUrlInBrowser pick the browser. Before opening, getBrowsableUrl adds a missing scheme and
 * resolveShareableUrl rewrites YouTube and twitter.com links into one canonical form.
 * launchURLExternally fires an ACTION_VIEW intent and is the only path out of the app. The in-app
 * browser is the fallback whenever that launch is skipped or fails. The two user preferences are
 * read on every call, so changes apply to the next link.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.log.TouiteurLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class UrlHandler {

    /**
     * Browse an URL.
     * 
     * @param activity
     *            the calling activity
     * @param url
     *            the URL to browse
     * @param forceExternal
     *            force the launch to use an external browser
     * @param referrer
     * 
     * @return whether or not the url was being browsed
     */
    public static boolean launchURLExternally(Activity activity, final String url, boolean forceExternal, Uri referrer) {
        // A null URL is reported as not browsed, so callers such as openUrlInBrowser fall back to
        // the internal browser.
        if (url == null)
            return false;
        final String realUrl = getBrowsableUrl(url);

        try {
            // Parsing only checks the URL; a MalformedURLException falls through to return false,
            // with nothing logged.
            URL parsedUrl = new URL(realUrl);

            // Without forceExternal, only YouTube and market links leave the app; any other URL
            // returns false so the caller can open it internally.
            if (!forceExternal) {
                if (!isYoutubeUrl(parsedUrl) && !isMarketUrl(parsedUrl))
                    return false;
            }
            try {
                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(realUrl));
                if (referrer != null)
                    myIntent.putExtra(Intent.EXTRA_REFERRER, referrer);
                // Marks the intent as coming from this app through the extra
                // "com.bridatra.touiteur.extra.urlbypass".
                myIntent.putExtra("com.bridatra.touiteur.extra.urlbypass", true); //$NON-NLS-1$
                // With the external-tab preference on, the app's own package name goes in as the
                // browser application id, which lets a browser reuse one window for all links from
                // this app.
                if (UserPreferences.getInstance().getBoolean(UserPreferences.ExternalBrowserTab)) {
                    myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Touiteur.appContext.getPackageName());
                }
                // Without an activity, the start goes through the application context, and Android
                // then requires FLAG_ACTIVITY_NEW_TASK.
                if (activity != null) {
                    activity.startActivity(myIntent);
                } else {
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Touiteur.appContext.startActivity(myIntent);
                }
                return true;
            } catch (ActivityNotFoundException e) {
                TouiteurLog.w(UrlHandler.class, "Could not run activity for url " + realUrl);
            }
        } catch (MalformedURLException e) {
        }
        return false;
    }

    private static boolean isYoutubeUrl(URL parsedUrl) {
        String host = parsedUrl.getHost().toLowerCase(Locale.ENGLISH);
        return host.equals("m.youtube.com") || host.equals("www.youtube.com") || host.equals("youtube.com") || host.equals("youtu.be");
    }

    private static boolean isMarketUrl(URL parsedUrl) {
        String host = parsedUrl.getHost().toLowerCase(Locale.ENGLISH);
        // Since && binds tighter than ||, the /search or /details path test applies only to
        // market.android.com; a market protocol or any play.google.com URL matches with any path.
        return parsedUrl.getProtocol().equalsIgnoreCase("market") || host.equals("play.google.com") || host.equals("market.android.com")
                && (parsedUrl.getPath().startsWith("/search") || parsedUrl.getPath().startsWith("/details"));
    }

    /**
     * Browse an URL.
     * 
     * @param activity
     *            the calling activity
     * @param url
     *            the URL to browse
     * @param catchTwitter
     * @param referrer
     */
    public static void browseURL(TouiteurActivity activity, String url, boolean catchTwitter, Uri referrer) {
        TouiteurLog.d(UrlHandler.class, "Browsing " + url);
        if (url == null)
            return;
        // The URL first gets a scheme, then a canonical form if it has one; otherwise the
        // scheme-fixed URL is both shown and loaded.
        final String tempUrl = getBrowsableUrl(url);
        String tUrl = resolveShareableUrl(tempUrl);
        if (tUrl != null)
            openUrlInBrowser(activity, tUrl, tUrl, catchTwitter, referrer);
        else
            openUrlInBrowser(activity, tempUrl, tempUrl, catchTwitter, referrer);
    }

    /**
     * Launch the internal or external browser
     * 
     * @param activity
     * @param displayUrl
     * @param tempUrl
     * @param catchTwitter
     * @param referrer
     *            an Uri containing the actual tweet URL that referred to
     *            displayUrl
     */
    private static void openUrlInBrowser(final TouiteurActivity activity, String displayUrl, final String tempUrl, boolean catchTwitter, Uri referrer) {
        // When catchTwitter is set and TouiteurLauncher reports the URL as handled, no browser is
        // opened.
        final Uri touiteurUrl = Uri.parse(displayUrl);
        if (catchTwitter && TouiteurLauncher.handleTwitterURL(activity, touiteurUrl, false)) {
            return;
        }

        boolean handledUrl = false;
        if (!UserPreferences.getInstance().getBoolean(UserPreferences.InternalBrowser)) {
            TouiteurLog.d(UrlHandler.class, "Using external browser");
            // forceExternal is true here, so any URL goes out to another app; handledUrl stays
            // false only when that launch fails.
            handledUrl = UrlHandler.launchURLExternally(activity, displayUrl, true, referrer);
        }
        if (!handledUrl) {
            TouiteurLog.d(UrlHandler.class, "Using internal browser");
            // The internal browser loads tempUrl, which can differ from displayUrl: interpretLink
            // passes the span's raw URL here and the resolved URL as displayUrl.
            Intent i = TouiteurBrowser.newIntent(tempUrl);
            try {
                if (activity != null) {
                    activity.startActivity(i);
                } else {
                    // The existing flags are kept and NEW_TASK is added, because the application
                    // context is not an activity.
                    i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Touiteur.appContext.startActivity(i);
                }
            } catch (ActivityNotFoundException e) {
                TouiteurLog.w(UrlHandler.class, "Could not run internal browser for url " + displayUrl);
            }
        }
    }

    /**
     * Returns a canonical URL for YouTube, market and twitter.com hosts, and null for any other
     * host or a malformed URL. Callers treat null as "use the URL unchanged".
     */
    private static String resolveShareableUrl(final String url) {
        try {
            URL parsedUrl = new URL(url);
            if (isYoutubeUrl(parsedUrl)) {
                StringBuilder sb = new StringBuilder("http://www.youtube.com/watch");
                // a path other than "/watch" holds the video id
                if (parsedUrl.getPath().length() != 0 && !parsedUrl.getPath().equals("/watch")) {
                    sb.append("?v=");
                    sb.append(parsedUrl.getPath().substring(1));
                    if (parsedUrl.getQuery() != null)
                        sb.append("&");
                } else {
                    sb.append("?");
                }
                if (parsedUrl.getQuery() != null) {
                    sb.append(parsedUrl.getQuery());
                }
                URL newurl = new URL(sb.toString());
                TouiteurLog.v(UrlHandler.class, "turn " + url + " into " + newurl.toExternalForm());
                return newurl.toExternalForm();
            } else if (UrlHandler.isMarketUrl(parsedUrl)) {
                // let launchURLExternally deal with that using
                // market:// scheme
                return parsedUrl.toExternalForm();
            } else {
                String host = parsedUrl.getHost().toLowerCase(Locale.ENGLISH);
                if ("twitter.com".equals(host) || "www.twitter.com".equals(host) || "mobile.twitter.com".equals(host)) {
                    // Twitter.com long links
                    StringBuilder sb = new StringBuilder(parsedUrl.getProtocol());
                    sb.append("://twitter.com"); // $NON-NLS-1$
                    sb.append(parsedUrl.getPath());
                    if (parsedUrl.getQuery() != null) {
                        sb.append("?").append(parsedUrl.getQuery());
                    }
                    if (parsedUrl.getRef() != null) {
                        sb.append("#").append(parsedUrl.getRef());
                    }
                    URL newurl = new URL(sb.toString());
                    TouiteurLog.v(UrlHandler.class, "turn " + url + " into " + newurl.toExternalForm());
                    return newurl.toExternalForm();
                }
            }
        } catch (MalformedURLException e) {
            TouiteurLog.w(UrlHandler.class, "bad URL " + url, e);
        }
        return null;
    }

    /**
     * Makes sure the URL has an HTTP(S) scheme
     * 
     * @param url
     *            the URL, possibly without scheme
     * @return the URL, with HTTP scheme if it was missing
     */
    public static String getBrowsableUrl(final String url) {
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) //$NON-NLS-1$ //$NON-NLS-2$
            return "http://" + url; //$NON-NLS-1$
        return url;
    }

    public static void interpretLink(TouiteurActivity activity, URLSpan span) {
        if (activity==null) {
            TouiteurLog.w(UrlHandler.class, "trying to launch URL:"+span+" with no context");  //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        // Hashtag spans open a tweet search rather than a browser.
        if (FilterHashtag.isHashtag(span.getURL())) {
            PlumeColumn.doTweetSearch(activity, new SearchInfo(span.getURL(), -1));
        } else if (FilterTweeter.isTweeter(span.getURL())) {
            final String str = span.getURL();
            // A slash separates the screen name from a list name: "bob/friends" opens list
            // "friends" of user "bob", while "bob" opens that user's profile.
            int idxList = str.indexOf('/');
            final Intent viewIntent;
            if (idxList != -1) {
                UserTwitter user = new UserTwitter(str.substring(0, idxList), null, null);
                viewIntent = PlumeColumn.getIntentList(user, str.substring(idxList + 1));
            } else {
                viewIntent = ProfileTwitter.intentForScreenName(activity, str);
            }

            // No intent is built when the list or profile lookup gives none, and then the tap does
            // nothing.
            if (viewIntent != null)
                activity.startActivity(viewIntent);
        } else {
            Uri referrer = null;
            // A StringSpanInfo label, when present, becomes the referrer, which
            // launchURLExternally attaches as EXTRA_REFERRER.
            if (span instanceof StringSpanInfo) {
                if (!TextUtils.isEmpty(((StringSpanInfo) span).label)) {
                    referrer = Uri.parse(((StringSpanInfo) span).label);
                }
            }
            // pic.twitter.com links pointing to ton.twitter.com are opened with the displayed link
            String twitterTco = null;
            if (span instanceof StringSpanInfo) {
                StringSpanInfo stringSpan = (StringSpanInfo) span;
                if (stringSpan.text.toString().startsWith("pic.twitter.com/") //$NON-NLS-1$
                        && span.getURL().startsWith("https://ton.twitter.com/")) { //$NON-NLS-1$
                    twitterTco = stringSpan.text.toString();
                }
            }

            // A resolved URL is shown, while the span's own URL is what the internal browser
            // loads. Otherwise browseURL adds a scheme to the URL first, for example to a bare
            // "pic.twitter.com/..." text.
            String tUrl = resolveShareableUrl(twitterTco!=null?twitterTco:span.getURL());
            if (tUrl != null)
                openUrlInBrowser(activity, tUrl, span.getURL(), true, referrer);
            else
                browseURL(activity, twitterTco!=null?twitterTco:span.getURL(), true, referrer);
        }
    }
}
