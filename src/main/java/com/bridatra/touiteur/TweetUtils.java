/*
 * Runs tweet actions chosen from the UI: quoting, retweeting, unretweeting and favoriting. Each
 * action takes a TwitterUrlLauncher for its activity. It calls launchDone once the action is
 * handed off, picked in a dialog or the dialog is cancelled. A null tweet is only logged, and
 * launchDone is not called. Compose actions open the in-app composer when the activity is a
 * TouiteurActivity and otherwise start a send intent in a new task. Network actions are queued in
 * OutboxDatabase rather than sent here, and the retweet dialogs route their quote and reply rows
 * back to doNativeQuote and doQuote.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.bridatra.AlertBuilder;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.appwidgets.TouiteurWidgetNewTweet;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.outbox.OutboxDatabase;

import java.util.ArrayList;

public class TweetUtils {

    public static void doNativeQuote(final TwitterUrlLauncher launcher, final TouitTweet tweet) {
        if (tweet==null) {
            TouiteurLog.i(TweetUtils.class, "Trying to quote an empty tweet");
        } else {
            final String quoteUrl = "https://twitter.com/" + tweet.getSender().getScreenName() + "/statuses/" + tweet.getLongId();
            TwitterAccount quotingAccount = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount());
            if (launcher.getActivity() instanceof TouiteurActivity) {
                ((TouiteurActivity) launcher.getActivity()).startTouit(quotingAccount, null, null, quoteUrl);
            } else {
                Intent sendIntent = TouiteurWidgetNewTweet.getQuoteIntent(quotingAccount, quoteUrl);
                // Adds FLAG_ACTIVITY_NEW_TASK while keeping the flags the intent already has.
                sendIntent.setFlags(sendIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                launcher.startActivity(sendIntent);
            }
            launcher.launchDone();
        }
    }

    /**
     * Quotes as text in the old retweet style. When the activity is a TouiteurActivity, replyOn
     * makes the composer reply to the quoted tweet.
     */
    public static void doQuote(final TwitterUrlLauncher launcher, final TouitTweet tweet, boolean replyOn) {
        if (tweet==null) {
            TouiteurLog.i(TweetUtils.class, "Trying to quote an empty tweet");
        } else {
            String toQuote;
            // RTMode "default" quotes the status URL, and any other mode quotes the tweet's link
            // text.
            if (UserPreferences.getInstance().getString(UserPreferences.RTMode).equals("default"))
                toQuote="https://twitter.com/" + tweet.getSender().getScreenName() + "/statuses/" + tweet.getLongId();
            else
                toQuote=tweet.getLinkText();

            if (tweet.getSender()!=null)
                toQuote = formatRetweetText(tweet.getSender().getScreenName(), toQuote, launcher.getActivity());

            // A retweet is wrapped a second time, with the retweeter outermost. For example, mode
            // via, sender alice, retweeter bob and link text hi give "hi (via @alice) (via @bob)".
            if (tweet.getRetweeter()!=null)
                toQuote = formatRetweetText(tweet.getRetweeter().getScreenName(), toQuote, launcher.getActivity());

            TwitterAccount quotingAccount = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount());
            if (launcher.getActivity() instanceof TouiteurActivity) {
                ((TouiteurActivity) launcher.getActivity()).startTouit(quotingAccount, toQuote,
                        replyOn ? tweet.getId() : null, null);
            } else {
                Intent sendIntent = TouiteurWidgetNewTweet.getSendIntent(launcher.getActivity(), quotingAccount, toQuote, tweet, false);
                sendIntent.setFlags(sendIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                launcher.startActivity(sendIntent);
            }
            launcher.launchDone();
        }
    }

    static private String formatRetweetText(String screenName, String retweetMessage, Context context) {
        String rtPreference = UserPreferences.getInstance().getString(UserPreferences.RTMode);

        if ("guillemet".equals(rtPreference))
            return "\u00ab@" + screenName + ": " + retweetMessage + "\u00bb";
        else if ("quote".equals(rtPreference))
            return "\u201c@" + screenName + ": " + retweetMessage + "\u201d";
        else if ("via".equals(rtPreference))
            return retweetMessage + " (via @" + screenName + ")";
        else
            return "RT @" + screenName + ": " + retweetMessage;
    }
    
    /**
     * With a single authorized Twitter account, the favorite toggle is queued at once for the
     * default account. With several, a dialog picks the account.
     */
    public static void doFavorite(final TwitterUrlLauncher launcher, final TouitTweet tweet) {
        if (tweet==null) {
            TouiteurLog.i(TweetUtils.class, "Trying to favorite an empty tweet");
        } else {
            final AccountRegistry db = AccountRegistry.getInstance();
            if (!AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(TwitterNetwork.class)) {
                // The queued value is the inverse of the current favorite state, so the same call
                // either favorites or unfavorites.
                OutboxDatabase.instance.enqueueFavorite(db.getDefaultAccountForType(TwitterAccount.class), tweet.getId(), !tweet.isFavorite(), tweet.getId());
                if (tweet.getRetweeter()!=null) {
                    // Only when the tweet has a retweeter is the local is_favorite flag flipped
                    // right away.
                    tweet.is_favorite = !tweet.is_favorite;
                }
                launcher.launchDone();
            } else {
                AlertBuilder.AlertBuild alert = AlertBuilder.build(launcher.getActivity(), false);
                alert.setTitle(R.string.exp_fav);

                final AccountAdapter<TwitterNetwork> adapter = new AccountAdapter<TwitterNetwork>(launcher.getActivity(), TwitterNetwork.class, false);
                alert.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // whichButton is the adapter position, and the adapter maps it to the
                        // chosen account.
                        OutboxDatabase.instance.enqueueFavorite((TwitterAccount) adapter.getItem(whichButton), tweet.getId(), !tweet.isFavorite(), tweet.getId());
                        launcher.launchDone();
                    }
                });
                // Cancelling also calls launchDone, so the launcher is released on both click and
                // cancel.
                alert.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        launcher.launchDone();
                    }
                });
            }
        }
    }

    /**
     * Shows the retweet options dialog, telling the adapter whether the tweet has text. Choosing
     * an account row queues an unretweet for that account.
     */
    public static void doUnRetweet(final TwitterUrlLauncher launcher, final TouitTweet tweet) {
        if (tweet==null) {
            TouiteurLog.i(TweetUtils.class, "Trying to unretweet an empty tweet");
        } else {
            final ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);

            AlertBuilder.AlertBuild builder = AlertBuilder.build(launcher.getActivity(), false);
            builder.setTitle(R.string.send_retweettitle);

            final RetweetOptionsAdapter adapter;
            adapter = new RetweetOptionsAdapter(launcher.getActivity(), !TextUtils.isEmpty(tweet.getText()));

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // doNativeQuote and doQuote call launchDone themselves, so returning here
                    // avoids a second call.
                    if (adapter.isQuoteRow(whichButton)) {
                        doNativeQuote(launcher, tweet);
                        return;
                    } else if (adapter.isReplyRow(whichButton)) {
                        doQuote(launcher, tweet, true);
                        return;
                    }
                    // For account rows, whichButton indexes the account list directly, so the
                    // adapter rows must match the accounts' order.
                    OutboxDatabase.instance.nativeUnRetweet(accounts.get(whichButton), tweet.getId());
                    launcher.launchDone();
                }
            });
            builder.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    launcher.launchDone();
                }
            });
        }
    }

    /**
     * Shows the same options dialog as doUnRetweet, but an account row queues a native retweet
     * instead.
     */
    public static void doRetweet(final TwitterUrlLauncher launcher, final TouitTweet tweet) {
        if (tweet==null) {
            TouiteurLog.i(TweetUtils.class, "Trying to retweet an empty tweet");
        } else {
            final ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);

            AlertBuilder.AlertBuild builder = AlertBuilder.build(launcher.getActivity(), false);
            builder.setTitle(R.string.send_retweettitle);
            
            final RetweetOptionsAdapter adapter;
            adapter = new RetweetOptionsAdapter(launcher.getActivity(), !TextUtils.isEmpty(tweet.getText()));

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (adapter.isQuoteRow(whichButton)) {
                        doNativeQuote(launcher, tweet);
                    } else if (adapter.isReplyRow(whichButton)) {
                        doQuote(launcher, tweet, true);
                    } else {
                        // Without a connection the user is told the retweet will happen later. It
                        // is queued in the outbox either way.
                        if (!AppUtils.hasNetworkConnection()) {
                            PlumeToaster.showShortToast(launcher.getActivity(), R.string.toast_outem_will_retweet_later);
                        }
                        OutboxDatabase.instance.nativeRetweet(accounts.get(whichButton), tweet.getId());
                        launcher.launchDone();
                    }
                }
            });
            builder.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    launcher.launchDone();
                }
            });
        }
    }
    
}
