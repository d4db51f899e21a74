/*
 * Runs as a scheduled Android job that drains the DM task queue for each account the loader
 * reports. onStartJob moves the work to a new thread and returns at once. That thread loads each
 * account's pending tasks, marks each one IN_PROGRESS, fetches from its cursor, stores the
 * messages, follows paged cursors and deletes the task. A rate limit puts the task back as NEW and
 * asks the loader to schedule another job, while other fetch errors only reset it to NEW. The
 * thread calls jobFinished after the last account.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import com.bridatra.touiteur.AccountRegistry;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import co.tophe.HttpException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.loaders.DirectMessageLoader;
import com.bridatra.touiteur.loaders.TwitterDmLoader;

import java.util.List;

public class DMsJobService extends JobService {
    private static final String logTag = DMsJobService.class.getSimpleName();

    /**
     * Assigned on each job start and read by the worker thread.
     */
    DirectMessageLoader<?> loader;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("DM_BG_LOADER", "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("DM_BG_LOADER", "Service destroyed");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i("DM_BG_LOADER", "Start job");
        loader = TwitterDmLoader.getInstance();
        // The fetches run on a plain thread because JobService callbacks run on the main thread.
        // JobTask carries params so the thread can hand them to jobFinished.
        Thread dmRequestThread = new Thread(new JobTask(params) {
            @Override
            public void run() {
                Log.i("DM_BG_LOADER", "Start job's task");
                // Blocks this worker thread until the account registry reports its data loaded,
                // before the account ids are read.
                AccountRegistry.getInstance().waitForDataLoaded();
                AccountRegistry.getInstance().waitForDataLoaded();
                List<String> accountIds = loader.getAccountIds();

                if ((accountIds != null) && !accountIds.isEmpty()) {
                    for (String accountLogin: accountIds) {
                        List<DMQueueItem> chunk = DMDatabase.loadTasks(accountLogin);
                        if (!chunk.isEmpty()) {
                            for (final DMQueueItem task : chunk) {
                                // Saved as IN_PROGRESS before the network call, and DMsSelection
                                // excludes that state, so a load made meanwhile will not return
                                // this task.
                                task.setStatus(DMQueueItem.TaskStatus.IN_PROGRESS);
                                DMDatabase.save((DMQueueEntry) task);
                                try {
                                    // The stored cursor of the task picks the page to start from.
                                    DirectMessageLoader.LoadResult result = loader.fetchDirectMessages(accountLogin, task.getNextCursor());
                                    if (result != null) {
                                        if ((result.messages != null) && !result.messages.isEmpty()) {
                                            loader.storeResults(accountLogin, result.messages);
                                        }
                                        // Once the first page is stored, the task row is removed,
                                        // and later pages are tracked only in memory through
                                        // result.cursor.
                                        DMDatabase.deleteTask((DMQueueEntry) task);
                                        // A non-empty cursor means more pages. For example, if the
                                        // first page returns cursor p2, and p2 returns p3, and p3
                                        // returns empty, there are three fetches in all.
                                        while (!android.text.TextUtils.isEmpty(result.cursor)) { //paged response
                                            try {
                                                result = loader.fetchDirectMessages(accountLogin, result.cursor);
                                                if ((result.messages != null) && !result.messages.isEmpty()) {
                                                    loader.storeResults(accountLogin, result.messages);
                                                }
                                                DMDatabase.deleteTask((DMQueueEntry) task);
                                            } catch (RateLimitException e) {
                                                if (task != null) {
                                                    DMDatabase.deleteTask((DMQueueEntry) task);
                                                }
                                                // The failed fetch never assigned result, so
                                                // result.cursor still names the page that hit the
                                                // limit, and the task is saved to resume there.
                                                task.setNextCursor(result.cursor);
                                                task.setStatus(DMQueueItem.TaskStatus.NEW);
                                                DMDatabase.save((DMQueueEntry) task);
                                                loader.scheduleJob();
                                                // the task is kept for the rescheduled job
                                                break;
                                            }
                                        }
                                    }
                                } catch (RateLimitException e) {
                                    Log.i("DM_BG_LOADER", "Service: RateLimitException");
                                    task.setNextCursor(task.getNextCursor());
                                    task.setStatus(DMQueueItem.TaskStatus.NEW);
                                    DMDatabase.save((DMQueueEntry) task);
                                    // Asks the loader for another job run. The task is left as NEW
                                    // with the cursor it started from.
                                    loader.scheduleJob();
                                } catch (TwitterException tex) {
                                    // Other errors put the row back as NEW, so a later load
                                    // retries it.
                                    Log.i("DM_BG_LOADER", "Service: TwitterException");
                                    tex.printStackTrace();
                                    task.setStatus(DMQueueItem.TaskStatus.NEW);
                                    DMDatabase.save((DMQueueEntry) task);
                                } catch (HttpException e) {
                                    Log.i("DM_BG_LOADER", "Service: HttpException");
                                    e.printStackTrace();
                                    task.setStatus(DMQueueItem.TaskStatus.NEW);
                                    DMDatabase.save((DMQueueEntry) task);
                                }
                            }
                        }
                    }
                }

                // false tells the scheduler not to reschedule this job, because retries go through
                // loader.scheduleJob.
                jobFinished(jobParameters, false);
            }
        });
        dmRequestThread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(logTag, "on stop job: " + params.getJobId());
        // false means a job stopped by the system is not rescheduled. The worker thread is not
        // interrupted here.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service by itself after it is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * An inner, non-static class, so the anonymous subclass can call the service's jobFinished
     * with the stored parameters.
     */
    public abstract class JobTask implements Runnable {
        JobParameters jobParameters;

        public JobTask(JobParameters params) {
            jobParameters = params;
        }
    }
}
