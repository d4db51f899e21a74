/*
 * Focus listener for the new-tweet fragment that pulls focus back to the fragment's content view
 * whenever the watched view loses focus.
 */
package com.bridatra.touiteur;

import android.view.View;

final class ContentFocusKeeper implements View.OnFocusChangeListener {

    ContentFocusKeeper(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    /**
     * When contentView loses focus, it takes focus straight back so it always keeps it.
     */
    @Override
    public final void onFocusChange(View view, boolean flag) {
        if (!flag) {
            fragment.contentView.requestFocus();
        }
    }

    final FragmentNewTweet fragment;
}
