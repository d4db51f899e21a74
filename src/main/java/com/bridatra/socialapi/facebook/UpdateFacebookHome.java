/*
 * Fetches the Facebook wall posts of the task's account as an update task, and offers static
 * helpers that show an alert when a Facebook error is an application request limit. runUpdate
 * reads the newest stored touit, asks the account's client for up to 100 posts after its date, and
 * returns them. Facebook and HTTP failures are logged and become an empty list, so the caller
 * never sees those exceptions. handleFacebookException decides whether an error is a request limit
 * and, if so, passes a message to doAlert, which builds the dialog on the UI thread.
 */
package com.bridatra.socialapi.facebook;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import co.tophe.TopheException;

import com.facebook.FacebookRequestError;
import com.bridatra.ThemedDialogs;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.touiteur.R;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UpdateFacebookHome extends UpdateTask<FacebookNetwork> {

    /**
     * Returns the fetched posts, or an empty list on any FacebookServerException or
     * TopheException. Temporary Facebook failures are dropped without a warning log.
     */
    @Override
    protected List<TouitFacebook> runUpdate() {
        FacebookPaging params = new FacebookPaging();
        FacebookAccount listener = (FacebookAccount) getAccount();
        try {
            TimeStampedTouit lastTouit = getLastTouit();
            AppLogger.getInstance().d("PlumeSocial", "Getting facebook posts for " + listener + " last " + lastTouit);

            params.limit = 100;
            // A date of 0 or less leaves since unset, so the request has no lower bound. Otherwise
            // the date is divided by 1000 with integer division, so 12345678 becomes 12345.
            if (lastTouit.getDate()>0)
                params.since = lastTouit.getDate() / 1000;
            List<TouitFacebook> posts = listener.client.getUserWallPosts(listener.getUser(), params);
            AppLogger.getInstance().d("PlumeSocial", posts.size() + " Wall posts acquired for " + listener);
            AppLogger.getInstance().d("PlumeSocial", "feed the DB with Wall posts acquired for " + listener);

            return posts;
        } catch (FacebookServerException e) {
            if (!e.isTemporaryFailure())
                AppLogger.getInstance().w("PlumeSocial", "Facebook error for " + listener, e);
        } catch (TopheException e) {
            AppLogger.getInstance().w("PlumeSocial", "Facebook HTTP error for " + listener, e);
        }
        return Collections.emptyList();
    }

    @Override
    public TimeStampedTouit<FacebookNetwork> getTouit(Collection<?> list, int position) {
        // Assumes the collection is a List, as runUpdate returns. Any other Collection type throws
        // ClassCastException.
        return (TimeStampedTouit<FacebookNetwork>)((List<?>)list).get(position);
    }

    public UpdateFacebookHome(UpdateFlavor<FacebookNetwork> flavor, UpdateListener<FacebookNetwork> listener) {
        super(flavor, listener);
        // Rejects any flavor whose mainType is not 6, so this task is built for that one update
        // type only.
        if ( flavor.mainType != 6 )
            throw new IllegalArgumentException();
    }

    private static void doAlert(final Activity activity, final String title, final String message) {
        // Dialogs must be built and shown on the UI thread, so the work is posted there and this
        // method can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ThemedDialogs.ThemedDialogBuilder dialogBuilder = ThemedDialogs.create(activity);
                // A null or empty title falls back to the platform's generic alert title.
                if (TextUtils.isEmpty(title))
                    dialogBuilder.setTitle(android.R.string.dialog_alert_title);
                else
                    dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(R.string.dialog_dismiss, null);
                PackageManager pm = activity.getPackageManager();
                try {
                    // Uses the app's own icon. If the package lookup fails, the dialog is shown
                    // without an icon.
                    dialogBuilder.setIcon(pm.getApplicationInfo(activity.getPackageName(), 0).icon);
                } catch (PackageManager.NameNotFoundException ignore) {
                }

                dialogBuilder.show();
            }
        });
    }

    /**
     * Check if the Exception is a Facebook application limit exception and display a message
     *
     * @param activity Running {@link Activity}, if null this method won't do anything
     * @param exception Facebook connector exception, if null this method won't do anything
     * @return true if the error was an application limit and a message was displayed
     * @see #doAlert(Activity, String, String)
     */
    public static boolean handleFacebookException(Activity activity, FacebookRequestError exception, int accountId) {
        boolean handled = false;
        // True only for a live, non-finishing activity and an error whose nested exception message
        // contains the request-limit text, or whose error message contains "(#4)". A null message
        // fails its own test instead of throwing.
        if (activity!=null && !activity.isFinishing() && exception!=null
                && (((exception.getException()!=null && exception.getException().getMessage()!=null && exception.getException().getMessage().contains("Application request limit reached"))
                    || (exception.getErrorMessage()!=null && exception.getErrorMessage().contains("(#4)"))))) {
            handled = true;
            doAlert(activity, "Facebook", activity.getString(R.string.err_facebook_app_limit));
        }
        return handled;
    }
}
