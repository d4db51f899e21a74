/*
 * Builds the starting text and target of a reply to a touit, then hands them to a caller-supplied
 * TouitReplyChoice, which sends the reply. showReplySender finds the account that received the
 * touit. For a private touit it picks the direct-message recipient. For a public Twitter touit
 * with the replyAll preference on, it collects names and hashtags from the text. When more than
 * one such item is found, it opens a multi-choice dialog whose OK button calls sendReply later,
 * and it returns false. Otherwise it calls sendReply at once and returns true.
 */
package com.bridatra.touiteur;

import com.bridatra.AlertBuilder;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.util.ArrayList;
import java.util.TreeSet;

public class TouitReplyHandler {

	public static interface TouitReplyChoice {
		public Context getReplyContext();

		public void sendReply(Account account, String commentText, TouitId inReplyTo, User privateRecipient);
	}

	public static boolean showReplySender(final TouitReplyChoice handler, final TimeStampedTouit touit) {
		if (touit == null)
			throw new NullPointerException("We can only reply to a touit"); //$NON-NLS-1$

		final Account account = AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount());

		String replyString = touit.getSender().getUserName();
		User dmRecipient = null;
		if (touit.isPrivate()) {
			// A private touit sent by our own account is answered to its recipient, which requires
			// the touit to be a TouitTweet; any other type throws ClassCastException here.
			if (account.getUser().equals(touit.getSender())) {
				// this is something we sent, we need to reply to the recipient
				dmRecipient = ((TouitTweet) touit).getDMRecipient();
			} else {
				// this is something received
				dmRecipient = touit.getSender();
			}
		} else if ( UserPreferences.getInstance().getBoolean(UserPreferences.replyAll)
				&& account instanceof TwitterAccount ) {
			StringBuilder builder = new StringBuilder(64);
			// The sender's name is left out when the touit came from the receiving user itself, so
			// the reply does not address ourselves.
			if (!touit.getReceiverAccount().equals(touit.getSender())) {
				builder.append(touit.getSender().getUserName()).append(' ');
			}
			builder.append(touit.getDisplayText());
			if (touit instanceof TouitTweet && ((TouitTweet)touit).getRetweeter() != null) {
				builder.append(' ').append(((TouitTweet)touit).getRetweeter().getUserName());
			}
			TreeSet<String> hashtags = new TreeSet <String>(); 
			// FilterTweeter fills the hashtags set and returns the reply string, given the
			// collected text and the receiving account's screen name.
			replyString = FilterTweeter.getTweeters(hashtags, builder.toString(), touit.getReceiverAccount().getScreenName());
			ArrayList<String> tags=FilterHashtag.getHashTags(builder.toString()); 
			int size=hashtags.size()+tags.size(); 
			// The dialog opens only for two or more items in total, e.g. one entry in the set plus
			// one tag gives 2; a single item skips the dialog.
			if (size > 1) {
				TwitterAccount twitterAccount = (TwitterAccount) account; 
				showReplyChoiceDialog(handler, twitterAccount, replyString, hashtags, tags, touit.getId(), null); 
				return false;
			}
			// Without a dialog the reply falls back to the sender's name, unless the touit is our
			// own and FilterTweeter returned a non-empty string.
			if (!touit.getReceiverAccount().equals(touit.getSender()) || TextUtils.isEmpty(replyString))
				replyString = touit.getSender().getUserName();
		}

		// A trailing space follows the name so typing continues after it; Facebook accounts, type
		// 3 touits and empty strings start with no text.
		if (!(account instanceof FacebookAccount)
				&& touit.getType() != 3
				&& !TextUtils.isEmpty(replyString))
			replyString = replyString+" "; //$NON-NLS-1$
		else
			replyString = ""; //$NON-NLS-1$

		handler.sendReply(account, replyString, touit.getId(), dmRecipient);
		return true;
	}

	private static void showReplyChoiceDialog(final TouitReplyChoice handler, final TwitterAccount account, final String senderToHighlight, TreeSet<String> hashtags, ArrayList<String> atList, final TouitId touitId, final User privateRecipient) {
		// The author is prepended unconditionally on OK, so it is removed here to keep it from
		// being listed and added twice.
		if (senderToHighlight!=null) // do not allow multiple selection of author
			hashtags.remove(senderToHighlight);
		// items and selected are parallel arrays, with the set's entries first and then atList in
		// its own order.
		String[] items = new String[hashtags.size()+atList.size()];
		final boolean[] selected = new boolean[hashtags.size()+atList.size()];
		final boolean preSelect = UserPreferences.getInstance().getBoolean(UserPreferences.replyAll);
		int count = 0;
		for (String addend : hashtags) {
			items[count]=addend;
			selected[count] = preSelect;
			count++;
		}
		for (String addend : atList) {
			items[count]=addend;
			selected[count] = preSelect;
			count++;
		}
		final String[] finalItems = items;
		AlertBuilder.build(handler.getReplyContext(), false)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.reply_add_title)
		.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialogInterface, int item, boolean state) {
				// The listener mutates the shared selected array, which the OK handler reads
				// later.
				selected[item] = state;
			}
		})
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StringBuilder addend = new StringBuilder();
				// E.g. author "bob" with only item "x" checked yields "bob x ", each part followed
				// by a space.
				if (!TextUtils.isEmpty(senderToHighlight)) {
					addend.append(senderToHighlight).append(' ');
				}
				for (int i=0; i < finalItems.length; i++) {
					if (selected[i]) {
						addend.append(finalItems[i]);
						addend.append(' ');
					}
				}

				handler.sendReply(account, addend.toString(), touitId, privateRecipient);
			}
		})
		.show();
	}

}
