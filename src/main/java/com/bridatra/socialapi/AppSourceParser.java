package com.bridatra.socialapi;

/**
 * Reads the app a touit was posted with from the "source" the network gives, a link like
 * {@code <a href="http://example.com" rel="nofollow">Some App</a>} or a plain name.
 */
public final class AppSourceParser {

	private AppSourceParser() {
	}

	/**
	 * @return the text of the link, or the whole source when it's no link; null for null
	 */
	public static String parse(String source) {
		if (source == null)
			return null;
		// For <a href="x">App</a> this gives "App". The text ends at the last "</a>". A source
		// that is not a complete link is returned whole.
		final int tagEnd = source.indexOf('>');
		final int closeTag = source.lastIndexOf("</a>");
		if (source.startsWith("<a") && tagEnd != -1 && closeTag > tagEnd)
			return source.substring(tagEnd + 1, closeTag);
		return source;
	}

	/**
	 * @return the name of the app to show, with its HTML entities decoded
	 */
	public static String toAppSource(String name) {
		if (name == null)
			return null;
		return HtmlEntities.decode(name).trim();
	}
}
