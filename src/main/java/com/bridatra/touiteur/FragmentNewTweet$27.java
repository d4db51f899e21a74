package com.bridatra.touiteur;

import android.view.View;

import java.util.TimerTask;

final class FragmentNewTweet$27 extends TimerTask {

    FragmentNewTweet$27(FragmentNewTweet fragmentNewTweet) {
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
            view.post(new FragmentNewTweet$27$1(this));
        }
    }

    final FragmentNewTweet fragment;
}
