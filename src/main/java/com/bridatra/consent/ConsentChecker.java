package com.bridatra.consent;

import android.content.SharedPreferences;

/**
 * Tells whether the privacy consent is settled: GDPR does not apply to the user, or a consent
 * string was stored. The answer is kept until {@link #reset()}.
 */
public final class ConsentChecker {

	/**
	 * Null means the preferences have not been read since the last reset.
	 */
	private static Boolean consentKnown;

	private ConsentChecker() {
	}

	/**
	 * Forgets the last answer, the next {@link #check()} reads the stored values again.
	 */
	public static synchronized void reset() {
		consentKnown = null;
	}

	/**
	 * @return true if no consent has to be asked to the user
	 */
	public static synchronized boolean check() {
		if (consentKnown == null) {
			SharedPreferences prefs = ConsentSetter.getPreferences();
			// A missing key reads as 0, so not knowing whether GDPR applies counts as not
			// applying.
			boolean gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0) == 1;
			// Only the presence of the string counts, not its content.
			consentKnown = !gdprApplies || prefs.contains("IABTCF_TCString");
		}
		return consentKnown;
	}
}
