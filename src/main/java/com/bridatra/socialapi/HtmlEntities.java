package com.bridatra.socialapi;

import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTML entities the networks escape in their texts, and their decoding.
 */
public final class HtmlEntities {

	/** entity as written in the text ("&amp;") -> the character it stands for */
	public static final Map<String, String> entities = new HashMap<String, String>();

	static {
		entities.put("&amp;", "&");
		entities.put("&lt;", "<");
		entities.put("&gt;", ">");
		entities.put("&quot;", "\"");
		entities.put("&apos;", "'");
		entities.put("&#39;", "'");
		entities.put("&#039;", "'");
		// Only these entities are decoded. Any other, such as &eacute;, stays as written.
		entities.put("&nbsp;", "\u00A0");
	}

	private HtmlEntities() {
	}

	/**
	 * @return the text with its known entities replaced by their character, null for null
	 */
	public static String decode(String text) {
		// Text with no '&' has nothing to decode and is returned unchanged.
		if (text == null || text.indexOf('&') == -1)
			return text;
		final StringBuilder result = new StringBuilder(text.length());
		int start = 0;
		int amp;
		while ((amp = text.indexOf('&', start)) != -1) {
			final int end = text.indexOf(';', amp);
			// An '&' with no ';' after it ends the decoding, and the rest is copied as is.
			if (end == -1)
				break;
			result.append(text, start, amp);
			final String replacement = entities.get(text.substring(amp, end + 1));
			if (replacement != null) {
				result.append(replacement);
				start = end + 1;
			} else {
				// For an unknown entity only the '&' is kept, and the search resumes right after
				// it. So "&x&amp;" gives "&x&".
				result.append('&');
				start = amp + 1;
			}
		}
		result.append(text, start, text.length());
		return result.toString();
	}

	/**
	 * Replaces the known entities of the text in place, keeping its spans.
	 */
	public static void decodeInPlace(SpannableStringBuilder text) {
		StringUrlSpan.decodeEntities(text);
	}
}
