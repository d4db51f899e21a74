/*
 * Base for tasks that hold a copy of a set of session ids, a JSON payload and a timestamp. Copying
 * the set keeps later changes by the caller from reaching the task.
 */
package com.iab.omid.library.valvonex.walking.a;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a_2 extends b_2 {

    protected final HashSet<String> a;
    protected final JSONObject b;
    protected final long c;

    public a_2(b_2.b_3 jsonSource, HashSet<String> sessionIds, JSONObject payload, long timestamp) {
        super(jsonSource);
        this.a = new HashSet<String>(sessionIds);
        this.b = payload;
        this.c = timestamp;
    }

}
