/*
 * Drives the verified and protected badges of an inflated tweet row. The constructor looks up both
 * badge views once, and each bindBadges call shows a badge only when the tweet's sender has that
 * flag. When settings hide avatars, both badges are hidden whatever the tweet.
 */
package com.bridatra.touiteur.touits;

import android.view.View;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.R;

public final class TouitBadgeViews {
    boolean ready=false;

    public TouitBadgeViews(final View baseView, ViewTouitSettings settings) {
        this.view=baseView;
        this.settings=settings;

        verifiedView = baseView.findViewById(R.id.verifieddUser);
        protectedView = baseView.findViewById(R.id.protectedUser);

        ready=true;
    }

    View view;
    public final ViewTouitSettings settings;

    public void bindBadges(final TouitTweet touit) {
        // Hiding avatars wins over the sender flags and applies even when touit is null.
        if (settings.hideAvatars) {
            setVisibilityIfChanged(verifiedView, View.GONE);
            setVisibilityIfChanged(protectedView, View.GONE);
            return;
        }
        // A null touit leaves the badges as the previous bind left them, which a reused row keeps
        // showing.
        if (touit !=null && ready) {
            User<TwitterNetwork> sender = touit.getSender();
            setVisibilityIfChanged(verifiedView, sender.isVerified() ? View.VISIBLE : View.GONE);
            setVisibilityIfChanged(protectedView, sender.isProtected() ? View.VISIBLE : View.GONE);
        }
    }

    public View verifiedView;
    public View protectedView;

    /**
     * The visibility is only written when it differs, so rebinding a row in the same state makes
     * no call; the view must not be null.
     */
    public static void setVisibilityIfChanged(View view1, int newVisibility) {
        if (view1.getVisibility() != newVisibility) view1.setVisibility(newVisibility);
    }

}
