package com.bridatra.socialapi.twitter;

import android.os.Parcel;

import com.bridatra.socialapi.Touit;

/**
 * Delivers {@link Touit} based on their class name
 */
public class TouitFactory {
	
	/**
	 * Deliver a specialized {@link Touit} based on the class name on the given parcel
	 * @param className name of the class of the {@code Touit}
	 * @param in parcel to read
	 * @return a {@link Touit} instance or {@code null} if the class is unknown
	 */
	public Touit createTouit(final String className, Parcel in) {
		// Only TouitTweet is recognised; the name must match the fully qualified class name
		// exactly, and a null className throws.
		if (className.equals(TouitTweet.class.getName()))
			return TouitTweet.CREATOR.createFromParcel(in);
		// Callers must handle null for any other class name.
		return null;
	}
}
