/*
 * Runnable for the new-tweet fragment that hides the fragment's hint view and later scrolls the
 * content view back to the top.
 */
package com.bridatra.touiteur;

import android.view.View;

final class HintHideScroller implements Runnable {

    HintHideScroller(FragmentNewTweet fragmentNewTweet) {
        fragment = fragmentNewTweet;
    }

    @Override
    public final void run() {
        // hintView is used without a null check, so it must be set whenever this runs.
        if (fragment.hintView.getVisibility() == View.VISIBLE) {
            fragment.hintView.setVisibility(View.GONE);
        }
        if (fragment.contentView != null) {
            // The scroll is posted with a delay so it runs after the visibility change has been
            // laid out.
            fragment.contentView.postDelayed(() -> scrollToTop(), 350);
        }
    }

    private void scrollToTop() {
        // Hides the hint only if it is showing, then scrolls the content back to the top after 350
        // ms.
        if (fragment.contentView != null) {
            // contentView is checked again because it may have been cleared during the 350 ms
            // wait.
            fragment.contentView.scrollTo(0, 0);
        }
    }

    final FragmentNewTweet fragment;
}
