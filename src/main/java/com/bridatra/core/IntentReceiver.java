/*
 * Dispatches background-service broadcasts: when the action matches, the intent stored under the
 * "intent" extra is taken out and queued as JobIntentService work on OutboxService or
 * BackgroundMutesSyncService, chosen by its component's short class name. Each receiver instance
 * also registers an outbox listener when it is constructed and removes it when it is finalized.
 * That listener reacts only to failed outbox items. It shows a long toast for selected
 * deleted-tweet or already-retweeted cases, and only while the visibility tracker reports nothing
 * visible.
 */
package com.bridatra.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import co.tophe.HttpException;

import com.android.volley.ServerError;
import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.BackgroundMutesSyncService;
import com.bridatra.touiteur.BaseTouiteurActivity;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.OutboxListener;
import com.bridatra.touiteur.ActivityVisibilityTracker;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.outbox.OutboxService;
import com.bridatra.touiteur.outbox.Outem;
import com.bridatra.touiteur.outbox.OutemTwitterFavorite;
import com.bridatra.touiteur.outbox.OutemTwitterRetweet;
import com.bridatra.touiteur.outbox.OutemTwitterSendStatus;

import java.net.HttpURLConnection;

/**
 * Receiver that dispatches wrapped intents to the background services.
 */
public class IntentReceiver extends BroadcastReceiver {

    /**
     * Job ids handed to enqueueWork; JobIntentService expects one fixed id per service class, so
     * each service keeps its own constant.
     */
    static int mutesRequestCode = 101;
    static int outboxRequestCode = 102;
    static int extraRequestCode = 103;

    /**
     * Only failures are handled; the posted, finished and enabled-changed callbacks do nothing.
     */
    OutboxListener listener = new OutboxListener() {

        @Override
        public void onOutemPosted(Outem<?> outem) {

        }

        @Override
        public void onOutemFinished(Outem<?> outem, boolean wasSuccessful) {

        }

        @Override
        public void onOutboxEnabledChanged(boolean isEnabled) {

        }

        @Override
        public void onOutemFailed(Outem<?> outem, Throwable e, Account<?> targetAccount) {
            // Returns early while an activity is tracked as visible, so these toasts appear only
            // when none is.
            if (ActivityVisibilityTracker.getInstance().isVisible()) return;
            // For a ServerError, only a favorite answered with 404 gets the deleted-tweet toast;
            // other server errors show nothing.
            if (e instanceof ServerError) {
                if (outem instanceof OutemTwitterFavorite && (((ServerError) e)).networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    ToastUtils.showLongToast(Touiteur.appContext, Touiteur.appContext.getString(R.string.toast_errdeletedtweet));
                }
            } else if (e instanceof HttpException) {
                if (outem instanceof OutemTwitterFavorite || outem instanceof OutemTwitterRetweet) {
                    // Any exception while reading the wrapped response, such as a missing
                    // networkResponse, is logged at debug level and no toast is shown.
                    try {
                        if (e.getCause() instanceof com.android.volley.AuthFailureError) {
                            com.android.volley.AuthFailureError authFailure = (com.android.volley.AuthFailureError) e.getCause();
                            // Decodes the response body with the platform default charset. If it
                            // contains the already-retweeted message, the toast uses the string
                            // resource whose id is the outem's getRetryLimit() value; otherwise it
                            // uses the deleted-tweet text.
                            final String res = new String(authFailure.networkResponse.data);
                            if (res.contains("You have already retweeted this tweet")) {
                                ToastUtils.showLongToast(Touiteur.appContext, Touiteur.appContext.getString(outem.getRetryLimit()));
                            } else {
                                ToastUtils.showLongToast(Touiteur.appContext, Touiteur.appContext.getString(R.string.toast_errdeletedtweet));
                            }
                        } else {
                            ToastUtils.showLongToast(Touiteur.appContext, Touiteur.appContext.getString(R.string.toast_errdeletedtweet));
                        }
                    } catch (Exception exp) {
                        PlumeLog.logDebug(BaseTouiteurActivity.class, "cant read status code");
                    }
                } else if (outem instanceof OutemTwitterSendStatus) {
                    // A sent status toasts only on 403 or 404, whether the cause is an
                    // AuthFailureError or a ClientError; any other cause or code shows nothing.
                    if (e.getCause() instanceof com.android.volley.AuthFailureError) {
                        com.android.volley.AuthFailureError authFailure = (com.android.volley.AuthFailureError) e.getCause();
                        if (authFailure.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN || authFailure.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            ToastUtils.showLongToast(Touiteur.appContext, Touiteur.appContext.getString(R.string.toast_errdeletedtweet));
                        }
                    } else if (e.getCause() instanceof com.android.volley.ClientError) {
                        com.android.volley.ClientError clientError = (com.android.volley.ClientError) e.getCause();
                        if (clientError.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN || clientError.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            ToastUtils.showLongToast(Touiteur.appContext, Touiteur.appContext.getString(R.string.toast_errdeletedtweet));
                        }
                    }
                }
            }
        }
    };

    /**
     * The listener stays registered with OutboxService until this instance is finalized.
     */
    public IntentReceiver() {
        OutboxService.addListener(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (intent.getAction().equals("com.touiteur.ACTION_RUN_BG_SERVICE")) {
            Intent extract = intent.getParcelableExtra("intent");
            // getShortClassName drops the package prefix when the class lies inside the
            // component's package, so com.bridatra.touiteur.outbox.OutboxService under package
            // com.bridatra.touiteur gives ".outbox.OutboxService"; names matching no case enqueue
            // nothing.
            switch (extract.getComponent().getShortClassName()) {
                case ".outbox.OutboxService":
                    JobIntentService.enqueueWork(context, OutboxService.class, outboxRequestCode, extract);
                    break;
                case ".BackgroundMutesSyncService":
                    JobIntentService.enqueueWork(context, BackgroundMutesSyncService.class, mutesRequestCode, extract);
                    break;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        OutboxService.removeListener(listener);
        super.finalize();
    }
}
