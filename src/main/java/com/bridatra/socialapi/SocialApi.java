/*
 * Process-wide holder for the social API. A single static instance keeps the Android context, a
 * pluggable SocialProvider, an optional stream status listener and settings, and static helpers
 * forward to it. Account lookups, user creation, touit filtering and comparison all go through the
 * provider, so the provider decides that behaviour. It also formats touit times relative to the
 * server clock and parses hex colour strings.
 */
package com.bridatra.socialapi;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.stream.twitter.ConnectionStatusListener;
import com.bridatra.socialapi.twitter.fallbackapi.TwitterFallbackApi;
import com.bridatra.touiteur.R;

import java.util.Objects;

/**
 * Initialise l'API
 */
public final class SocialApi {
    
    /**
     * Must be assigned before calling the helpers that dereference it without a null check
     * (createUser, getStreamCallback, getHandler, getTouitHelper, getFilterHelper). getContext,
     * getAccountName, getAccountState, getAccountProvider and formatTouitTime return null or an
     * empty string instead when it is null.
     */
    public static SocialApi instance;

    /**
     * Supplies everything account-specific; each accessor may return null, so callers of the
     * static forwarders must handle that.
     */
    public interface SocialProvider {
        @Nullable String getAccountName();
        @Nullable AccountState getAccountState();
        @Nullable AccountProvider getAccountProvider();
        @Nullable TouitListUpdater getStreamCallback();
        @Nullable ContextAction getTouitHelper();
        @Nullable TouitFilter getFilterHelper();
        @Nullable TouitComparator getComparator();
        @Nullable <N extends Object> User<N> createUser(@NonNull Class<N> network, @Nullable String accessToken, @Nullable String acessTokenSecret, @Nullable String refreshToken, @Nullable String scopes, long tokenExpirationTime);
    }

    public interface ContextAction {
        void perform(@NonNull Context ctx, @LayoutRes int layout);
    }

    public interface TouitFilter {
        boolean accept(@NonNull TimeStampedTouit<?> touit);
    }

    public interface TouitComparator {
        <N> boolean compare(@NonNull TimeStampedTouit<N> a, @NonNull TimeStampedTouit<N> b);
    }

    @SuppressWarnings({"unchecked"})
    @NonNull
    public static <N extends Object> User<N> createUser(@NonNull Class<N> network, @Nullable String accessToken, @Nullable String acessTokenSecret, @Nullable String refreshToken, @Nullable String scopes, long tokenExpirationTime) {
        return instance.provider.createUser(network, accessToken, acessTokenSecret, refreshToken, scopes, tokenExpirationTime);
    }

    public static Context getContext() {
        if (instance==null) return null; // cannot use socialApi event without an account
        return instance.context;
    }

    public interface TouitListUpdater {
        void onListUpdated(@NonNull Context ctx, @NonNull TouitList<?,?,?> touits);
    }

    @Nullable
    public static TouitListUpdater getStreamCallback() {
        return instance.provider.getStreamCallback();
    }

    private MainThreadHandler handler;

    public static MainThreadHandler getHandler() {
        // Created lazily on the first call and then reused for the life of the instance.
        if (instance.handler==null) instance.handler = new MainThreadHandler();
        return instance.handler;
    }

    final SocialProvider provider;

    // Autres classes
    public AppSettings appSettings;
    public final Context context;
    public final ConnectionStatusListener streamCallback;
    public TwitterFallbackApi fallbackApi;
	
    
    /**
     * Context and provider are required and checked here; the stream callback may be null.
     */
    public SocialApi(@NonNull Context context, @NonNull SocialProvider provider, @Nullable ConnectionStatusListener callback) {
    	this.context = Objects.requireNonNull(context);
        this.provider = Objects.requireNonNull(provider);

        this.streamCallback = callback;
    }

    @Nullable
    public static ContextAction getTouitHelper() {
        return instance.provider.getTouitHelper();
    }

    @Nullable
    public static TouitFilter getFilterHelper() {
        return instance.provider.getFilterHelper();
    }

    @Nullable
    public static String getAccountName() {
        if (instance == null) return null;
        return instance.provider.getAccountName();
    }

    @Nullable
    public static AccountState getAccountState() {
        if (instance == null) return null;
        return instance.provider.getAccountState();
    }

    /**
     * @return the host to send the API calls to instead of the network's own, from the REST server
     * setting; null when there's no setting
     */
    @Nullable
    public static ApiHostConfig getHostConfig() {
        // Delegates to getAccountState, which already returns null when there is no instance.
        final AccountState apiKeys = getAccountState();
        if (apiKeys == null) return null;
        return new ApiHostConfig(apiKeys.getRestServer());
    }

    @Nullable
    public static AccountProvider<?> getAccountProvider() {
        if (instance == null) return null;
        return instance.provider.getAccountProvider();
    }

	/**
	 * @param absolute if <code>true</code>, the date will use absolute date representation for older time
	 * @param timeStamp the timestamp in millisecond
	 * @return the formated date
	 */
	public static String formatTouitTime(boolean absolute, long timeStamp) {
        if (timeStamp == 0 || instance == null) return ""; // invalid time -> can't get instance
        // Age of the touit, measured against the server time from OAuthConsumerTwitter rather than
        // the device clock.
        long spent = OAuthConsumerTwitter.instance.getServerTime()-timeStamp; // difference between now and the timeStamp

        if (spent < 0)
            spent = 0; // safety check if the serverTime isn't synced

        // With absolute set, anything up to one day old shows a clock time and older touits skip
        // straight to the date branches, so the relative branches are reached only when absolute
        // is false. Example: spent = 90000 ms with absolute false is not under 60000, so the
        // minutes branch prints 90000 / 60000 = 1.
        if (spent<=DateUtils.DAY_IN_MILLIS && absolute) {
            return DateUtils.formatDateTime(instance.context, timeStamp, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_ABBREV_TIME);
        } else if ( spent < DateUtils.MINUTE_IN_MILLIS ) {
            return String.format(instance.context.getString(R.string.timein_seconds), spent/DateUtils.SECOND_IN_MILLIS);
        } else if ( spent < DateUtils.HOUR_IN_MILLIS ) {
            return String.format(instance.context.getString(R.string.timein_minutes), spent/DateUtils.MINUTE_IN_MILLIS);
        } else if ( spent < DateUtils.DAY_IN_MILLIS ) {
            return String.format(instance.context.getString(R.string.timein_hours), spent/DateUtils.HOUR_IN_MILLIS);
        } else {
        	// Touits younger than that drop the year from the date; older ones include it.
        	if (spent < 31449600000L) {
        		// 31449600000 milliseconds = 364 days
        		return DateUtils.formatDateTime(instance.context, timeStamp, DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        	} else {
        		return DateUtils.formatDateTime(instance.context, timeStamp, DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_MONTH);
        	}
        }
    }

    /**
     * @return the color or TRANSPARENT if the string is invalid
     */
    public static int parseHexColor(final String colorString) {
        try {
            // Only 6 to 8 characters are tried. parseColor then accepts 6 digits (RRGGBB, opaque)
            // or 8 (AARRGGBB), so a 7-character string throws and ends as TRANSPARENT, like null
            // or non-hex input. Example: "ff0000" becomes "#ff0000" and parses to opaque red.
            if (colorString!=null && colorString.length()>=6 && colorString.length()<=8)
                return Color.parseColor("#" + colorString);
        } catch ( IllegalArgumentException iae ) {
            // failed to parse color
        }
        return Color.TRANSPARENT;
    }
}
