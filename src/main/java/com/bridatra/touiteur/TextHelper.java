package com.bridatra.touiteur;

import java.util.Locale;

/**
 * Text forms used to compare values regardless of their case.
 */
final class TextHelper {

	private TextHelper() {
	}

	/**
	 * @return the text in lower case, the same whatever the language of the phone
	 */
	static String normalize(String text) {
		return text.toLowerCase(Locale.US);
	}
}
