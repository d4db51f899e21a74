/*
 * Shows or hides the verified and protected badges of a touit's sender inside a RemoteViews
 * layout. Each badge is made VISIBLE or GONE from the sender's matching flag, and a null touit
 * leaves both badges as they were.
 */
package com.bridatra.touiteur.touits;

import android.view.View;
import android.widget.RemoteViews;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.R;

public final class RemoteViewBadges {
    RemoteViews remoteViews;

    private boolean ready=false;

    public RemoteViewBadges(final RemoteViews remoteViews) {
        this.remoteViews = remoteViews;

        verifiedViewId = R.id.verifieddUser;
        protectedViewId = R.id.protectedUser;

        ready=true;
    }

    public final void bindBadges(final TimeStampedTouit touit) {
        if (touit !=null && ready) {
            // The sender is used without a null check, so every touit passed here must have one.
            User sender = touit.getSender();
            setBadgeVisibility(verifiedViewId, sender.isVerified() ? View.VISIBLE : View.GONE);
            setBadgeVisibility(protectedViewId, sender.isProtected() ? View.VISIBLE : View.GONE);
        }
    }

    private int verifiedViewId;
    private void setBadgeVisibility(int viewId, int visibility) {
        // RemoteViews only records this change; it takes effect when the RemoteViews are applied
        // to real views.
        remoteViews.setViewVisibility(viewId, visibility);
    }
    private int protectedViewId;
}
