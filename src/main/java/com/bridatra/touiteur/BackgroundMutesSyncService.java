/*
 * Keeps local mute filters in DBMutes and the mutes on every authorized Twitter account in step,
 * driven by three intent actions. LIST pushes each local filter still flagged for sync to each
 * account, and once those requests are done FilterCallback triggers LOAD. LOAD fetches each
 * account's muted users page by page, plus its no-retweet ID list, then writes the muted users
 * back into DBMutes. CONTINUE_USERS resumes paging after a rate-limit alarm. Every request passes
 * through startRequestWithFactory, and pendingTasks counts the running requests, so the last
 * request to finish decides whether to broadcast the next action or stop the service.
 */
package com.bridatra.touiteur;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.JobIntentService;

import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.HttpRequestInfo;
import co.tophe.HttpResponse;
import co.tophe.TopheException;
import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.AsyncTaskFactory;
import co.tophe.async.BaseAsyncCallback;

import co.tophe.HttpEngine;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.http.twitter.TwitterSigner;
import com.bridatra.apiusage.ApiUsageTracker;
import com.bridatra.core.IntentContainer;
import com.bridatra.core.IntentReceiver;
import com.bridatra.media.NetworkExecutor;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.ratelimit.RateLimitAsyncTask;
import com.bridatra.touiteur.ratelimit.RateLimitAsyncTaskFactory;
import com.galdenix.twitter.ListPagingTwitterCursor;
import com.galdenix.twitter.TwitterClient.CursorUserTwitterFull;
import com.galdenix.twitter.UserTwitterFull;
import com.galdenix.twitter.core.RateLimitException;
import com.galdenix.twitter.core.RateLimitLog;
import com.galdenix.twitter.core.RateLimitWall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.calrevio.asyncdb.AsynchronousDbHelper;

public class BackgroundMutesSyncService extends JobIntentService {

    static public boolean isEnabled() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Waits for the account registry and the mutes store to load on a separate thread, so
        // onCreate returns without blocking; onHandleWork waits again before it reads either
        // store.
        new Thread() {
            @Override
            public final void run() {
                if (Touiteur.logger != null) Touiteur.logger.i(BackgroundMutesSyncService.this+" databases");
                ArrayList<AsynchronousDbHelper> dbHelpers = new ArrayList<>();
                dbHelpers.add(AccountRegistry.getInstance());
                dbHelpers.add(DBMutes.instance);
                for (AsynchronousDbHelper helper : dbHelpers) {
                    helper.waitForDataLoaded();
                }
                if (Touiteur.logger != null) Touiteur.logger.i(BackgroundMutesSyncService.this+" databases done");
            }
        }.start();

        // Announces the start on the startStopFilter action with IS_STARTED true; onDestroy sends
        // the same action with false, so a receiver can tell whether the service is alive.
        final Intent startedIntent = new Intent();
        startedIntent.setAction(startStopFilter.getAction(0));
        startedIntent.putExtra("IS_STARTED", true);
        sendBroadcast(startedIntent);
    }

    @Override
    public void onDestroy() {

        // Uses the same monitor as UserPageCallback, so no page can be merged while the partial
        // lists are dropped.
        synchronized (mutedUsersByAccount) {
            mutedUsersByAccount.clear();
        }

        final Intent startedIntent = new Intent();
        startedIntent.setAction(startStopFilter.getAction(0));
        startedIntent.putExtra("IS_STARTED", false);
        sendBroadcast(startedIntent);

        super.onDestroy();
    }

    /**
     * The single action of the start/stop broadcast, read back with getAction(0) when sending.
     */
    public static final IntentFilter startStopFilter = new IntentFilter("BROADCAST_START_STOP");

    /**
     * Create an intent that starts the mute LIST action, wrapped in an {@link IntentContainer}.
     * @param context the caller context
     * @return an intent
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BackgroundMutesSyncService.class);
        intent.setAction("com.bridatra.touiteur.mute.LIST");

        // The returned Intent is the container addressed to IntentReceiver, carrying the service
        // intent inside.
        return new IntentContainer(context, IntentReceiver.class, intent);
    }

    /**
     * Tasks started but not yet finished. A task is added before it is executed and removed in
     * SyncCallback.onAsyncTaskFinished. Its monitor also guards scheduling, so completion checks
     * cannot run while a batch is still being queued.
     */
    private final List<Future<?>> pendingTasks = new ArrayList<>();
    /**
     * Muted users collected so far for each account across pages. After the last page is stored,
     * the account's entry is set to null, so a later sync starts a new list.
     */
    private final SimpleArrayMap<TwitterAccount, List<UserTwitterFull>> mutedUsersByAccount = new SimpleArrayMap<>();

    @Override
    public void onHandleWork(Intent intent) {
        PlumeLog.logError(BackgroundMutesSyncService.class, "BackgroundMute intent:"+intent);

        // With no intent there is no action to run, so the service stops right away.
        if (intent == null) {
            PlumeLog.logError(BackgroundMutesSyncService.class, "background mute sync launched without an intent", new IllegalStateException());
            stopSelf();
            return;
        }

        // Both stores must be loaded before accounts and filters are read; these calls block only
        // this worker thread.
        AccountRegistry.getInstance().waitForDataLoaded();
        DBMutes.instance.waitForDataLoaded();

        if ("com.bridatra.touiteur.mute.LIST".equals(intent.getAction())) {
            ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);

            // User filters and retweet filters are handled in one pass; the type checked in the
            // loop picks the request to build.
            List<DBMutes.TouitFilter> filterList = DBMutes.instance.getFiltersOfType(DBMutes.FilterType.FILTER_USER);
            filterList.addAll(DBMutes.instance.getFiltersOfType(DBMutes.FilterType.FILTER_RETWEET));

            // Holding pendingTasks while queuing means a request that finishes early cannot find
            // the list empty and fire LOAD before the rest are queued. Java monitors are
            // reentrant, so the nested lock in startRequestWithFactory does not deadlock.
            synchronized (pendingTasks) {
                for (TwitterAccount account : accounts) {
                    if (account.isAccountAuthorized()) {
                        String currentScreenName = account.getUser().getScreenName();

                        for (DBMutes.TouitFilter filter : filterList) {
                            // Only filters flagged for sync are pushed; FilterCallback clears the
                            // flag once a request for the filter succeeds.
                            if (!filter.sync)
                                continue;

                            // A filter naming the account's own screen name, compared
                            // case-insensitively, is never sent to that account.
                            if (currentScreenName.equalsIgnoreCase(filter.text)) {
                                continue;
                            }

                            if (filter.type == DBMutes.FilterType.FILTER_USER) {
                                startRequest(account.getClient().buildMuteRequest(filter.text, filter.enabled), new FilterCallback<>(filter));
                            } else if (filter.type == DBMutes.FilterType.FILTER_RETWEET) {
                                // The retweet request takes the inverse of enabled, so an enabled
                                // retweet filter sends false.
                                startRequest(account.getClient().buildRetweetsUpdateRequest(filter.text, !filter.enabled), new FilterCallback<>(filter));
                            }
                        }
                    }
                }

                // When nothing was queued (no authorized account, no filter to sync, or every call
                // denied by the rate limit) no callback will fire, so LOAD is broadcast here.
                if (pendingTasks.isEmpty()) {
                    Intent nextIntent = new Intent(getApplicationContext(), BackgroundMutesSyncService.class);
                    nextIntent.setAction("com.bridatra.touiteur.mute.LOAD");
                    PlumeLog.logDebug(BackgroundMutesSyncService.class, "Start BackgroundMutesSyncService on onStartCommand");
                    sendBroadcast(new IntentContainer(getApplicationContext(), IntentReceiver.class, nextIntent));
                }
            }
        } else if ("com.bridatra.touiteur.mute.LOAD".equals(intent.getAction())) {
            ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
            synchronized (pendingTasks) {
                for (TwitterAccount account : accounts) {
                    if (account.isAccountAuthorized()) {
                        // An unset cursor asks for the first page; UserPageCallback requests the
                        // following pages itself.
                        HttpTwitterRequest<CursorUserTwitterFull> request = account.getClient().loadMutedUsers(ListPagingTwitterCursor.getUnset());
                        startRequest(request, new UserPageCallback(account, request));
                        HttpTwitterRequest<List<Long>> mRequest = account.getClient().buildNoRetweetIdsRequest();
                        // The no-retweet IDs use a custom task. After the base run finishes, it
                        // reads its own result and stores it as the account's retweet mutes. A
                        // failed or cancelled task, or a failing store, leaves the retweet mutes
                        // as they were.
                        startRequestWithFactory(mRequest, new MuteIdsCallback(), new AsyncTaskFactory<List<Long>>() {
                            @Override
                            public AsyncTask<List<Long>> createAsyncTask(Callable<List<Long>> mCallable, AsyncCallback<List<Long>> mCallback) {
                                return new RateLimitAsyncTask<List<Long>>(mCallable, mCallback) {
                                    @Override
                                    public void run() {
                                        super.run();

                                        try {
                                            List<Long> result = this.get();

                                            try {
                                                DBMutes.instance.syncRetweetMutes(account, true, result);
                                            } catch (TopheException e) {
                                            }
                                        } catch (CancellationException | InterruptedException | ExecutionException e) {

                                        }
                                    }
                                };
                            }
                        } );
                    }
                }

                // If every request was denied, no callback will mark the sync, so it is marked
                // here.
                if (pendingTasks.isEmpty()) {
                    DBMutes.instance.markMuteSync();
                }
            }
        } else if ("com.bridatra.touiteur.mute.CONTINUE_USERS".equals(intent.getAction())) {
            User<TwitterNetwork> accountUser = intent.getParcelableExtra("ACCOUNT");
            TwitterAccount account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(accountUser);
            // The account may have been removed while the alarm was waiting; then the page is
            // dropped.
            if (account == null)
                return;
            ListPagingTwitterCursor cursor = intent.getParcelableExtra("PAGE");
            Parcelable[] array = intent.getParcelableArrayExtra("USERS");
            // Restores the users collected before the alarm; a missing array starts an empty list.
            List<UserTwitterFull> users = new ArrayList<>(array == null ? 0 : array.length);
            if (array != null) {
                for (Parcelable obj : array)
                    users.add((UserTwitterFull) obj);
            }

            HttpTwitterRequest<CursorUserTwitterFull> request = account.getClient().loadMutedUsers(cursor);
            UserPageCallback callback = new UserPageCallback(account, request);
            // Seeding the map lets the next page's callback append to the users already collected
            // instead of starting over.
            mutedUsersByAccount.put(account, users);
            startRequest(request, callback);

        }
    }

    /**
     * Every request except the no-retweet IDs uses the shared rate-limit task factory.
     */
    private <T> void startRequest(HttpTwitterRequest<T> request, final BaseAsyncCallback<T> callback) {
        startRequestWithFactory(request, callback, RateLimitAsyncTaskFactory.INSTANCE);
    }

    /**
     * Rate limits are tracked per "accountName::path" key. A GET that the wall refuses is recorded
     * as denied and never started, and its callback is never called, so the callers' empty
     * pendingTasks checks cover that case. Any other request becomes a task that is added to
     * pendingTasks and executed under its lock, so onAsyncTaskFinished always finds it to remove.
     */
    private <T> void startRequestWithFactory(HttpTwitterRequest<T> request, final BaseAsyncCallback<T> callback, AsyncTaskFactory<T> asyncTaskFactory) {
        // check if any API limit prevents us from running this task
        if ((request.getHttpMethod().equals("GET")) && !RateLimitWall.getInstance().apiConfig().getConfig(request.getAccount().getAccountName()+"::"+request.getUri().getPath()).isAPICallAllowed()) {
            long resetTime = RateLimitWall.getInstance().apiConfig().getConfig(request.getAccount().getAccountName()+"::"+request.getUri().getPath()).getResetTime();

            // record a denied call
            ApiUsageTracker.getInstance().recordCall(request.getUri().toString(), request.getAccount().getUser().getScreenName(), false, true, resetTime);

            RateLimitLog.logDENIED(request.getAccount().getAccountName()+"::"+request.getUri().getPath(), request.getUri().toString(), RateLimitWall.getInstance().apiConfig());
        }
        else {
            Callable<T> mCallable = new HttpEngine.Builder<T>().setTypedRequest(request).build();
            final AsyncTask<T> task = asyncTaskFactory.createAsyncTask(mCallable, callback);
            synchronized (pendingTasks) {
                pendingTasks.add(task);
                NetworkExecutor.execute(task);
            }
        }
    }

    /**
     * Has no next action, so if this task is the last one to finish the mute sync is marked and
     * the service stops. If a UserPageCallback task finishes last, only the stop happens.
     */
    final class MuteIdsCallback extends SyncCallback<List<Long>>
    {
        @Override
        protected String getNextAction() {
            return null;
        }

        @Override
        void onAllTasksDone() {
            DBMutes.instance.markMuteSync();
            super.onAllTasksDone();
        }
    }

    final class UserPageCallback extends SyncCallback<CursorUserTwitterFull>
    {
        private final TwitterAccount account;
        private final HttpTwitterRequest<CursorUserTwitterFull> request;

        UserPageCallback(TwitterAccount account, HttpTwitterRequest<CursorUserTwitterFull> request) {
            this.account = account;
            this.request = request;
        }

        /**
         * Merges one page of muted users for the account, then either requests the next page,
         * schedules an alarm when the rate limit is used up, or writes the full list into DBMutes.
         */
        @Override
        public void onAsyncResult(CursorUserTwitterFull response) {
            super.onAsyncResult(response);

            if (response == null)
                return;

            List<UserTwitterFull> users;
            // The list is fetched or created under the map's monitor, so two callbacks for one
            // account share the same list.
            synchronized (mutedUsersByAccount) {
                users = mutedUsersByAccount.get(account);
                if (users == null) {
                    users = new ArrayList<>(response.data.size());
                    mutedUsersByAccount.put(account, users);
                }
            }

            users.addAll(response.data);

            final ListPagingTwitterCursor next = response.page.next;
            if (next != null) {
                HttpTwitterRequest<CursorUserTwitterFull> request = account.getClient().loadMutedUsers(next);
                // when the current request is throttled, resume later through an alarm
                if (this.request.getRateLimitResetDuration() != 0 && this.request.getRateLimitRemainCount() == 0) {
                    PlumeLog.logDebug(BackgroundMutesSyncService.class, "rate limit reached for sync list");
                    Intent intent = new Intent(getApplicationContext(), BackgroundMutesSyncService.class);
                    intent.setAction("com.bridatra.touiteur.mute.CONTINUE_USERS");
                    intent.putExtra("ACCOUNT", account.getUser());
                    intent.putExtra("PAGE", next);
                    // The users collected so far travel in the intent, because the service may
                    // stop and lose the map before the alarm fires.
                    intent.putExtra("USERS", users.toArray(new UserTwitterFull[users.size()]));
                    // The request code is derived from the account and the alarm is one-shot, so
                    // each account keeps its own waiting alarm with its own extras.
                    PendingIntent pendingIntent = PendingIntent.getService(BackgroundMutesSyncService.this, account.getAccountName().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // The wake-up time is the current wall-clock milliseconds plus the reset
                    // duration plus a 500 ms margin; a 60000 ms duration fires 60500 ms from now.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+this.request.getRateLimitResetDuration()+500, pendingIntent);
                    // No request is queued, so this task's completion may empty pendingTasks and
                    // stop the service; the alarm's intent carries the rest of the work.
                    return;
                }
                // A new callback is tied to the next page's request and the same account.
                startRequest(request, new UserPageCallback(account, request));
                return;
            }
            else {
                try {
                    // The whole write-back happens between beginModification and
                    // finishLoadingInMemory, and the finally block ends it even if a step throws.
                    DBMutes.instance.beginModification();
                    for (UserTwitterFull user : users) {
                        // Each muted screen name is added as a user filter with the same two
                        // flags.
                        DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_USER, user.getScreenName(), true, false);
                    }

                    // Any local user filter whose text matches none of the fetched screen names
                    // (case-insensitive) is disabled and stored again. With local filters alice
                    // and bob and a fetched list holding only Alice, bob is disabled.
                    List<DBMutes.TouitFilter> currentMutes = DBMutes.instance.getFiltersOfType(DBMutes.FilterType.FILTER_USER);
                    for (DBMutes.TouitFilter filter : currentMutes) {
                        boolean found = false;
                        for (UserTwitterFull user : users) {
                            if (user.getScreenName().equalsIgnoreCase(filter.text)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            filter.setEnabled(false);
                            DBMutes.instance.replaceFilter(filter);
                        }
                    }

                    synchronized (mutedUsersByAccount) {
                        // Clears this account's collected list so memory is freed and the next
                        // LOAD starts empty.
                        mutedUsersByAccount.put(account, null);
                    }
                }
                finally {
                    DBMutes.instance.finishLoadingInMemory();
                }
            }
        }

        @Override
        protected String getNextAction() {
            return null;
        }
    }

    /**
     * Handles the result of one filter push during LIST. Its next action is LOAD, so the last push
     * to finish starts the reload from the server.
     */
    final class FilterCallback<T> extends SyncCallback<T> {
        private final DBMutes.TouitFilter filter;

        public FilterCallback(DBMutes.TouitFilter filter) {
            this.filter = filter;
        }

        @Override
        public void onAsyncResult(T result) {
            // super.onAsyncResult is not called; success only clears the sync flag and saves the
            // filter.
            filter.sync = false;
            DBMutes.instance.replaceFilter(filter);
        }

        @Override
        public void onAsyncFailed(Throwable e) {
            // A failure leaves the sync flag set, so the next LIST pushes the filter again.
            super.onAsyncFailed(e);
        }

        @Override
        protected String getNextAction() {
            return "com.bridatra.touiteur.mute.LOAD";
        }
    }

    /**
     * Shared completion logic for every request. It feeds rate-limit headers and failures into
     * RateLimitWall and ApiUsageTracker, removes the finished task, and when none remain either
     * broadcasts getNextAction or calls onAllTasksDone.
     */
    abstract class SyncCallback<T> extends BaseAsyncCallback<T>
    {
        @Override
        public void onAsyncFailed(Throwable e) {
            // A rate-limit failure is logged as denied for the request's account and path, using
            // the reset time already held by the wall.
            if (e instanceof RateLimitException) {

                // Get the HttpRequestInfo attached to the exception
                HttpRequestInfo info = ((HttpException) e).getHttpRequest();
                // only record when the request is known, the account comes from it
                if (info != null) {
                    // Fetch the request signer
                    TwitterSigner client = (TwitterSigner) info.getRequestSigner();
                    // Extract the account from the requester client
                    TwitterAccount account = (TwitterAccount) client.getOAuthUser();
                    // Fetch the timer on the requested uri in the RateLimitWall
                    long resetTime = RateLimitWall.getInstance().apiConfig().getConfig(account.getAccountName() + "::" + info.getUri().getPath()).getResetTime();
                    // Record the RateLimitException
                    ApiUsageTracker.getInstance().recordCall(info.getUri().toString(), account.getUser().getScreenName(), false, true, resetTime);
                    RateLimitLog.logDENIED(account.getAccountName() + "::" + info.getUri().getPath(), info.getUri().toString(), RateLimitWall.getInstance().apiConfig());
                }
            }
            else if (e instanceof HttpException) {
                // check Volley error
                if (e.getCause() instanceof VolleyError) {

                    VolleyError volleyError = (VolleyError) e.getCause();

                    // A 429 from Volley carries the server's current limits, so they are copied
                    // into the wall.
                    if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 429) {
                        // Get the HttpRequestInfo attached to the exception
                        HttpRequestInfo info = ((HttpException) e).getHttpRequest();

                        if (info.getHttpMethod().equals("GET")) {

                            // check headers
                            NetworkResponse response = volleyError.networkResponse;

                            // Without headers the limits cannot be updated, so only the URI is
                            // recorded.
                            if ((response.headers == null) || (response.headers.isEmpty())) {
                                // there were no "x-rate-limit-" headers in the 429 response
                                ApiUsageTracker.getInstance().recordCallWithoutHeaders(info.getUri().toString());
                            } else {
                                String apiXRateLimitLimit = response.headers.get("x-rate-limit-limit");
                                String apiXRateLimitRemaining = response.headers.get("x-rate-limit-remaining");
                                String apiXRateLimitReset = response.headers.get("x-rate-limit-reset");

                                // All three headers are required; they update the wall's limit,
                                // remaining count and reset for the key before the call is
                                // recorded.
                                if ((apiXRateLimitReset != null) && (apiXRateLimitLimit != null) && (apiXRateLimitRemaining != null)) {
                                    // Fetch the request signer
                                    TwitterSigner client = (TwitterSigner) info.getRequestSigner();
                                    // Extract the account from the requester client
                                    TwitterAccount account = (TwitterAccount) client.getOAuthUser();

                                    RateLimitWall.getInstance().apiConfig().updateConfig(account.getAccountName() + "::" + info.getUri().getPath(), Integer.valueOf(apiXRateLimitLimit), Integer.valueOf(apiXRateLimitRemaining), Long.valueOf(apiXRateLimitReset));
                                    // Fetch the timer on the requested uri in the RateLimitWall
                                    long resetTime = RateLimitWall.getInstance().apiConfig().getConfig(((TwitterAccount) ((TwitterSigner) info.getRequestSigner()).getOAuthUser()).getAccountName() + "::" + info.getUri().getPath()).getResetTime();
                                    // Record the RateLimitException
                                    ApiUsageTracker.getInstance().recordCall(info.getUri().toString(), ((TwitterAccount) ((TwitterSigner) info.getRequestSigner()).getOAuthUser()).getAccountName(), true, false, resetTime);
                                    RateLimitLog.logDENIED(account.getAccountName() + "::" + info.getUri().getPath(), info.getUri().toString(), RateLimitWall.getInstance().apiConfig());
                                }
                            }
                        }
                    }
                }
                // Each HttpException, whether a 429 or not, is passed to the fallback API when one
                // is set; the RateLimitException branch does not reach this.
                if (SocialApi.instance.fallbackApi!=null) {
                    SocialApi.instance.fallbackApi.addError((TopheException)e);
                }
            }
            super.onAsyncFailed(e);
        }

        @Override
        public void onAsyncTaskFinished(AsyncTask<T> task) {
            // Runs under the same lock used while queuing, so the empty check sees either all of a
            // batch or none of it.
            synchronized (pendingTasks) {
                // Only a finished rate-limit task whose callable is an HttpEngine, sent as a GET,
                // with all three rate-limit headers, updates the wall. This keeps the pre-check in
                // startRequestWithFactory current.
                if (task instanceof RateLimitAsyncTask) {
                    RateLimitAsyncTask<T> rateLimitPagedTask = (RateLimitAsyncTask<T>) task;
                    if (rateLimitPagedTask.callable instanceof HttpEngine) {
                        HttpEngine<T, ?> httpRequestCallable = (HttpEngine<T, ?>) rateLimitPagedTask.callable;
                        HttpRequestInfo info = httpRequestCallable.getHttpRequest();
                        if ((info != null) && (info.getHttpMethod().equals("GET"))) {
                            HttpResponse response = httpRequestCallable.getHttpResponse();
                            if (response != null){
                                String apiXRateLimitLimit = response.getHeaderField("x-rate-limit-limit");
                                String apiXRateLimitRemaining = response.getHeaderField("x-rate-limit-remaining");
                                String apiXRateLimitReset = response.getHeaderField("x-rate-limit-reset");

                                if ((apiXRateLimitReset != null) && (apiXRateLimitLimit != null) && (apiXRateLimitRemaining != null)) {
                                    // Fetch the request signer
                                    TwitterSigner client = (TwitterSigner) info.getRequestSigner();
                                    // Extract the account from the requester client
                                    String accountName = ((TwitterAccount) client.getOAuthUser()).getAccountName();

                                    RateLimitWall.getInstance().apiConfig().updateConfig(accountName + "::" + info.getUri().getPath(), Integer.valueOf(apiXRateLimitLimit), Integer.valueOf(apiXRateLimitRemaining), Long.valueOf(apiXRateLimitReset));
                                    ApiUsageTracker.getInstance().recordCall(info.getUri().toString(), accountName, false, false, Long.valueOf(apiXRateLimitReset));

                                    RateLimitLog.logACCEPTED(accountName + "::" + info.getUri().getPath(), info.getUri().toString(), RateLimitWall.getInstance().apiConfig());
                                }
                            }
                        }
                    }
                }
                // Remove the task from the pending tasks
                pendingTasks.remove(task);

                // Whichever callback finishes the last task decides the next step: after three
                // LIST pushes, the third to finish broadcasts LOAD.
                if (pendingTasks.isEmpty()) {
                    String nextAction = getNextAction();
                    if (TextUtils.isEmpty(nextAction)) {
                        onAllTasksDone();
                    }
                    else {
                        Intent nextIntent = new Intent(getApplicationContext(), BackgroundMutesSyncService.class);
                        nextIntent.setAction(nextAction);
                        sendBroadcast(new IntentContainer(getApplicationContext(), IntentReceiver.class, nextIntent));
                        PlumeLog.logDebug(BackgroundMutesSyncService.class, "Start BackgroundMutesSyncService on onAsyncTaskFinished");
                    }
                }
            }
            super.onAsyncTaskFinished(task);
        }

        /**
         * By default the service stops once no task remains; MuteIdsCallback first marks the mute
         * sync.
         */
        void onAllTasksDone() {
            stopSelf();
        }

        /**
         * A null or empty action ends the run through onAllTasksDone; any other action is
         * broadcast as the next step.
         */
        protected abstract String getNextAction();
    }

}
