/*
 * Routes a link tapped or chosen in the app to the right viewer. browse and openSpan add a missing
 * scheme and rewrite YouTube and Twitter links with resolveUrl, then hand off to openInBrowser.
 * openInBrowser first offers the link to TouiteurLauncher.handleUri when external handling is
 * allowed. Next, if the InternalBrowser preference is off, it tries an outside app through
 * openUrl, and it falls back to the TouiteurBrowser activity. openSpan also sends hashtag spans to
 * a tweet search and tweeter spans to a profile or list screen.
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
import com.bridatra.touiteur.log.PlumeLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class BrowserLauncher {

	/**
	 * open an external browser on this url, only for YouTube and market links unless checkMobile is set
	 * @return true if the activity was started, false otherwise
	 */
	public static boolean openUrl(Activity activity, String url, boolean checkMobile, Uri referer) {
		// A null url starts nothing. A string that java.net.URL cannot parse also ends at the
		// final return false.
		if (url==null)
			return false;
		String fullUrl = addHttpScheme(url);
		try {
			URL toLaunch = new URL(fullUrl);
			// With checkMobile set, any parsable URL goes to ACTION_VIEW; otherwise only YouTube
			// and market hosts do.
			if (checkMobile || isYoutubeUrl(toLaunch) || isMarketUrl(toLaunch)) {
				try {
					Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
					if (referer!=null)
						browseIntent.putExtra(Intent.EXTRA_REFERRER, referer);
					browseIntent.putExtra("com.bridatra.touiteur.extra.urlbypass", true);
					// Tagging the intent with this app's package name as EXTRA_APPLICATION_ID lets
					// a browser reuse one window for links from this app.
					if (UserPreferences.getInstance().getBoolean(UserPreferences.ExternalBrowserTab))
						browseIntent.putExtra(Browser.EXTRA_APPLICATION_ID, Touiteur.appContext.getPackageName());
	
					if (activity!=null)
						activity.startActivity(browseIntent);
					else {
						// The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
						// required for startActivity to be accepted.
						browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Touiteur.appContext.startActivity(browseIntent);
					}
	
					return true;
				} catch (ActivityNotFoundException e) {
					// Returning false here, rather than throwing, lets openInBrowser fall back to
					// the internal browser.
					PlumeLog.logWarning(BrowserLauncher.class, "Could not run activity for url "+fullUrl);
				}
			}
		} catch (MalformedURLException e) {
		}
		
		return false;
	}
	
	private static boolean isYoutubeUrl(URL url) {
		// Lowercasing with Locale.ENGLISH keeps the match independent of the device locale. Only
		// these four exact hosts match, so other subdomains are not treated as YouTube.
		String host = url.getHost().toLowerCase(Locale.ENGLISH);
		return host.equals("m.youtube.com") ||
				host.equals("www.youtube.com") ||
				host.equals("youtube.com") ||
				host.equals("youtu.be");
	}
	
	private static boolean isMarketUrl(URL url) {
		String host = url.getHost().toLowerCase(Locale.ENGLISH);
		// For market.android.com only /search and /details paths count, while any path on
		// play.google.com does.
		return url.getProtocol().equalsIgnoreCase("market") ||
				host.equals("play.google.com") ||
				(host.equals("market.android.com") && (
						url.getPath().startsWith("/search") ||
						url.getPath().startsWith("/details")));
	}
	
	public static void browse(TouiteurActivity context, String url, boolean allowExternal, Uri referer) {
		PlumeLog.logDebug(BrowserLauncher.class, "Browsing "+url);
		
		if (url == null)
			return;
		
		final String fullUrl = addHttpScheme(url);

		final String newUrl = resolveUrl(fullUrl);

		String finalUrl = (newUrl!=null) ? newUrl : fullUrl;

		// The resolved URL serves both as the link for outside handling and as the page for the
		// internal browser.
		openInBrowser(context, finalUrl, finalUrl, allowExternal, referer);
	}
	
	/**
	 * finalUrl is what outside apps and handleUri see, while originalUrl is what the internal
	 * browser loads; openSpan passes different values for the two.
	 */
	private static void openInBrowser(TouiteurActivity context, String finalUrl, String originalUrl, boolean allowExternal, Uri referer) {
		Uri finalUri = Uri.parse(finalUrl);
		// A true result from handleUri means the app handled the link itself, so no browser is
		// opened.
		if (allowExternal && TouiteurLauncher.handleUri(context, finalUri, false))
			return;

		boolean launched = false;
		
		if (!UserPreferences.getInstance().getBoolean(UserPreferences.InternalBrowser)) {
			PlumeLog.logDebug(BrowserLauncher.class, "Using external browser");
			// checkMobile is true here, so any URL may go to an outside app; if none accepts it,
			// launched stays false and the internal browser is used.
			launched = openUrl((Activity) context, finalUrl, true, referer);
		}
		
		if (!launched) {
			PlumeLog.logDebug(BrowserLauncher.class, "Using internal browser");
			Intent browseIntent = TouiteurBrowser.newIntent(originalUrl);
			try {
				if (context!=null)
					context.startActivity(browseIntent);
				else {
					// OR-ing keeps any flags newIntent already set, unlike the plain setFlags call
					// in openUrl.
					browseIntent.setFlags(browseIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
					Touiteur.appContext.startActivity(browseIntent);
				}
			} catch (ActivityNotFoundException e) {
				PlumeLog.logWarning(BrowserLauncher.class, "Could not run internal browser for url "+finalUrl);
			}
		}
	}
	
	// normalized form of YouTube, market and Twitter links, null for other links
	private static String resolveUrl(String fullUrl) {
		try {
			URL url = new URL(fullUrl);
			if (isYoutubeUrl(url)) {
				StringBuilder ytb_url = new StringBuilder();
				ytb_url.append("http://www.youtube.com/watch");
				if (url.getPath().length()==0 || url.getPath().equals("/watch")) {
					ytb_url.append("?");
				} else {
					ytb_url.append("?v=");
					ytb_url.append(url.getPath().substring(1));
					if (url.getQuery()!=null)
						ytb_url.append("&");
				}
				if (url.getQuery()!=null) {
					ytb_url.append(url.getQuery());
				}
				URL newUrl = new URL(ytb_url.toString());
				String nouveaULT = newUrl.toExternalForm();
				PlumeLog.logVerbose(BrowserLauncher.class, "turn "+fullUrl+" into "+nouveaULT);
				return newUrl.toExternalForm();
			} else if (isMarketUrl(url)) {
				return url.toExternalForm();
			} else {
				String host = url.getHost().toLowerCase(Locale.ENGLISH);
				if ("twitter.com".equals(host) || "www.twitter.com".equals(host) || "mobile.twitter.com".equals(host)) {
					StringBuilder twitterUrlBuilder = new StringBuilder();
					twitterUrlBuilder.append(url.getProtocol());
					twitterUrlBuilder.append("://");
					twitterUrlBuilder.append("twitter.com");
					twitterUrlBuilder.append(url.getPath());
					if (url.getQuery()!=null) {
						twitterUrlBuilder.append("?");
						twitterUrlBuilder.append(url.getQuery());
					}
					if (url.getRef()!=null) {
						twitterUrlBuilder.append("#");
						twitterUrlBuilder.append(url.getRef());
					}
					URL twitterURL = new URL(twitterUrlBuilder.toString());
					String newURL = twitterURL.toExternalForm();
					PlumeLog.logVerbose(BrowserLauncher.class, "turn "+fullUrl+" into "+newURL);
					return twitterURL.toExternalForm();
				}
			}
		} catch (MalformedURLException e) {
			// A string with no scheme, such as pic.twitter.com/x, fails here and yields null, so
			// callers fall back to browse, which adds the scheme first.
			PlumeLog.logWarning(BrowserLauncher.class, "bad URL "+fullUrl, e);
			return null;
		}

		return null;
	}

	public static String addHttpScheme(String fullUrl) {
        if (!TextUtils.isEmpty(fullUrl)
        		&& (!fullUrl.startsWith("http://"))
        		&& (!fullUrl.startsWith("https://")))
        	fullUrl = "http://"+fullUrl;
        return fullUrl;
	}

	public static void openSpan(TouiteurActivity context, final URLSpan urlspan) {
		// With no context there is nothing to start the search, profile or browser screens from,
		// so the tap is only logged.
		if (context == null) {
			PlumeLog.logWarning(BrowserLauncher.class, "trying to launch URL:"+urlspan+" with no context");
			return;
		}

        if (FilterHashtag.isHashtag(urlspan.getURL())) {
        	PlumeColumn.doTweetSearch(context, new SearchInfo(urlspan.getURL(), -1));
        } else if (FilterTweeter.isTweeter(urlspan.getURL())) {
			Intent profileIntent = null;
			String tweeterAccount = urlspan.getURL();
			// A tweeter link containing a slash is split at the first slash into owner and list
			// name, e.g. bob/friends opens list friends of user bob. Without a slash it opens that
			// screen name's profile.
			int listSeparatorPos = tweeterAccount.indexOf('/');
			if (listSeparatorPos!=-1)
				profileIntent = PlumeColumn.getIntentList(new UserTwitter(tweeterAccount.substring(0, listSeparatorPos), null, null), tweeterAccount.substring(listSeparatorPos+1));
			else
				profileIntent = ProfileTwitter.intentForScreenName(context, tweeterAccount);
			// When no intent could be built, nothing is started.
			if (profileIntent!=null)
				context.startActivity(profileIntent);
        } else {
        	final Uri referer;
        	final String urlToOpen;
        	// A non-empty label on a StringSpanInfo is passed on as the referrer Uri for outside
        	// browsers.
        	if (urlspan instanceof StringSpanInfo && !TextUtils.isEmpty(((StringSpanInfo) urlspan).label)) {
        		referer = Uri.parse(((StringSpanInfo) urlspan).label);
        	} else {
        		referer = null;
        	}
        	// When the shown text is a pic.twitter.com link but the target is on ton.twitter.com,
        	// the shown text is opened instead.
        	if (urlspan instanceof StringSpanInfo && ((StringSpanInfo) urlspan).text.toString().startsWith("pic.twitter.com/") && urlspan.getURL().startsWith("https://ton.twitter.com/")) {
        		urlToOpen = ((StringSpanInfo) urlspan).text.toString();
        	} else {
        		urlToOpen = null;
        	}
        	
			// When resolution succeeds, the span's own URL still goes to the internal browser.
			// Otherwise browse adds a scheme and tries resolving again.
			final String newURL = resolveUrl(urlToOpen!=null?urlToOpen:urlspan.getURL());
			if (newURL!=null) {
				openInBrowser(context, newURL, urlspan.getURL(), true, referer);
			} else
				browse(context, urlToOpen!=null?urlToOpen:urlspan.getURL(), true, referer);
        }
	}
	
	/**
	 * Unlike browse, the link is parsed as given, with no scheme added and no rewriting, and
	 * handleUri is not consulted.
	 */
	public static void openLink(Activity context, String link) {
		if (!UserPreferences.getInstance().getBoolean(UserPreferences.InternalBrowser)) {
			Intent goWeb = new Intent(Intent.ACTION_VIEW);
			goWeb.setData(Uri.parse(link));
			context.startActivity(goWeb);
			return;
		}
		
		Intent browseIntent = TouiteurBrowser.newIntent(link);
		try {
			context.startActivity(browseIntent);
		} catch (ActivityNotFoundException e) {
			PlumeLog.logWarning(BrowserLauncher.class, "Could not run internal browser for url "+link);
		}
	}

}
