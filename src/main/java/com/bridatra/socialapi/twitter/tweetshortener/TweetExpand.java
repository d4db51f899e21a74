package com.bridatra.socialapi.twitter.tweetshortener;

import android.content.SharedPreferences;

import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitContext;

/***
 * expands the text of tweets truncated by known long-tweet services
 *
 */
public class TweetExpand {
	
	protected final static Shortener mTwitLonger = new ShortenerTwitLonger();
	protected final static Shortener mTMI = new ShortenerTMI();

	private static SharedPreferences mPrefs = null;
	
	/**
	 * TMI runs first and its result feeds TwitLonger, so both expansions can apply to one tweet.
	 */
	public static StringUrlSpan getShortenedText(StringUrlSpan text) {
		if (isActivated()) {
			// TODO should try to resolve all possible identified shorteners, not only the first
			text = getText(text, mTMI);
			text = getText(text, mTwitLonger);
		}
		return text;
	}
	
	private static boolean isActivated() {
		if (mPrefs == null) {
			// Loaded once and kept in a static field; mode 0 is a private preferences file.
			mPrefs = TouitContext.getContext().getSharedPreferences("TouiteurPrefs_v1", 0);
		}
		return mPrefs.getBoolean("useAutoExpand", false);
	}
	
	/**
	 * Falls back to the input text when no id is found or the expansion fails.
	 */
	protected static StringUrlSpan getText(StringUrlSpan text, Shortener shortener) {
		String id = shortener.getId(text);
		if (id != null) {
			StringUrlSpan result = shortener.getText(text, id);
			if (result != null) {
				return result;
			}
		}
		return text;
	}

}
