/*
 * Carries out user actions on tweets. A single shared instance receives the action, the activity
 * and the tweet, lets the parent handler run first, then works out which user the action concerns
 * and routes to a profile screen, sharing, direct message, retweet, favorite or conversation view.
 * Delete and mark-spam actions open yes/no dialogs instead. Their positive buttons queue work in
 * the outbox database or hide the tweet locally. canHandle narrows the parent's rules for replies
 * and for deleting private messages.
 */
package com.bridatra.touiteur.touits;

import android.app.Activity;
import android.content.DialogInterface;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.AlertBuilder;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.PlumeColumn;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.TweetUtils;
import com.bridatra.touiteur.outbox.OutboxDatabase;

public class TouitActionHandlerTweet extends TouitActionHandler<TouitTweet, TwitterNetwork> {

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * handler.
     */
    private static final TouitActionHandlerTweet instance = new TouitActionHandlerTweet();

    public static TouitActionHandlerTweet getInstance() {
        return instance;
    }

    private TouitActionHandlerTweet() {
    }

    @Override
    public void handleTouitAction(TouitAction type, TouiteurActivity activity, TouitTweet t, boolean usePeer) {
        super.handleTouitAction(type, activity, t, usePeer);
        User<TwitterNetwork> sender = t.getSender();
        // On a private message we sent ourselves, the sender is our own account. When usePeer is
        // set, the other party (the DM recipient) becomes the target, so the profile and
        // direct-message actions go to the peer.
        if (usePeer && t.isPrivate() && t.isOurOwn()) {
            sender = t.getDMRecipient();
        }
        // Action types not listed here do nothing beyond what the parent handler already did.
        switch (type) {
            case SHOW_PROFILE:
            	// The profile screen's result comes back to the activity under request code 2.
            	activity.startActivityForResult(ProfileTwitter.intentForUser(activity, sender), 2);
                break;
            case SHARE:
                AppUtils.shareTweet(activity, t);
                break;
            case DIRECTMESSAGE:
            	// The message is sent from the registered account that matches the tweet's
            	// receiving user, cast to TwitterAccount.
            	activity.startDirectMessage((TwitterAccount) AccountRegistry.getInstance().getAccountByUser(t.getReceiverAccount()), sender);
                break;
            case DELETE:
                showDeleteDialog(activity, t);
                break;
            case MARK_SPAM:
                showSpamDialog(activity, t);
                break;
            case RETWEET:
                TweetUtils.doRetweet(activity, t);
                break;
            case FAVORITE:
                TweetUtils.doFavorite(activity, t);
                break;
            case CONVERSATION:
                PlumeColumn.showConversation(activity, t);
                break;
        }
    }

    @Override
    public boolean canHandle(TouitAction action, TimeStampedTouit<TwitterNetwork> t) {
        if (t == null)
            return false;

        // Replies are offered only for public tweets, whatever the parent would allow.
        if (TouitAction.REPLIES == action) {
            return !t.isPrivate();
        }
        if (TouitAction.DELETE == action) {
            if (t.isPrivate()) {
                // private messages can always be deleted
                return true;
            }
        }
        // All other cases, including deleting public tweets, follow the parent's rules.
        return super.canHandle(action, t);
    }

    private static void showSpamDialog(Activity activity, final TouitTweet touit) {
        AlertBuilder.build(activity, false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(activity.getString(R.string.spam_statusquest, touit.getSender().getUserName()))
                .setTitle(R.string.spam_statustitle)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int whichButton) {
                        // The report is made from the account that received the tweet and names
                        // the sender by screen name. It is only queued in the outbox, not sent
                        // from this click.
                        TwitterAccount account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount());
                        OutboxDatabase.instance.enqueueMarkSpam(account, touit.getSender().getScreenName());
                    }
                })
                .setNegativeButton(R.string.dialog_no, null).show();
    }

    private static void showDeleteDialog(Activity activity, final TouitTweet touit) {
        // The message picks one of three strings: direct message, retweet (retweeter set), or
        // plain status. The title only tells direct messages apart from everything else.
        AlertBuilder.build(activity, false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(touit.getType() == TouitTweet.TOUIT_DIRECT ? R.string.delete_quest : touit.getRetweeter() != null ? R.string.delete_retweetquest : R.string.delete_statusquest)
                .setTitle(touit.getType() == TouitTweet.TOUIT_DIRECT ? R.string.delete_title : R.string.delete_statustitle)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int whichButton) {
                        // Our own tweets and private messages are removed through the outbox. A
                        // retweet is undone with the retweeter's account and this id; otherwise a
                        // delete is queued. Anyone else's tweet is only marked gone in the local
                        // database.
                        if (touit.isOurOwn() || touit.isPrivate()) {
                            if (touit.getRetweeter() != null) {
                                OutboxDatabase.instance.nativeUnRetweet((TwitterAccount) AccountRegistry.getInstance().getAccountByUser(touit.getRetweeter()), touit.getId());
                            } else {
                                OutboxDatabase.instance.enqueueDeleteTweet(touit);
                            }
                        } else {
                            TouitDatabase.getInstance().markGone(touit.getId());
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_no, null).show();
    }

}
