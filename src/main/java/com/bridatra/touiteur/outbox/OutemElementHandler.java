/*
 * Turns an OutboxV2 row back into the matching Outem, reversing OutboxDatabase.buildValues. The
 * account key is resolved first, then the reply id is parsed as a Twitter or Facebook id according
 * to the account type. A non-empty RECIPIENT selects spam, favorite/like or direct message;
 * otherwise the TEXT marker selects retweet, unretweet or delete, and any other text becomes a
 * Twitter status. Rows that cannot be rebuilt throw InvalidDbEntry wrapping a Bogus entry that
 * carries the row id, and rows are selected by ID_OUTEM alone.
 */
package com.bridatra.touiteur.outbox;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.log.PlumeLog;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.DatabaseElementHandler;

final class OutemElementHandler implements DatabaseElementHandler {

	@Override
	public Object cursorToItem(Cursor c) throws InvalidDbEntry {
		final int outemId = c.getInt(c.getColumnIndex(OutboxDatabase.OUTBOX_OUTEMID));
		String accountKey = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_ACCOUNT));
		Account<?> account = AccountRegistry.getInstance().getAccountByKey(accountKey);
		// An unknown account key makes the row unusable; the wrapped entry lets the caller delete
		// it by id.
		if (account == null) {
            PlumeLog.logError(OutboxDatabase.class, "Impossible to delete bogus outbox item "+outemId+" for account "+accountKey);
			throw new InvalidDbEntry(new BogusAccountEntry(this, outemId));
		}
		String recipient = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_RECIPIENT));
		Long recipientId = c.getLong(c.getColumnIndex(OutboxDatabase.OUTBOX_RECIPIENTID));
		String service = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_SERVICE));
		final String text = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_TEXT));
		final String replyToStr = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_REPLYTO));
		String ignoreReply = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_IGNORE_REPLY_TO));
        String ignoreReplyIds = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_IGNORE_REPLY_TO_IDS));
		TweetId replyToId = null;
		FacebookId replyToFId = null;
		if (account instanceof TwitterAccount) {
			// For Twitter accounts REPLYTO must be a decimal number, since Long.parseLong throws
			// otherwise; an empty value gives TweetId.INVALID_VALUE.
			replyToId = !TextUtils.isEmpty(replyToStr) ? TweetId.fromId(Long.parseLong(replyToStr)) : TweetId.INVALID_VALUE;
		} else {
			replyToFId = !TextUtils.isEmpty(replyToStr)
                    ? FacebookId.fromString(replyToStr, 0L)
                    : FacebookId.INVALID_VALUE;
		}
		Uri[] pixs = OutboxDatabase.NO_URIS;
		String pixPath = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_PIX));
		if (!TextUtils.isEmpty(pixPath)) {
			// Limit 0 drops trailing empty strings, so "a\nb\n" yields two URIs.
			String[] p = pixPath.split("\\n", 0);
			pixs = new Uri[p.length];
			for (int i=0; i < p.length; i++) {
				pixs[i] = Uri.parse(p[i]);
			}
		}
		String[] uploadedPics = OutboxDatabase.NO_STRINGS;
		String uploadedPathPath = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_UPLOADED_MEDIA_URLS));
		if (!TextUtils.isEmpty(uploadedPathPath)) {
			String[] p = uploadedPathPath.split("\\n", 0);
			uploadedPics = new String[p.length];
			System.arraycopy(p, 0, uploadedPics, 0, p.length);
		}
		long mediaUploaded = c.getLong(c.getColumnIndex(OutboxDatabase.OUTBOX_MEDIA_UPLOADED_AT));
		String attachment = c.getString(c.getColumnIndex(OutboxDatabase.OUTBOX_SUFFIX_URL));
		
		final Outem<?> outem;
		// Favorites, likes and spam reports store DO/UNDO or a screen name in RECIPIENT, so they
		// are sorted out here before the TEXT markers are checked.
		if (!TextUtils.isEmpty(recipient)) {
			if (OutboxDatabase.OUTBOX_MARKSPAM.equals(text)) {
				outem = new OutemTwitterMarkSpam(outemId, (TwitterAccount) account, recipient);
			} else if (OutboxDatabase.OUTBOX_FAVORITE.equals(text)) {
				outem = (account instanceof FacebookAccount)
						? new OutemFacebookLike(outemId, (FacebookAccount) account, replyToFId, "DO".equals(recipient))
						: new OutemTwitterFavorite(outemId, (TwitterAccount) account, replyToId, "DO".equals(recipient), null);
			} else {
				if (account instanceof FacebookAccount) {
					// direct messages of Facebook accounts are not restored, the entry is dropped
					throw new InvalidDbEntry(new BogusRecipientEntry(this, outemId));
				}
				// recipientId and the SERVICE placeholder come back in the same order
				// enqueueDirectMessage takes them.
				outem = new OutemTwitterSendDM(outemId, (TwitterAccount) account, text, recipient, recipientId, service, pixs);
			}
		} else if (OutboxDatabase.OUTBOX_NATIVERETWEET.equals(text)) {
			outem = new OutemTwitterRetweet(outemId, (TwitterAccount) account, replyToId);
		} else if (OutboxDatabase.OUTBOX_NATIVEUNRETWEET.equals(text)) {
			outem = new OutemTwitterUnRetweet(outemId, (TwitterAccount) account, replyToId);
		} else if (OutboxDatabase.OUTBOX_DELETETWEET.equals(text)) {
			outem = (account instanceof FacebookAccount)
					? new OutemFacebookDeletePost(outemId, (FacebookAccount) account, replyToFId)
					: new OutemTwitterDeleteStatus(outemId, (TwitterAccount) account, replyToId);
		} else if (OutboxDatabase.OUTBOX_DELETEDM.equals(text)) {
			// DELETEDM stands for a Facebook message delete or a Twitter DM delete, depending on
			// the account type.
			outem = (account instanceof FacebookAccount)
					? new OutemFacebookDeleteMessage(outemId, (FacebookAccount) account, replyToFId)
					: new OutemTwitterDeleteDM(outemId, (TwitterAccount) account, replyToId);
		} else {
			double geolat = c.getDouble(c.getColumnIndex(OutboxDatabase.OUTBOX_GEOLAT));
			double geolng = c.getDouble(c.getColumnIndex(OutboxDatabase.OUTBOX_GEOLNG));
			if (account instanceof FacebookAccount) {
				// Facebook posts are not restored
				outem = null;
			} else {
				int shareToFacebook = c.getInt(c.getColumnIndex(OutboxDatabase.OUTBOX_SHARETOFACEBOOK));
                // -500.0 in either coordinate means no location.
                GeoLocation location = (geolat != -500.0 && geolng != -500.0) ? new GeoLocation(geolat, geolng) : null;
				OutemTwitterSendStatus outemSts = new OutemTwitterSendStatus(outemId, (TwitterAccount) account, text, replyToId, location, pixs, uploadedPics, mediaUploaded, attachment);
				// SHARE_TO_FB is restored into the cancelled field, the field buildValues reads it
				// from.
				if (shareToFacebook!=0)
					outemSts.cancelled = true;
                // Empty strings are not restored, so these fields stay unset as they were when
                // enqueued.
                if (!TextUtils.isEmpty(ignoreReply))
					outemSts.setTag(ignoreReply);
                if (!TextUtils.isEmpty(ignoreReplyIds))
                    outemSts.key = ignoreReplyIds;
				outem = outemSts;
			}
		}

		// Null is returned only for a Facebook row that reaches the status branch; every other
		// path assigns an item or throws.
		return outem;
	}

	@Override
	public String getItemSelectClause(Object item) {
		// The item is ignored; every row is addressed by its ID_OUTEM primary key.
		return OutboxDatabase.OUTBOX_OUTEMID+" = ?";
	}

	@Override
	public String[] getItemSelectArgs(Object item) {
		return new String[] { Integer.toString(((Outem)item).outemId) };
	}

}
