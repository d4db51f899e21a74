/*
 * Runnable that makes the new-tweet fragment's hint view visible again, the counterpart of the
 * GONE state that HintHideScroller sets.
 */
package com.bridatra.touiteur;

import android.view.View;

final class HintShowRunnable implements Runnable {

    HintShowRunnable(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    /**
     * Shows the hint only when it is GONE, so an INVISIBLE hint stays hidden.
     */
    @Override
    public final void run() {
        if (fragment.hintView.getVisibility() == View.GONE) {
            fragment.hintView.setVisibility(View.VISIBLE);
        }
    }

    final FragmentNewTweet fragment;
}
