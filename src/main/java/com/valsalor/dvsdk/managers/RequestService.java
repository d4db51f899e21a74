package com.valsalor.dvsdk.managers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsalor.dvsdk.a.AdRequest;
import com.valsalor.dvsdk.a.RequestType;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Processes queue actions one intent at a time on the IntentService worker thread; all state is
 * static and shared with whatever sets repository, so it is null until assigned elsewhere.
 */
public class RequestService extends IntentService
{
    /**
     * Stored status is the in-memory RequestStatus constant minus one, so PENDING - 1 in the
     * column means pending; rows without an impression id are never selected.
     */
    private static final String pendingRequestsSelection = "impressionId IS NOT NULL AND requestStatusColumn = " + (AdRequest.RequestStatus.PENDING - 1);
    private static String logTag = RequestService.class.getSimpleName();
    private static LinkedHashMap<Integer, String> impressionIdsByViewId = new LinkedHashMap<Integer, String>();
    private static RequestRepository repository;
    /**
     * Starts at -1 and is only ever decreased here by deleted row counts.
     */
    private static int savedRequestsCount = -1;

    public RequestService()
    {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        SQLiteDatabase database = repository.getDatabase();
        LinkedHashMap<Integer, AdRequest> requests = repository.getRequests();
        final String action = intent.getAction();
        Log.d(logTag, " RequestService onHandleIntent " + action);

        // A null action throws here, since switching on a String calls its hashCode.
        switch (action)
        {
            case "add_requests_to_que": {
                // The request itself travels under the "get_saved_requests_count" extra key, for
                // both add and success actions.
                AdRequest adRequest = (AdRequest) intent.getSerializableExtra("get_saved_requests_count");
                if (adRequest != null)
                {
                    requests.put(adRequest.requestId, adRequest);
                    sendPendingRequests();
                }

                break;
            }
            case "request_sent_successfully": {
                AdRequest adRequest = (AdRequest) intent.getSerializableExtra("get_saved_requests_count");
                if (adRequest != null)
                {
                    // Only a sent impression carries the impression id that other requests on the
                    // same view are waiting for, so propagate it before retrying pending ones.
                    if (RequestType.IMPRESSION == adRequest.type && adRequest.impressionId != null)
                    {
                        final int viewId = adRequest.viewId;
                        final String impressionId = adRequest.impressionId;
                        sendImpressionIdTpsRequest(viewId, impressionId);
                    }
                    if (requests.containsKey(adRequest.requestId))
                    {
                        requests.remove(adRequest.requestId);
                    }
                    // The row is removed from the database even when the request was only held in
                    // memory; delete then returns 0 and the count is unchanged.
                    int row = database.delete("requests", "requestId =? ", new String[]{String.valueOf(adRequest.requestId)});
                    savedRequestsCount -= row;

                    sendPendingRequests();
                }
                break;
            }
            case "request_sent_failed": {
                int requestId = intent.getIntExtra("extra_request_id", 0);
                // 0 is the default for a missing extra, so a request id of 0 is treated as absent.
                if (requestId != 0)
                {
                    if (requests.containsKey(requestId))
                    {
                        // An in-memory request is just marked pending again; the break skips the
                        // database update, so only requests not held in memory are reset in
                        // storage.
                        requests.get(requestId).requestStatus = AdRequest.RequestStatus.PENDING;
                        break;
                    }
                    ContentValues values = new ContentValues();
                    values.put("requestStatusColumn", AdRequest.RequestStatus.PENDING - 1);
                    database.update("requests", values, "requestId =? ", new String[]{String.valueOf(requestId)});
                }
                break;
            }
            case "refresh_pending_requests": {
                sendPendingRequests();
                break;
            }
        }
        Log.d(logTag, " RequestService onHandleIntent " + action + " is finished ");
    }

    /**
     * Returns false without touching anything until bootstrap data exists; afterwards pending rows
     * are moved to sending and ready in-memory requests are marked sending.
     */
    private static boolean sendPendingRequests()
    {
        if (!repository.hasBootstrap())
        {
            Log.d(logTag, " sendPendingRequests no bootstrap");
            return false;
        }
        SQLiteDatabase database = repository.getDatabase();
        // Grouped by requestId, so duplicate rows for one id yield a single row.
        Cursor cursor = database.query("requests", null, pendingRequestsSelection, null, "requestId", null, null, null);
        while (cursor.moveToNext())
        {
            // Each row is rebuilt into a new AdRequest, which is dropped when the loop moves on.
            AdRequest pendingRequest = new AdRequest();
            pendingRequest.apiKey = cursor.getString(cursor.getColumnIndex("apiKey"));
            pendingRequest.webViewUrl = cursor.getString(cursor.getColumnIndex("webViewUrl"));
            pendingRequest.mainWindowName = cursor.getString(cursor.getColumnIndex("mainWindowName"));
            pendingRequest.viewsFoundCount = cursor.getInt(cursor.getColumnIndex("viewsFoundCount"));
            pendingRequest.javaScriptEnabled = cursor.getInt(cursor.getColumnIndex("javaScriptEnabled")) == 1;
            pendingRequest.adWidth = cursor.getInt(cursor.getColumnIndex("adWidth"));
            pendingRequest.adHeight = cursor.getInt(cursor.getColumnIndex("adHeight"));
            pendingRequest.measuredMilliseconds = cursor.getInt(cursor.getColumnIndex("measuredMilliseconds"));
            pendingRequest.initTimeMilliseconds = cursor.getInt(cursor.getColumnIndex("initTimeMilliseconds"));
            pendingRequest.type = RequestType.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
            pendingRequest.errorMessage = cursor.getString(cursor.getColumnIndex("errorMessage"));
            pendingRequest.buckets = new long[]{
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
            };
            pendingRequest.impressionId = cursor.getString(cursor.getColumnIndex("impressionId"));
            pendingRequest.viewId = cursor.getInt(cursor.getColumnIndex("viewId"));
            pendingRequest.requestUrl = cursor.getString(cursor.getColumnIndex("requestUrl"));
            pendingRequest.type = RequestType.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
            pendingRequest.requestId = cursor.getInt(cursor.getColumnIndex("requestId"));
            pendingRequest.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            pendingRequest.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            pendingRequest.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
            pendingRequest.audioBucket = cursor.getInt(cursor.getColumnIndex("audioBucket"));

            int videoRequestType = cursor.getInt(cursor.getColumnIndex("videoRequestType"));

            // Unknown video request types fall back to the first one
            switch (VideoRequest.Type.fromValue(videoRequestType))
            {
                case 1:
                    pendingRequest.videoRequestType = 1;
                    break;
                case 2:
                    pendingRequest.videoRequestType = 2;
                    break;
                case 3:
                    pendingRequest.videoRequestType = 3;
                    break;
                case 4:
                    pendingRequest.videoRequestType = 4;
                    break;
                default:
                    pendingRequest.videoRequestType = 1;
                    break;
            }
            pendingRequest.isNative = cursor.getInt(cursor.getColumnIndex("isNative")) == 1;
            pendingRequest.additionalParams = cursor.getString(cursor.getColumnIndex("additionalParams"));
        }
        // All rows matched by the same selection are switched to SENDING - 1 in one update after
        // the read, so the next call does not pick them up again.
        ContentValues values = new ContentValues();
        values.put("requestStatusColumn", AdRequest.RequestStatus.SENDING - 1);
        database.update("requests", values, pendingRequestsSelection, null);
        cursor.close();
        LinkedHashMap<Integer, AdRequest> requests = repository.getRequests();
        Iterator requestIterator = requests.values().iterator();
        while (requestIterator.hasNext())
        {
            AdRequest adRequest = (AdRequest) requestIterator.next();
            // Requests other than impressions wait until their view's impression id is known
            boolean isReady = (adRequest.impressionId != null || adRequest.type == RequestType.IMPRESSION) && adRequest.requestStatus == AdRequest.RequestStatus.PENDING;
            if (isReady)
            {
                adRequest.requestStatus = AdRequest.RequestStatus.SENDING;
            }
            else if (adRequest.impressionId == null && impressionIdsByViewId.containsKey(adRequest.viewId))
            {
                adRequest.impressionId = impressionIdsByViewId.get(adRequest.viewId);
                adRequest.requestStatus = AdRequest.RequestStatus.SENDING;
            }
        }
        return true;
    }

    /**
     * Copies the impression id onto every in-memory request for the view, stores it in all
     * database rows with that viewId and remembers it for later requests.
     */
    private static void sendImpressionIdTpsRequest(final int viewId, final String impressionId)
    {
        SQLiteDatabase database = repository.getDatabase();
        LinkedHashMap<Integer, AdRequest> requests = repository.getRequests();
        // In-memory requests are only touched for a positive view id and a non-empty impression
        // id; the database update and the cache below run regardless.
        if (viewId > 0 && impressionId != null && !impressionId.isEmpty())
        {
            Iterator requestsIterator = requests.values().iterator();
            while (requestsIterator.hasNext())
            {
                AdRequest request = (AdRequest) requestsIterator.next();
                if (request.viewId == viewId)
                {
                    request.impressionId = impressionId;
                }
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("impressionId", impressionId);
        database.update("requests", cv, "viewId =? ", new String[]{String.valueOf(viewId)});
        // Later entries for the same view replace earlier ones; the map only grows.
        impressionIdsByViewId.put(viewId, impressionId);
    }
}
