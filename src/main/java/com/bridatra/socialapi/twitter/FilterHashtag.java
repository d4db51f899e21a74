package com.bridatra.socialapi.twitter;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns #hashtags into links and extracts them; the singleton serves as Linkify's match filter.
 */
public final class FilterHashtag extends TweetFilter {

	/**
	 * Word characters only, e.g. "#abc_1" matches, "#" alone does not.
	 */
	private static final Pattern RegHashtag = Pattern.compile("#\\w+");

	private static final FilterHashtag instance = new FilterHashtag();
	private static FilterHashtag getInstance() {
		return instance;
	}

	/**
	 * Make the hashtags in the text clickable links.
	 * @param text in which to make links
	 */
	public static void linkify(Spannable text) {
		Linkify.addLinks(text, RegHashtag, null, getInstance(), null);
	}

	/**
	 * get all hashtag from text
	 */
	public static ArrayList<String> getHashTags(String text) {
		// Never null; empty for null or empty text.
		ArrayList<String> result = new ArrayList<>();
		if (!TextUtils.isEmpty(text)) {
			final Matcher hashtagsMatcher = RegHashtag.matcher(text);
			while (hashtagsMatcher.find())
				result.add(text.substring(hashtagsMatcher.start(), hashtagsMatcher.end()));
		}
		return result;
	}

	/**
	 * is this a possible hashtag format
	 */
	public static boolean isHashtag(String matchText) {
		// Whole-string match: "#tag" true, "#tag x" false.
		return RegHashtag.matcher(matchText).matches();
	}
}
