/*
 * Touch listener for the new-tweet fragment that records user interaction by clearing touchActive,
 * which ReplyHintRescheduleTask reads before scheduling the hint again.
 */
package com.bridatra.touiteur;

import android.view.MotionEvent;
import android.view.View;

final class ReplyHintTouchListener implements View.OnTouchListener {

    ReplyHintTouchListener(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    /**
     * Any touch clears touchActive, which stops the reply hint from being rescheduled.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        // Cleared on every event, before the return value is decided.
        fragment.touchActive = false;
        // Consumes only events whose action code is 11; every other event is passed on.
        return motionevent.getAction() == 11;
    }

    final FragmentNewTweet fragment;
}
