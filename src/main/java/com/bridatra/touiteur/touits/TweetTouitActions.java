/*
 * Runs the Twitter-specific touit actions on top of the shared ones in TouitActions, through one
 * shared instance with a private constructor. performAction first lets the base class log and
 * handle the common cases, then picks the user to show or message and handles profiles, sharing,
 * direct messages, deletion, spam reports, retweets, favorites and conversations. Deletions,
 * unretweets and spam reports happen only after a confirmation dialog and are queued in
 * OutboxDatabase, except that someone else's public tweet is only marked gone locally.
 * isActionAvailable offers replies only on public tweets and always allows deleting private ones.
 */
package com.bridatra.touiteur.touits;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridatra.ThemedDialogs;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.PlumeColumn;
import com.bridatra.touiteur.ProfileTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.TweetActions;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.outbox.OutboxDatabase;
import com.bridatra.touiteur.outbox.OutemTwitterUnRetweet;

public final class TweetTouitActions extends TouitActions<TouitTweet, TwitterNetwork> {
	private static final TweetTouitActions INSTANCE = new TweetTouitActions();
	public static TweetTouitActions getInstance() {
		return INSTANCE;
	}

	private TweetTouitActions() {
	}

	@Override
	public final void performAction(@NonNull final TouitAction action, @NonNull final TouiteurActivity activity, @Nullable final TouitTweet tweet, boolean fromConversation) {
        super.performAction(action, activity, tweet, fromConversation);

        User<TwitterNetwork> touitDisplayUser = tweet.getSender();
        // our own direct message seen from a conversation: use its recipient
        boolean recipientDeleteDM = fromConversation && tweet.isPrivate() && tweet.isOurOwn();
        // Without this swap, SHOW_PROFILE and DIRECTMESSAGE on our own message would target our
        // own account instead of the other party.
        if(recipientDeleteDM) {
            touitDisplayUser = tweet.getDMRecipient();
        }

        switch (action) {
            case SHOW_PROFILE:
                activity.startActivityForResult(ProfileTwitter.intentForUser(activity, touitDisplayUser), 2);
                break;
            case SHARE:
                AppUtils.shareTweet((Activity)activity, tweet);
                break;
            case DIRECTMESSAGE:
                // The message is started from the account that received the tweet.
                activity.startDirectMessage((TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount()), touitDisplayUser);
                break;
            case DELETE:
                // The message text covers three cases, a direct message, a tweet with a retweeter,
                // and a plain status, while the title only tells direct messages from the rest.
                ThemedDialogs.create(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(tweet.getType() == TouitTweet.TOUIT_DIRECT
                                ? R.string.delete_quest
                                : tweet.getRetweeter() != null ? R.string.delete_retweetquest : R.string.delete_statusquest)
                        .setTitle(tweet.getType() == TouitTweet.TOUIT_DIRECT ? R.string.delete_title : R.string.delete_statustitle)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // A public tweet that is not ours is only marked gone in the local
                                // TouitDatabase; our own tweets and private ones go to the outbox.
                                if (!tweet.isOurOwn() && !tweet.isPrivate())
                                    TouitDatabase.getInstance().markGone(tweet.getId());
                                else {
                                    // With a retweeter set, deletion means undoing the retweet
                                    // from the retweeter's account rather than deleting the tweet.
                                    if (tweet.getRetweeter() != null) {
                                        OutboxDatabase outbox = OutboxDatabase.instance;
                                        TwitterAccount account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getRetweeter());
                                        TouitId id = tweet.getId();
                                        // An invalid id or an unknown retweeter account is logged
                                        // and nothing is queued.
                                        if (id.isInvalid()) {
                                            PlumeLog.logWtf(OutboxDatabase.class, "cannot unretweet an invalid Id:" + id, new IllegalStateException());
                                            return;
                                        }
                                        if (account == null) {
                                            PlumeLog.logWtf(OutboxDatabase.class, "cannot unretweet without an account", new IllegalStateException());
                                            return;
                                        }
                                        outbox.add(new OutemTwitterUnRetweet(0, account, (TweetId) id));
                                    } else
                                        OutboxDatabase.instance.enqueueDeleteTweet(tweet);
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
                break;
            case MARK_SPAM:
                ThemedDialogs.create(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(activity.getString(R.string.spam_statusquest, tweet.getSender().getUserName()))
                        .setTitle(R.string.spam_statustitle)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The report is made by the receiving account against the sender's
                                // screen name.
                                TwitterAccount twitterAccount = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount());
                                OutboxDatabase.instance.enqueueMarkSpam(twitterAccount, tweet.getSender().getScreenName());
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .createDialog()
                        .show();
                break;
            case RETWEET:
                // Retweet and favorite are delegated to TweetActions, which receives the activity
                // as well as the tweet.
                TweetActions.retweetTweet(activity, tweet);
                break;
            case FAVORITE:
                TweetActions.favoriteTweet(activity, tweet);
                break;
            case CONVERSATION:
                PlumeColumn.showConversation((Activity) activity, tweet);
                break;
        }
	}

	@Override
	public final boolean isActionAvailable(@NonNull TouitAction action, @Nullable TimeStampedTouit<TwitterNetwork> touit) {
		if (touit == null)
			return false;
        if (TouitAction.REPLIES == action) {
            // REPLIES only for public tweets; DELETE is always offered on private ones whatever
            // canDelete says, and every other action uses the base rule.
            return !touit.isPrivate();
        }
        if (TouitAction.DELETE == action && touit.isPrivate()) {
            return true;
        }
        return super.isActionAvailable(action, touit);
    }
}
