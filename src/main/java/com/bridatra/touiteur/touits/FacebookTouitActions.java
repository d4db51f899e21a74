/*
 * Runs the Facebook-specific touit actions on top of the shared ones in TouitActions, through one
 * shared instance. performAction first lets the base class log the action and handle the common
 * cases, then opens the sender's profile, shares the post, toggles a like, or asks before
 * deleting. Likes and deletions are not sent at once but queued as items in OutboxDatabase, tied
 * to a Facebook account looked up in AccountRegistry. isActionAvailable offers replies only on
 * home-feed posts and leaves every other decision to the base class.
 */
package com.bridatra.touiteur.touits;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridatra.ThemedDialogs;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.ProfileFacebook;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.outbox.OutboxDatabase;
import com.bridatra.touiteur.outbox.OutemFacebookDeleteMessage;
import com.bridatra.touiteur.outbox.OutemFacebookDeletePost;
import com.bridatra.touiteur.outbox.OutemFacebookLike;

public final class FacebookTouitActions extends TouitActions<TouitFacebook, FacebookNetwork> {
	private static final FacebookTouitActions INSTANCE = new FacebookTouitActions();
	public static FacebookTouitActions getInstance() {
		return INSTANCE;
	}

    @Override
    public final void performAction(@NonNull TouitAction action, @NonNull final TouiteurActivity activity, @Nullable final TouitFacebook facebook, boolean fromConversation) {
        // The base call logs the action and handles CLIPBOARD, GEOTAG, REPLIES, MUTE, LINKS and
        // REPLY; the switch below adds only the cases the base leaves untouched.
        super.performAction(action, activity, facebook, fromConversation);

        switch (action) {
            case SHOW_PROFILE:
                activity.startActivityForResult(ProfileFacebook.newIntent(activity, facebook.getSender()), 2);
                break;
            case SHARE:
                AppUtils.shareFacebookPost((Activity)activity, facebook);
                break;
            case FAVORITE:
                like(facebook);
                break;
            case DELETE:
                // Nothing is queued until the user confirms, and the title and message wording
                // depend on whether the item is a private message or a post.
                ThemedDialogs.create(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(facebook.getType() == TouitFacebook.TOUIT_FB_MESSAGE ? R.string.delete_quest : R.string.delete_statusquest)
                        .setTitle(facebook.getType() == TouitFacebook.TOUIT_FB_MESSAGE ? R.string.delete_title : R.string.delete_statustitle)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // The deleting account is the sender's own account when the sender
                                // is registered, otherwise the account that received the touit.
                                FacebookAccount account = (FacebookAccount) AccountRegistry.getInstance().getAccountByUser(facebook.getSender());
                                if (account == null) {
                                    account = (FacebookAccount) AccountRegistry.getInstance().getAccountByUser(facebook.getReceiverAccount());
                                }
                                // A private message and a post need different outbox items, chosen
                                // by the same type test that picked the dialog text.
                                OutboxDatabase.instance.add(facebook.getType() == TouitFacebook.TOUIT_FB_MESSAGE
                                        ? new OutemFacebookDeleteMessage(0, account, (FacebookId) facebook.getId())
                                        : new OutemFacebookDeletePost(0, account, (FacebookId) facebook.getId())
                                );
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
                break;
        }
    }

	/**
	 * Queues the like of the post by the account that received it, or its removal when it is liked.
	 */
	static void like(TouitFacebook post) {
		// The last argument is the opposite of the current like state, so a liked post queues an
		// unlike and an unliked post queues a like.
		OutboxDatabase.instance.add(new OutemFacebookLike(0, (FacebookAccount) AccountRegistry.getInstance().getAccountByUser(post.getReceiverAccount()), (FacebookId) post.getId(), !post.isLiked()));
	}

	@Override
	public final boolean isActionAvailable(@NonNull TouitAction action, @Nullable TimeStampedTouit<FacebookNetwork> touit) {
		if (touit == null)
			return false;
		// REPLIES is offered only for TOUIT_FB_HOME posts; every other action, DELETE included,
		// falls through to the base rule.
		if (TouitAction.REPLIES == action) {
			return touit.getType() == TouitFacebook.TOUIT_FB_HOME;
		}
		return super.isActionAvailable(action, touit);
	}
}
