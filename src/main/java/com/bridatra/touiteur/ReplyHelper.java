package com.bridatra.touiteur;

import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.User;

/**
 * Opens the composer answering a touit, from the account that received it.
 */
public final class ReplyHelper {

	private ReplyHelper() {
	}

	/**
	 * @param replyAll also address the users mentioned in the touit, except the answering account
	 */
	public static void replyTo(TouiteurActivity activity, TimeStampedTouit<?> touit, boolean replyAll) {
		final Account<?> account = AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount());
		// Prefixed with "@" so it compares with the names in the mentions; null when the receiver
		// account is unknown, and then no one is left out.
		final String ownName = account == null || account.getUser() == null ? null : "@" + account.getUser().getScreenName();
		final StringBuilder text = new StringBuilder();
		final User<?> sender = touit.getSender();
		if (sender != null && !("@" + sender.getScreenName()).equalsIgnoreCase(ownName))
			text.append('@').append(sender.getScreenName()).append(' ');
		if (replyAll && !TextUtils.isEmpty(touit.getMentions())) {
			// mentions are stored as "@name;id" joined by "&&&"
			for (String mention : touit.getMentions().split("&&&")) {
				final int idSep = mention.indexOf(';');
				final String name = idSep < 0 ? mention : mention.substring(0, idSep);
				// Skips a bare "@", the answering account and names already in the text. Example:
				// mentions "@ann;12&&&@bob;34" on a touit from ann, answered by bob, give "@ann ".
				if (name.length() > 1 && !name.equalsIgnoreCase(ownName) && text.indexOf(name + ' ') < 0)
					text.append(name).append(' ');
			}
		}
		// An empty text is passed to the composer as null.
		activity.startTouit(account, text.length() == 0 ? null : text.toString(), touit.getId(), null);
	}
}
