/*
 * Sends queued outems, one at a time, on a single background thread. onHandleWork checks the
 * network, waits for account data, then asks OutboxDatabase to load the pending outems and
 * schedules each of them 500 ms later on the executor. The executor hooks run on the worker thread
 * around each outem: they attach the service, record the attempt time, and post listener callbacks
 * to the UI thread. The posted callbacks then update or delete the stored outem and either
 * schedule a retry through OutboxPendingChecker or stop the service. The static instance and
 * listeners fields are shared by the static helpers and the running service.
 */
package com.bridatra.touiteur.outbox;

import com.bridatra.touiteur.AccountRegistry;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import co.tophe.HttpException;

import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends the pending outems in a background thread.
 */
public class OutboxService extends JobIntentService {

    /**
     * Set in onCreate and cleared in stop2 and onDestroy; it is null whenever no service is alive,
     * which the static helpers check for.
     */
    private static OutboxService instance;

    /**
     * A copy-on-write set lets the UI thread and the worker thread iterate it while listeners are
     * added or removed. Adding a listener that is already present is a no-op.
     */
    static final CopyOnWriteArraySet<OutemListener> listeners = new CopyOnWriteArraySet<>();

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    /**
     * With one core thread, outems run strictly one after another in scheduled order.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {

        // Sticky across outems: it is set after any outem that did not succeed and cleared only
        // when a retry is scheduled. It is touched only inside runnables posted to the UI thread.
        boolean retryRequested;
        // number of outems in the outbox used to know when to stop this service
        AtomicInteger pendingCount = new AtomicInteger(0);

        // Outems scheduled with schedule(Runnable, ...) arrive here, so every task becomes an
        // OutemFuture; the hooks below cast to it to reach the outem.
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
            return new OutemFuture<>(runnable, task);
        }

        // Only the Callable overload increments the count. A negative count left by earlier
        // decrements is reset first, so -1 becomes 0 and then 1.
        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            if (pendingCount.get() < 0) {
                pendingCount.set(0);
            }
            pendingCount.incrementAndGet();
            return super.schedule(callable, delay, unit);
        }

        // Runs on the worker thread just before each outem. It gives the outem a reference to this
        // service for the duration of execute().
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            t.setPriority(Thread.MIN_PRIORITY);
            t.setName(r.getClass().getSimpleName());
            Outem outem = ((OutemFuture<?>)r).outem;
            outem.setService(OutboxService.this);
            final Outem currentOutem = outem;
            // Listener callbacks are posted to the main activity's UI thread; this requires
            // Touiteur.uiHandler to be non-null.
            Touiteur.uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (OutemListener outemListener : listeners) {
                        outemListener.onOutemSent(OutboxService.this, currentOutem);
                    }
                    for (OutemListener outemListener : listeners) {
                        outemListener.setOutemsPaused(true);
                    }
                }
            });
            PlumeLog.logDebug(OutboxService.class, "start processing outem "+outem);
        }

        // The attempt time is recorded on the worker thread. Listener notification, the database
        // update and the stop-or-retry decision all happen later on the UI thread; the throwable
        // argument is not consulted.
        @Override
        protected void afterExecute(Runnable r, final Throwable t) {
            super.afterExecute(r, t);
            final Outem outem = ((OutemFuture<?>)r).outem;
            outem.setService(null);
            OutboxDatabase.instance.updateLastAttempt(outem, System.currentTimeMillis());
            PlumeLog.logDebug(OutboxService.class, "finished processing outem "+outem);
            Touiteur.uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (OutemListener outemListener : listeners) {
                            outemListener.onOutemRemoved(OutboxService.this, outem);
                        }
                        for (OutemListener outemListener : listeners) {
                            outemListener.setOutemsPaused(isRunning());
                        }
                    } finally {
                        int currentCount = pendingCount.decrementAndGet();
                        try {
                            OutboxDatabase.instance.updateOrDelete(outem);
                        } finally {
                            // A failure reported by any outem is remembered, so once isRunning
                            // reports idle a single recheck is armed for 5 minutes later.
                            retryRequested |= (!outem.isSuccess());
                            if (!isRunning() && retryRequested) {
                                PlumeLog.logInfo(OutboxService.class, "schedule sending again later");
                                retryRequested = false;
                                OutboxPendingChecker.scheduleCheck(OutboxService.this, 5*60 * 1000);
                            } else {
                                stop2();
                            }
                        }
                        // Reaching zero or below also stops the service, in addition to the branch
                        // above.
                        if (currentCount <= 0) {
                            OutboxService.this.stop2();
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The core thread may time out after 20 idle seconds, so no worker thread stays alive
        // between batches.
        executor.setKeepAliveTime(20, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Runs on the JobIntentService's own worker thread, so blocking here does not block the UI.
     */
    @Override
    public void onHandleWork(Intent intent) {
        PlumeLog.logDebug(OutboxService.class,"checkOutemsPending pushing all the pending outems");

        if (!AppUtils.hasNetworkConnection()) {
            PlumeLog.logInfo(OutboxService.class, "checkOutemsPending the network is down, schedule sending later");
            OutboxPendingChecker.scheduleCheck(this, 5*60 * 1000);
            stop2();
            return;
        }

        // Blocks until AccountRegistry reports its data loaded, before any outem is loaded.
        AccountRegistry.getInstance().waitForDataLoaded();

        //queue all outems in executor
        final OutboxDatabase.OutemsListener listener = new OutboxDatabase.OutemsListener() {
            @Override
            public void onOutemsLoaded(List<Outem<?>> outems) {
                // An empty outbox stops the service only when the executor has no earlier work
                // left.
                if (outems.isEmpty()) {
                    final boolean running = isRunning();
                    PlumeLog.logWarning(OutboxService.class, true, "Outbox is empty. isRunning ? "+running);
                    if (!isRunning()) {
                        stop2();
                    }
                }else {
                    for (Outem<?> outem : outems) {
                        PlumeLog.logDebug(OutboxService.class,"outbox has outem to send " + outem);
                        // Each outem is delayed 500 ms; they then run in list order on the single
                        // thread.
                        executor.schedule(outem, 500, TimeUnit.MILLISECONDS);
                        PlumeLog.logVerbose(OutboxService.class,"enqueued outem " + outem);
                    }
                }
            }
        };
        // Loading happens as an operation queued on the database, which calls the listener with
        // the outems.
        OutemQueueOperation operation = new OutemQueueOperation(OutboxDatabase.instance, listener);
        OutboxDatabase.instance.scheduleCustomOperation(operation);
    }

    /**
     * The field is read once into a local, so a concurrent clear cannot turn the null check stale.
     */
    public static void stopRunningService() {
        OutboxService service = instance;
        if (service != null) {
            service.stop2();
        }
    }

    /**
     * Every listener is unpaused before stopSelf, so no UI is left in the paused state after the
     * service ends.
     */
    final void stop2() {
        PlumeLog.logDebug(OutboxService.class,"Outbox stop() called");

        for (OutemListener outemListener : listeners) {
            outemListener.setOutemsPaused(false);
        }

        instance = null;

        stopSelf();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * A task counts as pending while submitted exceeds completed; for example, 3 scheduled and 1
     * completed means running. The executor documents these counts as approximate.
     */
    final boolean isRunning() {
        long submitted = executor.getTaskCount();
        long completedTasks = executor.getCompletedTaskCount();
        return (executor.getActiveCount() > 0) || (submitted > completedTasks);
    }

    /**
     * A newly added listener immediately receives the current paused state: true only while a live
     * service has work.
     */
    public static void addListener(OutemListener outemListener) {
        if (listeners.add(outemListener)) {
            OutboxService service = instance;
            outemListener.setOutemsPaused(service != null && service.isRunning());
        }
    }

    /**
     * A removed listener is unpaused so it does not stay paused once callbacks stop.
     */
    public static void removeListener(OutemListener outemListener) {
        if (listeners.remove(outemListener)) {
            outemListener.setOutemsPaused(false);
        }
    }

    /**
     * Called from Outem.notifyFailure on the thread that ran the outem, so the listener callbacks
     * at the end do not run on the UI thread. For an HttpException, favorites and retweets are
     * removed outright. A sent status or DM whose text contains "vvvvvv" is also removed, after a
     * toast.
     */
    static public void onOutemFailed(Outem outem, Throwable t) {
        PlumeLog.logDebug(OutboxService.class,"Outbox on exception");

        OutboxDatabase.instance.updateLastAttempt(outem, System.currentTimeMillis());

        if (t instanceof HttpException) {
            if (outem instanceof OutemTwitterFavorite || outem instanceof OutemTwitterRetweet) {
                OutboxDatabase.instance.scheduleRemoveOperation(outem);
            } else if (outem instanceof OutemTwitterSendStatus && outem.text != null && outem.text.contains("vvvvvv")) {
                ToastUtils.showLongToast(Touiteur.appContext, R.string.video_cant_be_posted);
                OutboxDatabase.instance.scheduleRemoveOperation(outem);
            } else if (outem instanceof OutemTwitterSendDM && ((OutemTwitterSendDM) outem).placeholderText.contains("vvvvvv")) {
                ToastUtils.showLongToast(Touiteur.appContext, R.string.video_cant_be_posted);
                OutboxDatabase.instance.scheduleRemoveOperation(outem);
            }
        }

        for (OutemListener outemListener : listeners) {
            //noinspection unchecked
            outemListener.onOutemFailed(outem, t, outem.account);
        }
    }
}
