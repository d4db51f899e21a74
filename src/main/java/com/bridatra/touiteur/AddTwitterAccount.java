/*
 * Screen for adding a Twitter account, built on the socialapi add-account activity. It registers
 * with AppLifecycle while it exists and reports each start, stop, resume and pause to
 * ActivityVisibilityTracker. It keeps the user on the screen until an authorized Twitter account
 * exists. The base class runs the add flow and calls the outcome hooks below; each override first
 * calls super and then logs an "addtwitter" analytics event for that outcome.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.collection.ArrayMap;

import com.bridatra.AppLifecycle;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.analytics.AnalyticsManager;

import java.util.Map;

import oauth.signpost.exception.OAuthException;

public class AddTwitterAccount extends com.bridatra.socialapi.twitter.AddTwitterAccount implements AppLifecycle.LifecycleListener {

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, AddTwitterAccount.class);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the listener is registered for exactly the
        // activity's lifetime.
        AppLifecycle.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLifecycle.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivityVisibilityTracker.getInstance().onActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityVisibilityTracker.getInstance().onActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityVisibilityTracker.getInstance().onActivityResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityVisibilityTracker.getInstance().onActivityPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this check to the first event of a held back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // consume the back key when there is no Twitter account
            if (AccountRegistry.getInstance().countAuthorizedAccounts(TwitterAccount.class) == 0) {
                // Returning true consumes the event, so back does nothing until at least one
                // authorized Twitter account is in the registry.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMissingScreenName() {
        super.onMissingScreenName();
        AnalyticsManager.getInstance().logSimpleEvent("addtwitter", "no_screen_name_provided");
    }

    @Override
    public void onRequestQueryTokenFailed() {
        super.onRequestQueryTokenFailed();
        AnalyticsManager.getInstance().logSimpleEvent("addtwitter", "request_token_failed");
    }

    @Override
    public void onAccountAddedSuccess(User<TwitterNetwork> account) {
        super.onAccountAddedSuccess(account);
        AnalyticsManager.getInstance().logSimpleEvent("addtwitter", "success");
    }

    @Override
    public void onAccountOAuthError(OAuthException e) {
        super.onAccountOAuthError(e);
        // Sized for the two properties added below: the fixed failure value and the exception
        // message.
        Map<String, Object> props = new ArrayMap<>(2);
        props.put("value", "oauth_error");
        props.put("message", e.getMessage());
        AnalyticsManager.getInstance().logEvent("addtwitter", props);
    }

    @Override
    public void onAddToDabaseFailed() {
        super.onAddToDabaseFailed();
        AnalyticsManager.getInstance().logSimpleEvent("addtwitter", "database_failed");
    }

    @Override
    public boolean handleAuthUri(Uri uri) {
        boolean result = super.handleAuthUri(uri);
        // Only a rejected redirect is logged, and the whole URI is sent as the message.
        if (!result) {
            Map<String, Object> props = new ArrayMap<>(2);
            props.put("value", "bad_redirect");
            props.put("message", uri.toString());
            AnalyticsManager.getInstance().logEvent("addtwitter", props);
        }
        return result;
    }
}
