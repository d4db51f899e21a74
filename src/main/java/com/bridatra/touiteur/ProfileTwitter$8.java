package com.bridatra.touiteur;

import android.view.View;

import co.tophe.TopheException;

import com.android.volley.k;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterMediaVariants;
import com.galdenix.twitter.UserTwitterFull;

/**
 * Loads the full user and banner with the default Twitter account and applies them to the screen.
 */
final class ProfileTwitter$8 extends BaseTouiteurActivity.BusyThread {
    final ProfileTwitter profile;

    ProfileTwitter$8(ProfileTwitter twitter) {
        profile = twitter;
        twitter.super();
    }

    @Override
    protected final void execute() {
        try {
            TwitterAccount followingAccount = AccountRegistry.getInstance().getDefaultForNetwork(TwitterAccount.class);
            // Without a default Twitter account nothing is loaded; only a warning is logged.
            if (followingAccount != null) {
                final UserTwitterFull fullUser = followingAccount.getClient().showUser(profile.profileUser);
                TwitterMediaVariants bannerUrls = null;
                try {
                    bannerUrls = followingAccount.getClient().getProfileBanner(profile.profileUser);
                } catch (Throwable t) {
                    profile.applyProfileData(fullUser, null);
                    followingAccount.setCanShowRateLimit();
                    return;
                }
                profile.applyProfileData(fullUser, bannerUrls);
                followingAccount.setCanShowRateLimit();
            } else {
                PlumeLog.logWarning(ProfileTwitter.class, "no account to view for " + profile.profileUser);
            }
        } catch (TwitterException e) {
            TwitterError twitterError = e.getTwitterError();
            if (twitterError != null) {
                // Error code 998 or HTTP 404 counts as a missing user: a toast is shown and the
                // screen closes.
                if (twitterError.errorCode == 998 || e.getStatusCode() == 404) {
                    ToastUtils.showLongToast(profile, profile.getString(R.string.toast_usergone)+"\n"+ profile.profileUser.getUserName());
                    profile.finish();
                    return;
                }
                if (!profile.handleTwitterError(twitterError, R.string.toast_profileerror))
                    PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser, e);
            } else {
                PlumeLog.logWarning(ProfileTwitter.class, "unknown user load error for " + profile.profileUser, e);
            }
        } catch (TopheException e) {
            // A 404 at the transport level is handled like a missing user.
            if (e.getStatusCode() == 404) {
                ToastUtils.showLongToast(profile, profile.getString(R.string.toast_usergone)+"\n"+ profile.profileUser.getUserName());
                profile.finish();
                return;
            }
            int errorId = R.string.toast_profileerror;
            Throwable cause = e.getCause();
            if (cause instanceof com.android.volley.a_2) {
                k networkResponse = ((com.android.volley.a_2) cause).b;
                // A 403 network response shows the suspended account message instead of the
                // generic error.
                if (networkResponse!=null && networkResponse.a==403) {
                    errorId = R.string.suspended_account;
                }
            }
            // The view must be changed on the UI thread.
            profile.runOnUiThread(this::hideLoadingView);
            profile.showUnresolvedMessage(errorId);
            if (e.isTemporaryFailure())
                PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser + " " + e.getMessage());
            else
                PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser, e);
        } catch(Throwable t) {
            PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser, t);
        }
    }

    private void hideLoadingView() {
        View loadView = profile.findViewById(R.id.LinearProfileLoading);
        if (loadView!=null) {
            loadView.setVisibility(View.GONE);
        }
    }
}
