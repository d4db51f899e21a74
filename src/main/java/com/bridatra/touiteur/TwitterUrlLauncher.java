/*
 * Callbacks that tweet actions use to reach the current activity, start intents and signal
 * completion.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Intent;

public interface TwitterUrlLauncher {

    void launchDone();

    Activity getActivity();

    void startActivity(Intent i);
    void startActivityForResult(Intent i, int code);

}
