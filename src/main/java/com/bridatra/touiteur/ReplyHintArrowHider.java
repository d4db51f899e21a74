/*
 * Runnable posted by ReplyHintArrowHideTask that makes the reply hint arrow and its label
 * invisible on the UI thread.
 */
package com.bridatra.touiteur;

import android.view.View;

final class ReplyHintArrowHider implements Runnable {

    ReplyHintArrowHider(ReplyHintArrowHideTask timerTask) {
        outer = timerTask;
    }

    /**
     * Hides the reply hint arrow and its label but keeps their space in the layout, unlike GONE.
     */
    @Override
    public final void run() {
        View view = outer.fragment.getView();
        // Checked again because the view can be destroyed between the timer posting this and the
        // UI thread running it.
        if (view == null) {
            return;
        }
        view.findViewById(R.id.reply_hint_arrow_label)
                .setVisibility(View.INVISIBLE);
        view.findViewById(R.id.reply_hint_arrow)
                .setVisibility(View.INVISIBLE);
    }

    final ReplyHintArrowHideTask outer;
}
