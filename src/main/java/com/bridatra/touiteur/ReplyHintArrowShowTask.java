/*
 * Timer task that makes the reply hint arrow and its label visible on the fragment's view, the
 * counterpart of ReplyHintArrowHideTask.
 */
package com.bridatra.touiteur;

import android.view.View;

import java.util.TimerTask;

final class ReplyHintArrowShowTask extends TimerTask {

    ReplyHintArrowShowTask(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    /**
     * Runs on a Timer thread, so the view change is posted to the UI thread; skipped once the view
     * is gone.
     */
    @Override
    public final void run() {
        View view = fragment.getView();
        if (view != null) {
            view.post(() -> showReplyHint());
        }
    }

    private void showReplyHint() {
        View view = fragment.getView();
        // The view is fetched again inside the posted code because it can be destroyed before the
        // queued call runs.
        if (view == null) {
            return;
        }
        view.findViewById(R.id.reply_hint_arrow_label).setVisibility(View.VISIBLE);
        view.findViewById(R.id.reply_hint_arrow).setVisibility(View.VISIBLE);
    }

    final FragmentNewTweet fragment;
}
