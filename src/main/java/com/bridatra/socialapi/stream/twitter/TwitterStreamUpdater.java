/*
 * Keeps a Twitter user stream and three REST update tasks (types 1, 2 and 3) in step. On each
 * connect it starts the three updates; while an update of a type runs, stream touits of that type
 * are held in that type's buffer. The task callback raises a per-type counter when a task starts
 * and lowers it when it finishes; at zero the buffer is handed to the listener on the serial
 * executor, but only if the task returned a result, and dropped otherwise. When the last tracked
 * task finishes, the stream either schedules a quick restart after a failure or reports its state
 * to the superclass.
 */
package com.bridatra.socialapi.stream.twitter;

import android.text.format.DateUtils;

import androidx.core.util.DebugUtils;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;

import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.media.AsyncTaskExecutor;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateAsyncTask;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.socialapi.stream.StreamItem;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UpdateTwitterFactory;
import com.galdenix.twitter.stream.AbstractUserStream;
import com.galdenix.twitter.stream.UserStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class TwitterStreamUpdater extends AbstractTwitterStream implements UpdateListener<TwitterNetwork> {

    private final StreamTouitHandler<TwitterNetwork> listener;
    // touits received from the stream while a REST update of the same type is running
    private final ArrayList<TimeStampedTouit<TwitterNetwork>> typeOneBuffer = new ArrayList<>();
    private final ArrayList<TimeStampedTouit<TwitterNetwork>> typeTwoBuffer = new ArrayList<>();
    private final ArrayList<TimeStampedTouit<TwitterNetwork>> typeThreeBuffer = new ArrayList<>();
    /**
     * Number of started REST tasks of each type that have not finished yet; a nonzero count means
     * stream touits of that type go to the matching buffer instead of the listener.
     */
    private final AtomicInteger typeOneCount = new AtomicInteger();
    private final AtomicInteger typeTwoCount = new AtomicInteger();
    private final AtomicInteger typeThreeCount = new AtomicInteger();
    /**
     * Tasks from the latest forced update, guarded by the instance monitor; each is cleared when
     * it finishes or when the stream disconnects.
     */
    private UpdateAsyncTask<TwitterNetwork> mainTypeOneTask, mainTypeTwoTask, mainTypeThreeTask;
    /**
     * Last connected flag passed to onStreamUpdate; isStreamReady needs it together with
     * isStreamLive.
     */
    private boolean connected2;
    /**
     * Set by onUpdateFailed for errors other than the rate limit and consumed when the last
     * tracked task finishes.
     */
    private boolean restartPending;

    private final AsyncCallback<Collection<?>> taskCallback = new BaseAsyncCallback<Collection<?>>() {
        @Override
        public final void onAsyncTaskStarted(AsyncTask<Collection<?>> asyncTask) {
            super.onAsyncTaskStarted(asyncTask);
            UpdateAsyncTask taskThread = (UpdateAsyncTask) asyncTask;
            // Raises the type's counter before any result arrives, so stream touits of this type
            // are buffered from here until setState.
            startDelayed(taskThread.updateTask.getMainType());
        }

        @Override
        public final void onAsyncTaskFinished(AsyncTask<Collection<?>> asyncTask) {
            super.onAsyncTaskFinished(asyncTask);
            boolean threadCompleted = false;
            int remainingTasks = 0;

            UpdateAsyncTask taskThread = (UpdateAsyncTask) asyncTask;
            synchronized (TwitterStreamUpdater.this) {
                // Identity checks: a task that is no longer tracked, for example one cancelled on
                // disconnect, sets no flag and so cannot trigger a restart or a state report
                // below.
                if (taskThread == mainTypeOneTask) {
                    mainTypeOneTask = null;
                    threadCompleted = true;
                } else if (taskThread == mainTypeTwoTask) {
                    mainTypeTwoTask = null;
                    threadCompleted = true;
                } else if (taskThread == mainTypeThreeTask) {
                    mainTypeThreeTask = null;
                    threadCompleted = true;
                }
                // Counts the tasks still tracked after this one was cleared, read under the same
                // lock.
                if (mainTypeOneTask != null) ++remainingTasks;
                if (mainTypeTwoTask != null) ++remainingTasks;
                if (mainTypeThreeTask != null) ++remainingTasks;
            }
            Collection<?> t;
            try {
                // get() can throw for a cancelled or failed task; that is treated as no result, so
                // the buffered touits of that type are dropped.
                t = asyncTask.get();
            } catch (Throwable e) {
                t = null;
            }
            // the buffered touits are only sent when the task returned a result
            setState(taskThread.updateTask.getMainType(), t != null);
            if (threadCompleted && remainingTasks==0) {
                if (restartPending) {
                    if (AbstractUserStream.log!=null) AbstractUserStream.log.i(this+" we need to quickly restart the stream");
                    restartPending = false;
                    // A twentieth of a minute, that is 3000 ms.
                    backoff.scheduleRestart(DateUtils.MINUTE_IN_MILLIS/20);
                } else {
                    // Only now, after every REST update is done, does the superclass learn the
                    // stream state.
                    superOnStreamUpdate(null, isStreamReady());
                }
            }
        }
    };

    public TwitterStreamUpdater(TwitterAccount account, StreamTouitHandler<TwitterNetwork> listener) {
        super(account);
        this.listener = listener;
    }

    @Override
    public final TimeStampedTouit<TwitterNetwork> getTouitAt(Account<TwitterNetwork> sourceAccount, int id) {
        // Looks the touit up under this updater's account; sourceAccount is not used.
        return listener.fetchTouit(account, id);
    }

    @Override
    protected final void startForcedRestUpdate() {
        SocialApi.getFilterHelper();
        List<UpdateFlavor> flavorsList = new ArrayList<>(3);
        flavorsList.add(new UpdateFlavor(1, account));
        flavorsList.add(new UpdateFlavor(2, account));
        flavorsList.add(new UpdateFlavor(3, account));
        // Cleared before the new round, so a failure from an earlier round cannot restart the
        // stream after this one.
        restartPending = false;
        synchronized (this) {
            // Tasks whose main type is not 1, 2 or 3 are started but never tracked.
            for (UpdateAsyncTask task : UpdateTwitterFactory.instance.startUpdateThread(flavorsList, this, taskCallback, true)) {
                switch (task.updateTask.getMainType()) {
                    case 1:
                        mainTypeOneTask = task;
                        break;
                    case 2:
                        mainTypeTwoTask = task;
                        break;
                    case 3:
                        mainTypeThreeTask = task;
                        break;
                }
            }
        }
    }

    @Override
    protected final AbstractUserStream createStream() {
        return new UserStream(account.getClient());
    }

    /**
     * Lets the anonymous callback reach the superclass method directly; calling this class's
     * override with connected true would start another REST round.
     */
    private void superOnStreamUpdate(final StreamItem item, final boolean connected) {
        super.onStreamUpdate(item, connected);
    }

    /**
     * status change from the Twitter streaming API
     */
    @Override
    public final void onStreamUpdate(final StreamItem item, boolean connected) {
        connected2 = connected;
        if (connected) {
            if (AbstractUserStream.log!=null) AbstractUserStream.log.d(this+" interim onStreamStateChanged isConnected");
            // Each connect starts a fresh set of REST updates; the superclass is told only when
            // they all finish.
            startForcedRestUpdate();
        } else {
            if (AbstractUserStream.log!=null) AbstractUserStream.log.d(this+" onStreamStateChanged disConnected");
            synchronized (this) {
                if (mainTypeOneTask!=null) {
                    // cancel(false) lets a running task end on its own; nulling the field makes
                    // its finish callback ignore it.
                    mainTypeOneTask.cancel(false);
                    mainTypeOneTask = null;
                }
                if (mainTypeTwoTask!=null) {
                    mainTypeTwoTask.cancel(false);
                    mainTypeTwoTask = null;
                }
                if (mainTypeThreeTask!=null) {
                    mainTypeThreeTask.cancel(false);
                    mainTypeThreeTask = null;
                }
            }
            superOnStreamUpdate(item, false);
        }
    }

    @Override
    public final Boolean isAccepted(TimeStampedTouit<TwitterNetwork> touit) {
        return listener.offerTouit(touit);
    }

    @Override
    public final void onUpdateBegin(int flavor) {
        listener.onLoadProgress(flavor);
    }

    @Override
    public final void onUpdateEnd() {
    }

    @Override
    public final void onUpdateDone(boolean hasCompleted, Account<TwitterNetwork> sourceAccount, int flavor) {
        listener.onStreamEvent(account, flavor, hasCompleted);
    }

    @Override
    public final void onUpdateFailed(Throwable error, Account<TwitterNetwork> failedAccount, UpdateTask<?> updateTask) {
        boolean restart = true;
        if (error instanceof TwitterException) {
            TwitterError twitterError = ((TwitterException) error).getTwitterError();
            // The rate-limit case, as the log message below says; the stream waits for the limit
            // reset instead of restarting soon.
            if (twitterError.errorCode==88) {
                HttpTwitterRequest req = twitterError.request;
                ((TwitterAccount)failedAccount).setRateLimitResetInSeconds((req.minId + OAuthConsumerTwitter.instance.getServerTime()) /1000);
                // Resets the backoff so the delay below comes only from the rate reset time.
                backoff.retryDelay = 0;
                backoff.lastRetryTime = 0;
                final long now = OAuthConsumerTwitter.instance.getServerTime();
                // Example: now 1,000,000 ms and reset at 1,060 s gives 1,060,000 - 1,000,000 +
                // 2000 = 62,000 ms; a reset time already past gives just 2000 ms.
                long delay = Math.max(now, backoff.stream.account.getRateResetInSeconds() * 1000) - now + 2000;
                if (StreamBackoff.log!=null) StreamBackoff.log.i(backoff.stream+" rate limit restart in "+delay/1000+"s");
                backoff.scheduleRestart(delay);
                restart = false;
            }
        }
        if (restart) {
            // The restart waits until the last tracked task finishes; see the task callback.
            restartPending = true;
            if (AbstractUserStream.log!=null) AbstractUserStream.log.i(this+" onUpdateExceptionOccurred restart the stream later "+error);
        }
    }

    final synchronized boolean isStreamReady() {
        return connected2 && isStreamLive();
    }

    @Override
    public final void startDelayed(int flavor) {
        // Flavors other than 1, 2 and 3 are ignored, so setState for them dispatches nothing.
        switch (flavor) {
            case 1:
                typeOneCount.incrementAndGet();
                break;

            case 2:
                typeTwoCount.incrementAndGet();
                break;

            case 3:
                typeThreeCount.incrementAndGet();
                break;
        }
    }

    @Override
    public final void setState(final int flavor, boolean notify) {
        List<TimeStampedTouit<TwitterNetwork>> toDispatch;
        synchronized (this) {
            switch (flavor) {
                case 1:
                    // Only the last finishing task of a type flushes. Example: two type-1 tasks
                    // give a count of 2; the first finish drops it to 1 and dispatches nothing,
                    // the second drops it to 0 and flushes.
                    if (typeOneCount.decrementAndGet()==0) {
                        if (typeOneBuffer.isEmpty()) {
                            toDispatch = Collections.emptyList();
                        } else {
                            if (notify) {
                                // Copied under the lock because the buffer is cleared next and the
                                // dispatch runs later on another thread.
                                toDispatch = new ArrayList<>(typeOneBuffer);
                            } else {
                                toDispatch = Collections.emptyList();
                            }
                            // Cleared whether or not the touits were dispatched, so touits from a
                            // task with no result are dropped.
                            typeOneBuffer.clear();
                        }
                    } else {
                        toDispatch = Collections.emptyList();
                    }
                    break;
                case 2:
                    if (typeTwoCount.decrementAndGet()==0) {
                        if (typeTwoBuffer.isEmpty()) {
                            toDispatch = Collections.emptyList();
                        } else {
                            if (notify) {
                                toDispatch = new ArrayList<>(typeTwoBuffer);
                            } else {
                                toDispatch = Collections.emptyList();
                            }
                            typeTwoBuffer.clear();
                        }
                    } else {
                        toDispatch = Collections.emptyList();
                    }
                    break;
                case 3:
                    if (typeThreeCount.decrementAndGet()==0) {
                        if (typeThreeBuffer.isEmpty()) {
                            toDispatch = Collections.emptyList();
                        } else {
                            if (notify) {
                                toDispatch = new ArrayList<>(typeThreeBuffer);
                            } else {
                                toDispatch = Collections.emptyList();
                            }
                            typeThreeBuffer.clear();
                        }
                    } else {
                        toDispatch = Collections.emptyList();
                    }
                    break;
                default:
                    toDispatch = Collections.emptyList();
                    break;
            }
        }
        if (!toDispatch.isEmpty()) {
            // The serial executor keeps batches and single touits in order; onStreamClosed and
            // onStreamError bracket each batch, and the finally block still calls the second if an
            // offer throws.
            AsyncTaskExecutor.serialExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    listener.onStreamClosed(account);
                    try {
                        for (TimeStampedTouit<TwitterNetwork> touit : toDispatch) {
                            listener.offerTouit(touit);
                        }
                    } finally {
                        listener.onStreamError(account, flavor);
                    }
                }
            });
        }
    }

    @Override
    public final void onTouit(final StreamItem item, final TimeStampedTouit touit) {
        // Touits that come with a null item are ignored entirely.
        if (item==null) return;

        TimeStampedTouit<TwitterNetwork> pending;
        synchronized (this) {
            switch (touit.getType()) {
                case 1: {
                    // Checked under the same lock as setState, so a touit cannot land in a buffer
                    // that has just been flushed.
                    if (typeOneCount.get() != 0) {
                        typeOneBuffer.add(touit);
                        pending = null;
                    } else {
                        pending = touit;
                    }
                    break;
                }
                case 2: {
                    if (typeTwoCount.get() != 0) {
                        typeTwoBuffer.add(touit);
                        pending = null;
                    } else {
                        pending = touit;
                    }
                    break;
                }
                case 3: {
                    if (typeThreeCount.get() != 0) {
                        typeThreeBuffer.add(touit);
                        pending = null;
                    } else {
                        pending = touit;
                    }
                    break;
                }
                default:
                    // Types other than 1, 2 and 3 are never buffered and always go straight to the
                    // listener.
                    pending = touit;
            }
        }
        if (pending != null) {
            AsyncTaskExecutor.serialExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    listener.onStreamClosed(account);
                    try {
                        listener.offerTouit(pending);
                    } catch (Throwable e) {
                        if (AbstractUserStream.log != null)
                            AbstractUserStream.log.d("onStatus exception for " + account + " tweet:" + pending, e);
                        // A listener failure is logged and passed to onError with the stream item;
                        // the finally block still runs onStreamError for the touit's type.
                        onError(item, e);
                    } finally {
                        listener.onStreamError(account, pending.getType());
                    }
                }
            });
        }
    }

    @Override
    public final String toString() {
        // Builds the short class tag, then a space, the account's screen name and a closing brace.
        StringBuilder sb = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, sb);
        sb.append(' ');
        sb.append(account.getUser().getScreenName());
        sb.append('}');
        return sb.toString();
    }
}
