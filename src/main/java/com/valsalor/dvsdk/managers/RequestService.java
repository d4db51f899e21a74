/*
 * Moves ad measurement requests between an in-memory map, a SQLite "requests" table and the
 * manager's sendRequest. Intents add a request, report that a send succeeded or failed, or ask for
 * a refresh. A success removes the request from both stores and, for a visit with an impression
 * id, passes that id on to the other requests of the same view. A failure resets the status to
 * NotSent, so a later pass retries it. Each pass, sendPendingRequests, loads pending rows into the
 * map and sends whatever is ready. A request other than a visit goes out only once its view's
 * impression id is known, so the order in which visits succeed decides when the others are sent.
 */
package com.valsalor.dvsdk.managers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Processes queue actions one intent at a time on the IntentService worker thread; all state is
 * static and shared with the manager set through setManagerCallback, so it is null until then.
 */
public class RequestService extends IntentService
{
    /**
     * Stored status is the RequestStatus ordinal, so NotSent's in the column means pending; rows
     * without an impression id are never selected.
     */
    private static final String pendingRequestsSelection = "impressionId IS NOT NULL AND requestStatusColumn = " + RequestData.RequestStatus.NotSent.ordinal();
    private static String logTag = RequestService.class.getSimpleName();
    /**
     * Impression ids learned from successful visits, keyed by view id. Entries are only added, in
     * sendImpressionIdTpsRequest, and they outlive each intent because the field is static.
     */
    private static LinkedHashMap<Integer, String> impressionIdsByViewId = new LinkedHashMap<Integer, String>();
    private static RequestManagerCallback repository;
    /**
     * Reduced by the number of rows each successful send deletes from the table.
     */
    private static int savedRequestsCount = -1;

    public RequestService()
    {
        // The tag also names the IntentService worker thread.
        super(logTag);
    }

    public static void setManagerCallback(RequestManagerCallback managerCallback)
    {
        // The callback supplies the database, the pending map, the bootstrap check and the
        // sendRequest that every handler uses.
        repository = managerCallback;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored before the repository is touched.
        if (intent == null) return;

        SQLiteDatabase database = repository.getDatabase();
        LinkedHashMap<Integer, RequestData> requests = repository.getPendingRequests();
        final String action = intent.getAction();
        Log.d(logTag, " RequestService onHandleIntent " + action);

        // Actions other than these four only log.
        switch (action)
        {
            case "add_requests_to_que": {
                // The request arrives as a Serializable extra under the "get_saved_requests_count"
                // key; the map is keyed by request id, so a second add with the same id replaces
                // the first.
                RequestData adRequest = (RequestData) intent.getSerializableExtra("get_saved_requests_count");
                if (adRequest != null)
                {
                    requests.put(adRequest.getRequestId(), adRequest);
                    // While no bootstrap data exists, this pass returns at once and the added
                    // request waits in the map for a later pass.
                    sendPendingRequests();
                }

                break;
            }
            case "request_sent_successfully": {
                RequestData adRequest = (RequestData) intent.getSerializableExtra("get_saved_requests_count");
                if (adRequest != null)
                {
                    // A successful visit with an impression id hands that id to its view's other
                    // requests before this one is removed.
                    if (RequestType.VisitRequest == adRequest.getRequestType() && adRequest.getImpressionId() != null)
                    {
                        final int viewId = adRequest.getViewId();
                        final String impressionId = adRequest.getImpressionId();
                        sendImpressionIdTpsRequest(viewId, impressionId);
                    }
                    if (requests.containsKey(adRequest.getRequestId()))
                    {
                        requests.remove(adRequest.getRequestId());
                    }
                    // The row is deleted whether or not the request was in the map, and the number
                    // of deleted rows is taken off savedRequestsCount.
                    int row = database.delete("requests", "requestId =? ", new String[]{String.valueOf(adRequest.getRequestId())});
                    savedRequestsCount -= row;

                    // Running a pass now lets requests that were waiting for the new impression id
                    // go out right away.
                    sendPendingRequests();
                }
                break;
            }
            case "request_sent_failed": {
                // 0 is the default when the extra is missing, so it is treated as no request.
                int requestId = intent.getIntExtra("extra_request_id", 0);
                if (requestId != 0)
                {
                    if (requests.containsKey(requestId))
                    {
                        // A request still in memory only has its status reset; the break skips the
                        // database, so its stored row is left as it is.
                        requests.get(requestId).setRequestStatus(RequestData.RequestStatus.NotSent);
                        break;
                    }
                    ContentValues values = new ContentValues();
                    values.put("requestStatusColumn", RequestData.RequestStatus.NotSent.ordinal());
                    // Otherwise the stored row goes back to NotSent, so the pending selection
                    // picks it up on the next pass.
                    database.update("requests", values, "requestId =? ", new String[]{String.valueOf(requestId)});
                }
                break;
            }
            case "refresh_pending_requests": {
                // A refresh carries no payload; it only runs a pass.
                sendPendingRequests();
                break;
            }
        }
        Log.d(logTag, " RequestService onHandleIntent " + action + " is finished ");
    }

    /**
     * Returns false without touching anything until bootstrap data exists; afterwards pending rows
     * are moved to sending and queued, and ready in-memory requests are marked sending and sent.
     */
    private static boolean sendPendingRequests()
    {
        if (!repository.isBootstrapExists())
        {
            Log.d(logTag, " sendPendingRequests no bootstrap");
            return false;
        }
        SQLiteDatabase database = repository.getDatabase();
        LinkedHashMap<Integer, RequestData> requests = repository.getPendingRequests();
        // Grouping by requestId yields one row per id.
        Cursor cursor = database.query("requests", null, pendingRequestsSelection, null, "requestId", null, null, null);
        while (cursor.moveToNext())
        {
            // Each row is rebuilt into a RequestData and queued with the in-memory requests below.
            RequestData pendingRequest = new RequestData();
            pendingRequest.setApiKey(cursor.getString(cursor.getColumnIndex("apiKey")));
            pendingRequest.setWebViewUrl(cursor.getString(cursor.getColumnIndex("webViewUrl")));
            pendingRequest.setMainWindowName(cursor.getString(cursor.getColumnIndex("mainWindowName")));
            pendingRequest.setViewsFoundCount(cursor.getInt(cursor.getColumnIndex("viewsFoundCount")));
            pendingRequest.setJavaScriptEnabled(cursor.getInt(cursor.getColumnIndex("javaScriptEnabled")) == 1);
            pendingRequest.setAdWidth(cursor.getInt(cursor.getColumnIndex("adWidth")));
            pendingRequest.setAdHeight(cursor.getInt(cursor.getColumnIndex("adHeight")));
            pendingRequest.setMeasuredMilliseconds(cursor.getInt(cursor.getColumnIndex("measuredMilliseconds")));
            pendingRequest.setInitTimeMilliseconds(cursor.getInt(cursor.getColumnIndex("initTimeMilliseconds")));
            pendingRequest.setRequestType(RequestType.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
            pendingRequest.setErrorMessage(cursor.getString(cursor.getColumnIndex("errorMessage")));
            pendingRequest.setBuckets(new long[]{
                    cursor.getLong(cursor.getColumnIndex("buckets0")),
                    cursor.getLong(cursor.getColumnIndex("buckets1")),
                    cursor.getLong(cursor.getColumnIndex("buckets2")),
                    cursor.getLong(cursor.getColumnIndex("buckets3")),
                    cursor.getLong(cursor.getColumnIndex("buckets4")),
                    cursor.getLong(cursor.getColumnIndex("buckets5")),
                    cursor.getLong(cursor.getColumnIndex("buckets6")),
                    cursor.getLong(cursor.getColumnIndex("buckets7")),
                    cursor.getLong(cursor.getColumnIndex("buckets8")),
                    cursor.getLong(cursor.getColumnIndex("buckets9")),
                    cursor.getLong(cursor.getColumnIndex("buckets10")),
                    cursor.getLong(cursor.getColumnIndex("buckets11")),
                    cursor.getLong(cursor.getColumnIndex("buckets12"))
            });
            pendingRequest.setImpressionId(cursor.getString(cursor.getColumnIndex("impressionId")));
            pendingRequest.setViewId(cursor.getInt(cursor.getColumnIndex("viewId")));
            pendingRequest.setRequestUrl(cursor.getString(cursor.getColumnIndex("requestUrl")));
            pendingRequest.setRequestType(RequestType.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
            pendingRequest.setRequestId(cursor.getInt(cursor.getColumnIndex("requestId")));
            pendingRequest.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            pendingRequest.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            pendingRequest.setOrientation(cursor.getInt(cursor.getColumnIndex("orientation")));
            pendingRequest.setAudioBucket(cursor.getInt(cursor.getColumnIndex("audioBucket")));
            pendingRequest.setNative(cursor.getInt(cursor.getColumnIndex("isNative")) == 1);
            pendingRequest.setAdditionalParams(cursor.getString(cursor.getColumnIndex("additionalParams")));
            pendingRequest.setRequestStatus(RequestData.RequestStatus.NotSent);
            // A row whose id is already in the map replaces that entry, including its status.
            requests.put(pendingRequest.getRequestId(), pendingRequest);
        }
        // All rows matched by the same selection are switched to Sending in one update after
        // the read, so the next call does not pick them up again.
        ContentValues values = new ContentValues();
        values.put("requestStatusColumn", RequestData.RequestStatus.Sending.ordinal());
        database.update("requests", values, pendingRequestsSelection, null);
        cursor.close();
        // The map keeps insertion order, and putting an existing key again does not move it, so
        // requests are tried in the order they were first added.
        Iterator requestIterator = requests.values().iterator();
        while (requestIterator.hasNext())
        {
            RequestData adRequest = (RequestData) requestIterator.next();
            // Requests other than impressions wait until their view's impression id is known
            boolean isReady = (adRequest.getImpressionId() != null || adRequest.getRequestType() == RequestType.VisitRequest) && adRequest.getRequestStatus() == RequestData.RequestStatus.NotSent;
            // Example: a non-visit request for view 7 with no id waits. Once the visit for view 7
            // succeeds with id "abc", sendImpressionIdTpsRequest stores "abc" on it, and the next
            // pass sends it through this branch.
            if (isReady)
            {
                adRequest.setRequestStatus(RequestData.RequestStatus.Sending);
                repository.sendRequest(adRequest);
            }
            else if (adRequest.getImpressionId() == null && impressionIdsByViewId.containsKey(adRequest.getViewId()))
            {
                // Reached by requests that the map loop in sendImpressionIdTpsRequest skips, such
                // as one with a negative view id, which gets its id only through this cache.
                adRequest.setImpressionId(impressionIdsByViewId.get(adRequest.getViewId()));
                adRequest.setRequestStatus(RequestData.RequestStatus.Sending);
                repository.sendRequest(adRequest);
            }
        }
        return true;
    }

    /**
     * Spreads a visit's impression id to the other requests of the same view: in the map, in the
     * stored rows and in the static cache that sendPendingRequests reads.
     */
    private static void sendImpressionIdTpsRequest(final int viewId, final String impressionId)
    {
        SQLiteDatabase database = repository.getDatabase();
        LinkedHashMap<Integer, RequestData> requests = repository.getPendingRequests();
        // In-memory requests are only touched for a positive view id and a non-empty impression
        // id; the database update and the cache below run for any view id but the unset 0 (a
        // video ad's id hash may be negative).
        if (viewId > 0 && impressionId != null && !impressionId.isEmpty())
        {
            Iterator requestsIterator = requests.values().iterator();
            while (requestsIterator.hasNext())
            {
                RequestData request = (RequestData) requestsIterator.next();
                if (request.getViewId() == viewId)
                {
                    request.setImpressionId(impressionId);
                }
            }
        }
        if (viewId == 0) return;
        ContentValues cv = new ContentValues();
        cv.put("impressionId", impressionId);
        // Giving this view's rows the id lets the pending selection, which requires a non-null
        // impression id, pick them up.
        database.update("requests", cv, "viewId =? ", new String[]{String.valueOf(viewId)});
        // A later visit for the same view replaces the cached id.
        impressionIdsByViewId.put(viewId, impressionId);
    }
}
