/*
 * Contract a request manager uses to reach its owner: send requests, reach the SQLite database,
 * read the pending requests keyed by id, check for bootstrap data, and report each request's
 * success or failure.
 */
package com.valsalor.dvsdk.managers;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.valsalor.dvsdk.requests.RequestData;

import java.util.LinkedHashMap;

public interface RequestManagerCallback {
    void sendRequest(RequestData requestData);
    SQLiteDatabase getDatabase();
    LinkedHashMap<Integer, RequestData> getPendingRequests();

    boolean isBootstrapExists();

    void requestSucceeded(RequestData requestData, String tag);

    void requestFailed(Integer requestId, VolleyError error);
}
