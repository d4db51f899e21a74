package com.bridatra;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the web addresses in a text and makes them links.
 */
public final class TextFormatter {

	/**
	 * The scheme at the start of an address.
	 */
	public static final Pattern HTTPStart = Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE);

	/**
	 * A web address.
	 */
	public static final Pattern URL_PATTERN = Patterns.WEB_URL;

	private TextFormatter() {
	}

	/**
	 * @return a matcher finding the web addresses in the text
	 */
	public static Matcher matcher(CharSequence text) {
		// Returns a new matcher on each call. The shared Pattern can be used across threads; a
		// Matcher cannot.
		return URL_PATTERN.matcher(text);
	}

	/**
	 * Makes the web addresses of the text links.
	 */
	public static void linkify(Spannable text) {
		Linkify.addLinks(text, URL_PATTERN, "http://", new String[] { "http://", "https://" }, null, null);
	}

	/**
	 * Drops the links of the text and links its web addresses again.
	 */
	public static void cleanSpans(Spannable text) {
		// Every URLSpan is removed, including spans not added by linkify, so that no address ends
		// up with two links.
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class))
			text.removeSpan(span);
		linkify(text);
	}

	public static boolean isSpace(char c) {
		return Character.isWhitespace(c);
	}

	/**
	 * @return whether a name (mention, hashtag) can start after this character
	 */
	public static boolean isValidPrefix(char c) {
		// Besides whitespace, an opening bracket, a straight quote, a left guillemet or a left
		// curly quote can precede a name. For example, "(@name" starts a name.
		return Character.isWhitespace(c) || "([{\"'\u00ab\u201c".indexOf(c) >= 0;
	}
}
