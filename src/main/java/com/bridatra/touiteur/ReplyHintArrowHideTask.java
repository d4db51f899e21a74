/*
 * Timer task that, when it fires, posts ReplyHintArrowHider to the fragment view's queue to hide
 * the reply hint arrow.
 */
package com.bridatra.touiteur;

import android.view.View;

import java.util.TimerTask;

final class ReplyHintArrowHideTask extends TimerTask {

    ReplyHintArrowHideTask(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    /**
     * Timer callback; UI work is posted to the view's thread and skipped once the view is
     * detached.
     */
    @Override
    public final void run() {
        View view = fragment.getView();
        if (view != null) {
            // The hider is given this task and reaches the fragment through it.
            view.post(new ReplyHintArrowHider(this));
        }
    }

    final FragmentNewTweet fragment;
}
