// Stand-in for Firebase's app registry (firebase-common), which can't be had: no Firebase project
// is configured on this machine, so there is no Firebase app and callers skip Crashlytics.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        // Always empty here, unlike Firebase, which lists the apps that were initialized.
        return Collections.emptyList();
    }
}
