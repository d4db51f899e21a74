/*
 * Finds the word around the cursor for autocompletion. Words are separated by space, newline or
 * non-breaking space, and a completed word gets a trailing space.
 */
package com.bridatra.touiteur;

import android.widget.MultiAutoCompleteTextView;

/** Auto complete tokenizer 
 */
final class WordTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public final int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;

		// Example: in "hi bo" with the cursor at 5, the scan stops after the space, at 3.
		while (i > 0 && !isTokenSeparator(text.charAt(i - 1))) {
			i--;
		}
		while (i < cursor && isTokenSeparator(text.charAt(i))) {
			i++;
		}

		return i;
	}

	public final int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();

		while (i < len) {
			if (isTokenSeparator(text.charAt(i))) {
				return i;
			} else {
				i++;
			}
		}

		return len;
	}

	public final CharSequence terminateToken(CharSequence text) {
		return text + " ";
	}
	
	private static boolean isTokenSeparator(char c) {
		return c == ' ' || c == '\n' || c == '\u00a0';
	}
}
