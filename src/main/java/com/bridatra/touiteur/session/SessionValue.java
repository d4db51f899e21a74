/*
 * Declares the value half of a session, its non-null COLBLOB string.
 */
package com.bridatra.touiteur.session;

import android.support.annotation.NonNull;

public interface SessionValue {
    @NonNull
    String getColblob();
}
