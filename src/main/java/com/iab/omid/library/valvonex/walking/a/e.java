/*
 * Task whose background step returns its payload as a string. On the main thread, that string and
 * the timestamp go to the state publisher of each ad session whose id is in the task's id set. The
 * listener is notified afterwards.
 */
package com.iab.omid.library.valvonex.walking.a;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends com.iab.omid.library.valvonex.walking.a.a_2 {

    public e(b_2.b_3 jsonSource, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(jsonSource, sessionIds, payload, timestamp);
    }

    private void b(String state) {
        com.iab.omid.library.valvonex.b.a_2 context = com.iab.omid.library.valvonex.b.a_2.a();
        // When the lookup returns null nothing is published, but super.a still notifies the
        // listener.
        if (context != null) {
            for (com.iab.omid.library.valvonex.adsession.a_2 session : context.b()) {
                if (a.contains(session.getAdSessionId()))
                    session.getAdSessionStatePublisher().b(state, c);
            }
        }
    }

    protected String a(Object... objects) {
        return b.toString();
    }

    @Override
    protected void a(String result) {
        b(result);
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
