package com.bridatra.touiteur;

import android.view.View;

final class FragmentNewTweet$31 implements Runnable {

    FragmentNewTweet$31(FragmentNewTweet fragmentNewTweet) {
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
