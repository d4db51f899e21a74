/*
 * Singleton handler for Facebook posts that adds network-specific actions on top of the generic
 * TouitActionHandler: opening the sender's profile, sharing, liking, and deleting after a
 * confirmation dialog. canHandle limits replies to home-feed posts and leaves every other check to
 * the base class.
 */
package com.bridatra.touiteur.touits;

import android.app.Activity;
import android.content.DialogInterface;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.AlertBuilder;
import com.bridatra.touiteur.ProfileFacebook;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.outbox.OutboxDatabase;

public class TouitActionHandlerFacebook extends TouitActionHandler<TouitFacebook, FacebookNetwork> {

    private static final TouitActionHandlerFacebook instance = new TouitActionHandlerFacebook();

    public static TouitActionHandlerFacebook getInstance() {
        return instance;
    }

    @Override
    public void handleTouitAction(TouitAction type, TouiteurActivity activity, TouitFacebook t, boolean usePeer) {
        // The base handler runs first for every action. The switch below then adds Facebook
        // behaviour for four actions, and any other action gets only the base handling.
        super.handleTouitAction(type, activity, t, usePeer);
        switch (type) {
            case SHOW_PROFILE:
                // The profile result comes back to the activity's onActivityResult with request
                // code 2.
                activity.startActivityForResult(ProfileFacebook.getIntentView(activity, t.getSender()), 2);
                break;
            case SHARE:
                AppUtils.shareFacebookPost(activity, t);
                break;
            case FAVORITE:
                FacebookTouitActions.like(t);
                break;
            case DELETE:
                showDeleteConfirmation(activity, t);
                break;
        }
    }

    @Override
    public boolean canHandle(TouitAction action, TimeStampedTouit<FacebookNetwork> t) {
        // A null touit is rejected before its type is read.
        if (t==null)
            return false;
        // Replies are allowed only for TOUIT_FB_HOME posts, and the base class is not consulted
        // for this action.
        if (TouitAction.REPLIES==action)
            return t.getType()==TouitFacebook.TOUIT_FB_HOME;
        return super.canHandle(action, t);
    }

    private static void showDeleteConfirmation(Activity activity, final TouitFacebook touit) {
        // Direct messages (TOUIT_FB_MESSAGE) get the delete_quest and delete_title wording, and
        // all other types get the status wording. The "no" button has a null listener, so it only
        // closes the dialog.
        AlertBuilder.build(activity, false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(touit.getType() == TouitFacebook.TOUIT_FB_MESSAGE ? R.string.delete_quest : R.string.delete_statusquest)
                .setTitle(touit.getType() == TouitFacebook.TOUIT_FB_MESSAGE ? R.string.delete_title : R.string.delete_statustitle)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletion happens only on "yes", and it is routed through OutboxDatabase
                        // rather than done here.
                        OutboxDatabase.instance.deletePost(touit);
                    }
                }).setNegativeButton(R.string.dialog_no, null).show();

    }


}
