/*
 * Stand-in for the AVID viewability library's (by IAS, not served by the registry) session factory:
 * only the member VideoWebView calls; it hands back a plain session that measures nothing.
 */
package com.aldevio.avid.library.a.f;

import android.content.Context;

public class c_2 {

    public static d_2 a(Context context, f partner) {
        return new d_2();
    }
}
