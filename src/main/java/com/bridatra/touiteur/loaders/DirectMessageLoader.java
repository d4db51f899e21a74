/*
 * Base for background direct-message loading: subclasses fetch a page of messages per account,
 * store them and list account ids, while this class queues pagination cursors in DMDatabase and
 * schedules DMsJobService through JobScheduler. Constructing any subclass records it in the shared
 * static instance. enqueue saves a NEW queue record and then reschedules, so each non-empty cursor
 * leads to one pending job.
 */
package com.bridatra.touiteur.loaders;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import co.tophe.HttpException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.loaders.dmbgloader.DMDatabase;
import com.bridatra.touiteur.loaders.dmbgloader.DMQueueItem;
import com.bridatra.touiteur.loaders.dmbgloader.DMQueueRecord;
import com.bridatra.touiteur.loaders.dmbgloader.DMsJobService;
import com.bridatra.touiteur.loaders.dmbgloader.RateLimitException;

import java.util.Date;
import java.util.List;

public abstract class DirectMessageLoader<T> {

    /**
     * Set by the constructor, so the most recently constructed loader is the one held here.
     */
    protected static DirectMessageLoader instance;
    private final ComponentName jobComponent;
    int intervalMillis = 900000;
    private static int requestCount = 0;

    public abstract LoadResult fetchDirectMessages(String accountId, String cursor) throws RateLimitException, HttpException, TwitterException;

    public abstract void storeResults(String accountId, List<T> loadResult);

    public abstract List<String> getAccountIds();

    public DirectMessageLoader() {
        super();
        instance = this;
        jobComponent =  new ComponentName(Touiteur.appContext, DMsJobService.class);
    }

    /**
     * An empty or null cursor is dropped without touching the queue or the scheduler.
     */
    public final void enqueue(final String account_id, final String cursor) {
        if (android.text.TextUtils.isEmpty(cursor))
            return;
        DMDatabase.getInstance().save(new DMQueueRecord(System.currentTimeMillis(), account_id, cursor, DMQueueItem.TaskStatus.NEW));
        scheduleJob();
    }

    private final static void cancelJobs() {
        Context context = Touiteur.appContext.getApplicationContext();
        JobScheduler tm = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.cancelAll();
    }
    /**
     * Cancels every job this app has with JobScheduler first, then schedules job id 0 to run no
     * sooner than intervalMillis from now (900000 ms, fifteen minutes). Repeated calls therefore
     * push the run back instead of stacking jobs.
     */
    public final void scheduleJob() {
        cancelJobs();
        JobInfo.Builder builder = new JobInfo.Builder(0, jobComponent);
        builder.setMinimumLatency(intervalMillis);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler scheduler = (JobScheduler) (Touiteur.appContext.getApplicationContext()).getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long nextTimestamp = System.currentTimeMillis() + intervalMillis;
        Date dt1 = new Date(nextTimestamp);
        Log.i("DM_BG_LOADER", "Schedule time: " + dt1.toString());
        scheduler.schedule(builder.build());
    }

    public static final class LoadResult<T> {
        public String cursor;
        public List<T> messages;
    }
}
