/*
 * Task that checks its payload against the source's current JSON with d.b_2.b. Only when that
 * returns false does it store the payload into the source and return it as a string; otherwise it
 * returns null. On the main thread a non-empty result goes, with the timestamp, to each matching
 * session's state publisher. The listener is notified in both cases.
 */
package com.iab.omid.library.valvonex.walking.a;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends com.iab.omid.library.valvonex.walking.a.a_2 {

    public f(b_2.b_3 jsonSource, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(jsonSource, sessionIds, payload, timestamp);
    }

    private void b(String event) {
        com.iab.omid.library.valvonex.b.a_2 context = com.iab.omid.library.valvonex.b.a_2.a();
        if (context != null) {
            for (com.iab.omid.library.valvonex.adsession.a_2 session : context.b()) {
                if (a.contains(session.getAdSessionId()))
                    session.getAdSessionStatePublisher().a(event, c);
            }
        }
    }

    protected String a(Object... objects) {
        JSONObject original = d.b();
        if (com.iab.omid.library.valvonex.d.b_2.b(b, original)) {
            return null;
        } else {
            // The source is updated on the background thread, before any publishing on the main
            // thread.
            d.a(b);
            return b.toString();
        }
    }

    @Override
    protected void a(String result) {
        // A null result from the check above skips publishing.
        if (!TextUtils.isEmpty(result)) {
            b(result);
        }
        super.a(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return a(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        a((String) o);
    }

}
