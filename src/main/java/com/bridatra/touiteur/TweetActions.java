/*
 * Static helpers that carry out tweet actions for a TweetActionHost: quoting, quoting with a
 * retweet-style prefix, favoriting and retweeting. Favorites and retweets are queued in
 * OutboxDatabase rather than sent here; favoriting asks for an account only when several are
 * authorized, while retweeting always shows an options dialog. Quotes open the composer in place
 * when the host's activity is a TouiteurActivity, and otherwise through a new-task intent. Once
 * the action is taken or its dialog cancelled, host.finishAction() is called; a null tweet returns
 * early without it.
 */
package com.bridatra.touiteur;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bridatra.ThemedDialogs;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.appwidgets.TouiteurWidgetNewTweet;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.outbox.OutboxDatabase;
import com.bridatra.touiteur.outbox.OutemTwitterRetweet;

import java.util.ArrayList;

public class TweetActions {

    public static void quoteTweet(TweetActionHost host, TouitTweet msg) {

        if(msg == null)
        {
            PlumeLog.logInfo(TweetActions.class, "Trying to quote an empty tweet");
            return;
        }
        final String shortText = "https://twitter.com/" + msg.getSender().getScreenName() + "/statuses/" + msg.getLongId();
        final TwitterAccount forAccount = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(msg.getReceiverAccount());
        // Inside a TouiteurActivity the URL goes to startTouit as its last argument; any other
        // host starts the quote intent in a new task.
        if(host.getActivity2() instanceof TouiteurActivity) {
            final TouiteurActivity touiteurActivity = (TouiteurActivity) host.getActivity2();
            touiteurActivity.startTouit(forAccount, null, null, shortText);

        }else{
            Intent intent = TouiteurWidgetNewTweet.createQuoteIntent(forAccount, shortText);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            host.startActivity(intent);
        }
        host.finishAction();
    }

    public static void quoteTweetWithMode(TweetActionHost host, TouitTweet msg, boolean replyAll) {
        if(msg == null)
        {
            PlumeLog.logInfo(TweetActions.class, "Trying to quote an empty tweet");
            return;
        }
        final String shortText;
        // Only RTMode "default" quotes by status URL; any other mode uses the tweet's link text.
        if (UserPreferences.getInstance().getValue(UserPreferences.RTMode).equals("default"))
            shortText = "https://twitter.com/" + msg.getSender().getScreenName() + "/statuses/" + msg.getLongId();
        else
            shortText = msg.getLinkText();
        String status = shortText;
        // The retweeter's wrapping is applied last and so is outermost: in "via" mode with sender
        // a and retweeter b, text L becomes "L (via @a) (via @b)".
        if(msg.getSender()!=null)
            status = formatRetweet(msg.getSender().getScreenName(), status);
        if (msg.getRetweeter() != null)
            status = formatRetweet(msg.getRetweeter().getScreenName(), status);

        final TwitterAccount forAccount = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(msg.getReceiverAccount());
        if(host.getActivity2() instanceof TouiteurActivity) {
            final TouiteurActivity touiteurActivity = (TouiteurActivity) host.getActivity2();
            // replyAll passes the tweet id as the reply target; otherwise none is given.
            touiteurActivity.startTouit(forAccount, status, replyAll ? msg.getId() : null, null);

        }else{
            android.content.Intent sendIntent = TouiteurWidgetNewTweet.createIntent(host.getActivity2(), forAccount, status, msg, false);
            // A data URI made from the elapsed-realtime clock keeps Intent.filterEquals from
            // matching two such intents.
            sendIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
            // The composer starts in a fresh task, left out of history and recents.
            sendIntent.setFlags(sendIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            host.startActivity(sendIntent);
        }
        host.finishAction();
    }

    public static void favoriteTweet(TweetActionHost host, final TouitTweet tweet) {
        if(tweet == null)
        {
            PlumeLog.logInfo(TweetActions.class, "Trying to favorite an empty tweet");
            return;
        }

        final AccountRegistry accountRegistry = AccountRegistry.getInstance();
        // With at most one authorized account the default account is used without asking.
        if (!accountRegistry.hasMultipleAuthorizedAccounts(TwitterNetwork.class)) {
            // Queues the opposite of the current favorite state, so the same call favorites or
            // unfavorites.
            OutboxDatabase.INSTANCE.enqueueFavorite(accountRegistry.getDefaultAccountForType(TwitterAccount.class),
                    tweet.getId(),
                    !tweet.isFavorite(),
                    tweet.getId());
            host.finishAction();
        } else {

            final ThemedDialogs.ThemedDialogBuilder fbuilder = ThemedDialogs.create(host.getActivity2());
            fbuilder.setTitle(R.string.exp_fav);

            final AccountAdapter<TwitterNetwork> ladapter = new AccountAdapter<TwitterNetwork>(host.getActivity2(), TwitterNetwork.class, false);
            fbuilder.setAdapter(ladapter, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int position) {
                    final TwitterAccount account = (TwitterAccount) ladapter.getItem(position);
                    OutboxDatabase.INSTANCE.enqueueFavorite(account,
                            tweet.getId(),
                            !tweet.isFavorite(),
                            tweet.getId());
                    host.finishAction();
                }
            });
            // The cancel listener makes backing out end the action too, matching the click path.
            fbuilder.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    host.finishAction();
                }
            });
        }
    }

    public static void retweetTweet(TweetActionHost host, final TouitTweet tweet) {
        showRetweetDialog(host, tweet, null);
    }

    public static void showRetweetDialog(TweetActionHost host, final TouitTweet tweet, final Integer notificationId) {
        if(tweet == null)
        {
            PlumeLog.logInfo(TweetActions.class, "Trying to retweet an empty tweet");
            return;
        }
        // The account branch of the click handler uses the clicked position directly as an index
        // into this list.
        final ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);

        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(host.getActivity2());
        builder.setTitle(R.string.send_retweettitle);

		// The second argument is true only when the tweet has non-empty text.
		final RetweetOptionsAdapter adapter = new RetweetOptionsAdapter(host.getActivity2(),!TextUtils.isEmpty(tweet.getText()));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int position) {
                boolean showToast = false;

                // A null or -1 id means there is no notification to cancel.
                if(notificationId != null && notificationId != -1) {
                    NotificationHelper.cancelNotification(notificationId);
                }
                if (adapter.isQuoteRow(position)) {
                    quoteTweet( host, tweet);

                } else if (adapter.isReplyRow(position)) {
                   quoteTweetWithMode(host, tweet, true);

                }else {
                    // Offline, the retweet is still queued and a toast says it will be sent later.
                    if (!AppUtils.hasNetworkConnection()) {
                        showToast = true;
                    }
                    final OutboxDatabase outbox = OutboxDatabase.INSTANCE;
                    final TwitterAccount account = accounts.get(position);
                    final TouitId tweetId = tweet.getId();
                    // An invalid id or a missing account is logged and nothing is queued, but the
                    // action still finishes.
                    if (tweetId.isInvalid()) {
                        PlumeLog.logWtf(OutboxDatabase.class, "cannot retweet an invalid Id:" + tweetId, new IllegalStateException());
                    } else if (account == null) {
                        PlumeLog.logWtf(OutboxDatabase.class, "cannot retweet without an account", new IllegalStateException());
                    } else {
                        final OutemTwitterRetweet newItem = new OutemTwitterRetweet(0, account, (TweetId) tweetId);
						outbox.add(newItem);
                    }
                    if (showToast) {
                        ToastUtils.showShortToast(host.getActivity2(), R.string.toast_outem_will_retweet_later);
                    }
                    host.finishAction();
                }
            }
        });
        builder.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                    host.finishAction();
            }
        });
    }
    private static String formatRetweet(String msg, String status) {

        String rtMode = UserPreferences.getInstance().getValue(UserPreferences.RTMode);

        if ("guillemet".equals(rtMode))
            return "\u00ab@" + msg + ": " + status + "\u00bb";
        if ("quote".equals(rtMode))
            return "\u201c@" + msg + ": " + status + "\u201d";
        if ("via".equals(rtMode))
            return status + " (via @" + msg + ")";
        return "RT @" + msg + ": " + status;
    }
}
