/*
 * Callbacks TweetActions uses to reach the Activity, start activities and report that an action
 * ended.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Intent;

public interface TweetActionHost {
    void finishAction();

    Activity getActivity2();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int newTweetRequestId);
}
