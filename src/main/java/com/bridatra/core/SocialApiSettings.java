/*
 * Supplies the social API layer with app-side collaborators: the display language from
 * preferences, user objects from the peer cache, a toast action, the mute filter, a comparator,
 * the saved-search stream callback, the account registry and per-network keys. The display
 * language, the toast action and the key holder are built on first request and then reused. The
 * toast action and the key holder are static, so every instance shares them.
 */
package com.bridatra.core;

import android.content.Context;
import android.text.TextUtils;

import com.bridatra.socialapi.AccountProvider;
import com.bridatra.socialapi.AccountState;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.DBMutes;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.PeerCache;
import com.bridatra.touiteur.SavedSearchesDb;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.ToastUtils;

public final class SocialApiSettings implements SocialApi.SocialProvider {
    private static AccountState apiKeys;
    private static SocialApi.ContextAction toaster;
    /**
     * Cached per instance on first read, so a later change of the preference is not picked up.
     */
    private String displayLanguage;
    @Override
    public String getAccountName() {
        if (displayLanguage == null) {
            String s = UserPreferences.getInstance().getString(UserPreferences.DisplayLanguage);
            // "phone" maps to an empty string; any other value keeps its first two characters, so
            // "fr_FR" becomes "fr".
            if (s.equals("phone")) {
                displayLanguage = "";
            } else {
                displayLanguage = s.substring(0, 2);
            }
        }
        return displayLanguage;
    }

    @Override
    public SocialApi.TouitListUpdater getStreamCallback() {
        return SavedSearchesDb.getInstance();
    }

    @Override
    public <N extends Object> User<N> createUser(Class<N> networkClass, String accountId, String fullName, String screenName, String pictureUrl, long lastUpdateTime) {
        // A null or empty account id returns null without touching the cache.
        if (TextUtils.isEmpty(accountId)) return null;
        User peer = PeerCache.INSTANCE.getUser(networkClass, accountId, fullName, screenName, pictureUrl, lastUpdateTime, false);
        // Sets the avatar only when the cached user has no picture at index 0 and a URL was given,
        // so an existing picture is never replaced.
        if (peer != null && peer.getPic(0) == null && pictureUrl != null)
            peer.setAvatar(pictureUrl);

        return peer;

    }

    @Override
    public SocialApi.ContextAction getTouitHelper() {
        if (toaster == null) {
            toaster = new SocialApi.ContextAction() {

                @Override
                public void perform(Context context, int textRessource) {
                    ToastUtils.showLongToast(context, textRessource);
                }
            };
        }
        return toaster;
    }

    @Override
    public SocialApi.TouitFilter getFilterHelper() {
        return DBMutes.instance;
    }

    @Override
    public SocialApi.TouitComparator getComparator() {
        return TouitDatabase.replaceComparator;
    }

    @Override
    public AccountState getAccountState() {
        if (apiKeys == null) {
            apiKeys = new AccountState() {
                @Override
                public String getConsumerKey(Class<? extends Object> network) {
                    // Keys are matched by class identity. A network other than the two handled
                    // gets null, and only the Twitter network has a secret.
                    if (network == TwitterNetwork.class) {
                        return "YOUR_TWITTER_CONSUMER_KEY";
                    }
                    if (network == FacebookNetwork.class) {
                        return "YOUR_FACEBOOK_APP_ID";
                    }
                    return null;
                }

                @Override
                public String getConsumerSecret(Class<? extends Object> network) {
                    if (network == TwitterNetwork.class) {
                        return "YOUR_TWITTER_CONSUMER_SECRET";
                    }
                    return null;
                }

                @Override
                public String getRestServer() {
                    // Read from preferences on every call, unlike the keys.
                    return UserPreferences.getInstance().getString(UserPreferences.RestServer);
                }
            };
        }
        return apiKeys;
    }

    @Override
    public AccountProvider getAccountProvider() {
        return AccountRegistry.getInstance();
    }
}
