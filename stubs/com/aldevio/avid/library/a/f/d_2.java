/*
 * Stand-in for the AVID viewability library's (by IAS, not served by the registry) web ad session:
 * only the members VideoWebView calls, kept plain (no measurement is sent anywhere).
 */
package com.aldevio.avid.library.a.f;

import android.app.Activity;
import android.view.View;

import java.util.UUID;

public class d_2 {

    private final String id = UUID.randomUUID().toString();

    /** Binds the session to the ad view and the activity showing it. */
    public void a(View view, Activity activity) {
    }

    /** Registers a friendly obstruction. */
    public void a(View view) {
    }

    /** Ends the session. */
    public void b() {
    }

    /** The session id. */
    public String a() {
        return id;
    }
}
