/*
 * Runs one background refresh as a WorkManager job and turns new touits into notifications. doWork
 * starts a reload through RestUpdateManager. It then blocks on a one-count latch until a refresh,
 * an error, a skip or the end of loading counts it down. Meanwhile the listener callbacks feed a
 * shared NotificationHelper. While an activity is visible the worker stops listening to updates,
 * and it registers again when the activity goes to the back. The forced flag from the input data
 * lets a refresh run even when background refreshing is disallowed, and it is passed on to
 * notifyIfNeeded.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.tophe.HttpTimeoutException;

import com.bridatra.consent.ConsentChecker;
import com.bridatra.consent.ConsentSetter;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.touiteur.log.PlumeLog;

import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;

public class BackgroundTouitLoaderWork extends Worker implements ActivityVisibilityTracker.VisibilityListener, RestUpdateManager.RestListener {

    /**
     * Read from the input data in doWork and cleared when the last loading task ends.
     */
    private boolean forced;
    /**
     * True only while addListener runs in onVisibilityChanged, so onLoadingChanged ignores loading
     * changes reported during that registration.
     */
    private boolean registering;
    /**
     * Created at the start of doWork, so it may still be null when callbacks arrive earlier;
     * releaseLatch allows for that.
     */
    private CountDownLatch latch;
    /**
     * Single notification helper shared by the touit, refresh and visibility callbacks and by
     * doWork.
     */
    private final NotificationHelper touitsHandler = new NotificationHelper();
    /**
     * Monitor that doWork waits on for up to five seconds after the latch opens.
     */
    Object lock = new Object();

    public BackgroundTouitLoaderWork(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        // Registers on construction, so the tracker holds this worker from the start; removal
        // happens when doWork ends.
        ActivityVisibilityTracker.getInstance().addListener(this);
    }

    /**
     * Removes the listener again in case the worker is collected without doWork having removed it.
     */
    @Override
    protected void finalize() throws Throwable {
        ActivityVisibilityTracker.getInstance().removeListener(this);

        super.finalize();
    }

    /**
     * Background refreshes need REST updates on and streaming off; both the alarm scheduling and
     * non-forced runs check this.
     */
    public static boolean isBackgroundAllowed() {
        return BackgroundManager.getInstance().isRestEnabled() && !BackgroundManager.getInstance().isStreamingEnabled();
    }

    @Override
    public final void onVisibilityChanged(Activity activity, boolean isVisible) {
        PlumeLog.logVerbose(BackgroundTouitLoaderWork.class, true, "onActivityFrontChanged " + activity + " front:" + isVisible);

        // With an activity in front, updates stop reaching this worker, the alarm is cancelled and
        // the notification is no longer persisted; otherwise the worker listens again.
        if (isVisible) {
            RestUpdateManager.instance.removeListener(this);
            BackgroundTouitStarter.cancelTimer();
            touitsHandler.persistCurrentNotification(false);

        } else {
            registering = true;
            RestUpdateManager.instance.addListener(this);
            registering = false;
        }
    }

    @Override
    public final void onTouit(TimeStampedTouit<?> timeStampedTouit) {
        Log.e("LikeService", "new tweet. addedNewTouit");
        // When DBMutes.accept returns true the handler is dropped, so the touit is only logged and
        // never notified.
        NotificationHelper touitsHandler = DBMutes.instance.accept(timeStampedTouit) ? null : this.touitsHandler;
        if (touitsHandler != null) {
            touitsHandler.onNewTouit(timeStampedTouit);
        } else {
            PlumeLog.logDebug(BackgroundTouitLoaderWork.class, "No handler:" + this.touitsHandler + " or touit is muted:" + DBMutes.instance.accept(timeStampedTouit));
        }
    }

    @Override
    public final void onTouitList(UpdateTask<?> updateTask) {
        // nothing
    }

    @Override
    public final void onTouitListFinished(UpdateTask<?> updateTask, boolean streaming) {
        // nothing
    }

    @Override
    public final void onError(Throwable throwable, Account<?> account, UpdateTask<?> updateTaskBase) {
        // Timeouts are only logged, and a Twitter error marked gone shows a toast; every error
        // still releases the latch so doWork does not wait forever.
        if (throwable instanceof SocketTimeoutException || throwable.getCause() instanceof SocketTimeoutException || throwable instanceof HttpTimeoutException) {
            PlumeLog.logInfo(BackgroundTouitLoaderWork.class, true, "timeout during update, reschedule");
        } else if (throwable instanceof TwitterException && ((TwitterException) throwable).isGone()) {
            ToastUtils.showLongToast(Touiteur.appContext, R.string.twitter_api_changed);
        }
        releaseLatch();
    }

    @Override
    public final void onLoadingChanged(boolean hasLoadingTasks) {
        PlumeLog.logVerbose(BackgroundTouitLoaderWork.class, this + " onUpdateThreadRunningChanged running:" + hasLoadingTasks + " isRegistering:" + registering);
        // Runs only when the last loading task ends outside registration; it clears forced for
        // later notifications and ends the wait of doWork.
        if (!hasLoadingTasks && !registering) {
            // last thread finished running
            forced = false;
            PlumeLog.logDebug(BackgroundTouitLoaderWork.class, "No UpdateThread running stopping the service mTouitsHandler:" + touitsHandler);
            releaseLatch();
        }
    }

    @Override
    public final void onFacebookAccount(FacebookAccount facebookAccount) {
        // nothing
    }

    @Override
    public final void onRefresh() {
        // Each refresh gives the helper a chance to notify, then ends the wait; later calls count
        // down an already open latch, which has no effect.
        touitsHandler.notifyIfNeeded(Touiteur.appContext, forced);
        releaseLatch();
    }

    @Override
    public Result doWork() {

        // The first refresh, error or skip, or the end of the last update, lets doWork continue.
        latch = new CountDownLatch(1);

        ConsentSetter.init(null);
        ConsentChecker.reset();

        ConsentSetter.init(null);
        ConsentChecker.check();


        // Blocks until account data is loaded, then persists the current notification for the
        // duration of the work; it is released again near the end.
        AccountRegistry.getInstance().waitForDataLoaded();
        touitsHandler.persistCurrentNotification(true);

        Data inputData = getInputData();
        if (inputData != null) {
            // A missing key counts as forced, so only requests built with forced=false, such as
            // those from enqueueUpdate(false), depend on isBackgroundAllowed.
            forced = inputData.getBoolean("forced", true);
        }
        // When the refresh is skipped, the latch is released at once so the await below returns
        // immediately.
        if (forced || isBackgroundAllowed()) {
            if (AppUtils.hasNetworkConnection()) {
                RestUpdateManager.instance.reload(true, true, true);
            } else {
                PlumeLog.logDebug(BackgroundTouitLoaderWork.class, true, "No network, don't refresh in the background");
                releaseLatch();
            }
        } else {
            PlumeLog.logDebug(BackgroundTouitLoaderWork.class, true, "No network, don't refresh in the background");
            releaseLatch();
        }

        try {
            // An interrupt is only printed, and the method goes on to clean up.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (lock) {
            try {
                // After the latch opens, pauses up to 5000 ms unless the lock is notified, then
                // stops persisting the notification and removes both listeners.
                lock.wait(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        touitsHandler.persistCurrentNotification(false);

        RestUpdateManager.instance.removeListener(this);
        ActivityVisibilityTracker.getInstance().removeListener(this);
        return Result.success();
    }

    /**
     * Checks for null because listener callbacks can fire before doWork creates the latch; extra
     * countDown calls on a zero count do nothing.
     */
    private void releaseLatch() {
        if (latch!= null) {
            latch.countDown();
        }
    }
}
