package com.bridatra.socialapi.twitter;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FilterTweeter extends TweetFilter {

	/**
	 * Group 1 is the name; the suffix allows hyphens, the name does not.
	 */
	private static final Pattern RegTouiteur = Pattern.compile("@([A-Za-z0-9_]+)(/[A-Za-z0-9_-]+)*");

	private static final FilterTweeter instance = new FilterTweeter();
	private static FilterTweeter getInstance() {
		return instance;
	}

	/**
	 * Make the @username mentions in the text clickable links.
	 * @param text in which to make links
	 */
	public static void linkify(Spannable text) {
		Linkify.addLinks(text, RegTouiteur, null, getInstance(), null);
	}

	@Override
	public final boolean acceptMatch(CharSequence s, int start, int end) {
		if (super.acceptMatch(s, start, end))
			return true;

        // if the character just before is a ":" it's probably the "http" matching @ or the "//www.google.fr/"m@atching @
		if (start>0) {
			final char characterBefore = s.charAt(start-1);
			// Skips matches preceded by '/', ':', ')', or opening quotes « and “.
			if ((characterBefore=='/') || (characterBefore==':') || (characterBefore==')') || (characterBefore=='\u00AB') || (characterBefore=='\u201C'))
				return true;

            // check if it starts with RT
            if ((start>1) && (s.charAt(start-2)=='R') && (characterBefore=='T')) {
                return true;
            }

		}

		return false;
	}

	/**
	 * @return the first tweeter name different than currentUser or NULL
	 */
	public static String getTweeters(TreeSet<String> list, String text, String currentUser) {
		String firstTweeter = null;
		if (!TextUtils.isEmpty(text)) {
			final Matcher hashtagsMatcher = RegTouiteur.matcher(text);
			while (hashtagsMatcher.find()) {
				final String tweeter = text.substring(hashtagsMatcher.start(), hashtagsMatcher.end());
				// The first mention that is not currentUser is kept; with null currentUser none
				// is, yet all still go into list. The '@' is dropped before comparing,
				// case-insensitively.
				if ((currentUser!=null) && (firstTweeter==null) && !tweeter.substring(1).equalsIgnoreCase(currentUser))
					firstTweeter = tweeter;
				list.add(tweeter);
			}
		}
		return firstTweeter;
	}

	/**
	 * is this a possible tweeter format
	 */
	public static boolean isTweeter(String matchText) {
		return RegTouiteur.matcher(matchText).matches();
	}

}
