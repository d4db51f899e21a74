/*
 * Timer task that keeps the reply hint cycle going while the fragment's touchActive flag stays
 * set; each firing moves to the view's UI thread and asks the fragment to schedule the hint again.
 */
package com.bridatra.touiteur;

import java.util.TimerTask;

final class ReplyHintRescheduleTask extends TimerTask {

    ReplyHintRescheduleTask(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    /**
     * Timer callback; the check of touchActive runs on the UI thread via post.
     */
    @Override
    public final void run() {
        if (fragment.getView() != null) {
            fragment.getView().post(() -> rescheduleHint());
        }
    }

    private void rescheduleHint() {
        // The hint is rescheduled only while touchActive is still set; a touch clears it and ends
        // the loop.
        if (fragment.touchActive) {
            FragmentNewTweet.scheduleReplyHint(fragment);
        }
    }

    final FragmentNewTweet fragment;
}
