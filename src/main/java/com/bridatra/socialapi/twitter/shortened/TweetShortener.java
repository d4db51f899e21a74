/*
 * Contract for a service that keeps a tweet's full text behind a short link. getId finds the
 * service's link in a tweet, and getExpandedText fetches the long text for that id.
 * getShortenedText posts long text and gets back the short text with its post id.
 */
package com.bridatra.socialapi.twitter.shortened;

import android.text.Spannable;

import co.tophe.HttpException;
import co.tophe.ServerException;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.twitter.TwitterNetwork;

public interface TweetShortener {
	public String getId(StringUrlSpan body);

	public StringUrlSpan getExpandedText(Account<TwitterNetwork> account, Spannable body, String postId);

	public class ShortenedData {
		public final String shortText;
		public final String shortenId;

		protected ShortenedData(String shortText, String postId) {
			this.shortText = shortText;
			this.shortenId = postId;
		}
	}

	public ShortenedData getShortenedText(Account<TwitterNetwork> account, String longText, TouitId<TwitterNetwork> replyId, int shortenerTextLength) throws ServerException, HttpException;
}
