/*
 * Swipe handler for the new-tweet fragment that drives the reply hint: an upward swipe may show
 * the hint, a downward swipe restarts its schedule, and a cancelled swipe returns focus to the
 * content view.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.swipe.SwipeCallbacks;

final class ReplyHintSwipeCallbacks implements SwipeCallbacks {

    ReplyHintSwipeCallbacks(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    @Override
    public final void onSwipeUp() {
        // A hint is shown only once there is typed text and typing has started, i.e. typingStart
        // is set above zero.
        if (fragment.pendingText != null
                && fragment.pendingText.length() > 0
                && fragment.typingStart > 0L) {
            // Example: with pendingText "hi" and typingStart 0, nothing is shown until typing has
            // been recorded.
            FragmentNewTweet.showHintIfNeeded(fragment);
        }
    }

    @Override
    public final void onSwipeDown() {
        // Focus goes back to the content and touchActive is set, which lets the reply hint be
        // scheduled again.
        fragment.contentView.requestFocus();
        fragment.touchActive = true;
        FragmentNewTweet.scheduleReplyHint(fragment);
    }

    @Override
    public final void onSwipeCancel() {
        // Focus is requested only when the current focus is missing or is some view other than
        // contentView.
        if (fragment.getActivity().getCurrentFocus() == null
                || !fragment.getActivity().getCurrentFocus().equals(fragment.contentView)) {
            fragment.contentView.requestFocus();
        }
    }

    final FragmentNewTweet fragment;
}
