/*
 * AsyncTask base that runs on a supplied executor and reports completion to a single listener. b_3
 * is the JSON source that subclasses use through d, and a_2 is the completion callback.
 * onPostExecute passes the String result to a(String), which notifies the listener. Overrides of
 * a(String) must call super, or the listener is never told.
 */
package com.iab.omid.library.valvonex.walking.a;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class b_2 extends AsyncTask {

    public interface b_3 {
        JSONObject b();
        void a(JSONObject payload);
    }

    public interface a_2 {
        void a(b_2 task);
    }

    private a_2 a;
    protected final b_3 d;

    public b_2(b_3 source) {
        this.d = source;
    }

    public void a(a_2 listener) {
        this.a = listener;
    }

    protected void a(String result) {
        if (a != null) {
            a.a(this);
        }
    }

    public void a(ThreadPoolExecutor executor) {
        this.executeOnExecutor(executor);
    }

    @Override
    protected void onPostExecute(Object o) {
        a((String) o);
    }
}
