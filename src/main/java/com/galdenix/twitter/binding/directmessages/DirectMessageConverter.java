/*
 * Turns direct message events into TouitTweet objects owned by the given account. toTouits walks a
 * page, skips events without a message_create and hands every other event to toTouit. toTouit
 * fills a TouitTweet builder from the event's message data. Sender and recipient are taken as
 * DirectMessageResolver left them on MessageCreate.
 */
package com.galdenix.twitter.binding.directmessages;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.galdenix.twitter.TweetJsonAdapter;
import com.galdenix.twitter.binding.direct_messages.Event;
import com.galdenix.twitter.binding.direct_messages.EventsPage;
import com.galdenix.twitter.binding.direct_messages.MessageCreate;

import java.util.ArrayList;
import java.util.List;

public final class DirectMessageConverter {

	/**
	 * Returns null, not an empty list, when the page or its event list is null or when no event
	 * has a message_create.
	 */
	public static List<TouitTweet> toTouits(TwitterAccount account, EventsPage page) {
		List<TouitTweet> tweets = null;
		if (page!=null && page.events!=null) {
			for (Event event: page.events) {
				MessageCreate create = event.messageCreate;
				if (create==null)
					continue;
				if (tweets==null)
					tweets = new ArrayList<>();
				tweets.add(toTouit(account, event.id, event.timestamp, create));
			}
		}
		return tweets;
	}

	/**
	 * The id must be a decimal number or Long.parseLong throws, and messageData and its entities
	 * must be non-null. An attachment adds its single media item to both the media entities and
	 * the text span.
	 */
	public static TouitTweet toTouit(TwitterAccount account, String id, long timestamp, MessageCreate create) {
		List attachments = null;
		if (create.messageData.attachment!=null) {
			attachments = new ArrayList<>();
			attachments.add(create.messageData.attachment.media);
		}
		return (TouitTweet) new TouitTweet.Builder(account.getUser(), 3, Long.parseLong(id))
					.setDMRecipient(create.recipient)
					.setHashtagEntities(create.messageData.entities.hashtags)
					.setMentionEntities(create.messageData.entities.userMentions)
					.setUrlEntities(create.messageData.entities.urls)
					.setMediaEntities(attachments)
					.setSender(create.sender)
					.setCreateDate(timestamp)
					.setText(TweetJsonAdapter.buildEntitySpan(create.messageData.text,create.messageData.entities.userMentions,
							create.messageData.entities.hashtags, create.messageData.entities.urls, attachments, null,
							account, 0))
					.build();
	}
}
