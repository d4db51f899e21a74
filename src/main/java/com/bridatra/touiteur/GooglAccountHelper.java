/*
 * Obtains a token with the "urlshortener" scope for an Android account of type com.google through
 * Volley's AndroidAuthenticator, and tells whether the user may change device accounts. Both token
 * paths go through fetchGooglToken, which first calls MainThreadHandler.checkNotMainThread, so
 * they are meant to run on a background thread. The Callable wraps the result in an OAuthUser
 * whose token is the account name and whose secret is the fetched token. When the platform asks
 * for user consent, the consent screen is launched from the given activity.
 */
package com.bridatra.touiteur;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;

import co.tophe.signed.OAuthUser;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.AndroidAuthenticator;
import com.bridatra.socialapi.MainThreadHandler;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.concurrent.Callable;

public class GooglAccountHelper {
    static Callable<OAuthUser> getGooglTokenTask(Activity activity, String accountName) {
        return new Callable<OAuthUser>() {
            @Override
            public OAuthUser call() throws Exception {
                return getOAuthUser();
            }

            private OAuthUser getOAuthUser() throws Exception {
                // Nothing is fetched and null is returned when the account name is empty or equals
                // the prefs_servicesgooglnone string.
                if (!TextUtils.isEmpty(accountName) && !accountName.equals(activity.getString(R.string.prefs_servicesgooglnone))) {
                    try {
                        final String tokenSecret = fetchGooglToken(activity, accountName);
                        return new OAuthUser() {

                            @Override
                            public String getToken() {
                                return accountName;
                            }

                            @Override
                            public String getTokenSecret() {
                                return tokenSecret;
                            }

                            @Override
                            public String toString() {
                                return "googl.account="+accountName;
                            }
                        };
                    } catch (AuthFailureError e) {
                        // A resolution intent means the user must grant access; it is started as a
                        // new task, and the error is still rethrown so this call fails.
                        if (e.getResolutionIntent()!=null) {
                            e.getResolutionIntent().setFlags(e.getResolutionIntent().getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(e.getResolutionIntent());
                            PlumeLog.logInfo(GooglAccountHelper.class, "failed to get token for "+accountName, e);
                        } else
                            PlumeLog.logWarning(GooglAccountHelper.class, "failed to get token for "+accountName, e);
                        throw e;
                    }
                }
                return null;
            }
        };
    }

    /**
     * Unlike the Callable, this starts the consent screen with startActivityForResult and
     * googleAuthRequestId, so the activity receives the outcome; the token itself is discarded and
     * errors are not rethrown.
     */
    public static void requestGooglToken(Activity activity, String accountName, int googleAuthRequestId) {
        if (!TextUtils.isEmpty(accountName)) {
            try {
                fetchGooglToken(activity, accountName);
                return;
            } catch (AuthFailureError e) {
                if (e.getResolutionIntent()!=null) {
                    e.getResolutionIntent().setFlags(e.getResolutionIntent().getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivityForResult(e.getResolutionIntent(), googleAuthRequestId);
                } else
                    PlumeLog.logWarning(GooglAccountHelper.class, "failed to get token for "+accountName, e);
            }
        }
    }

    private static String fetchGooglToken(Activity activity, String accountName) throws AuthFailureError {
        MainThreadHandler.checkNotMainThread();
        Account account = new Account(accountName, "com.google");
        // Falls back to the application context when no activity is given.
        AndroidAuthenticator bearerToken = new AndroidAuthenticator(activity == null ? Touiteur.appContext : activity, account, "urlshortener");
        return bearerToken.getAuthToken();
    }

    /**
     * @return true if the user has the permission to add or remove accounts
     */
    public static boolean canModifyAccounts() {
        // User restrictions need API 18; earlier versions always allow account changes.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return true;
        UserManager um = (UserManager) Touiteur.appContext.getSystemService(Context.USER_SERVICE);
        return !um.getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
    }

}
