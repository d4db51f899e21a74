/*
 * Parcelable touit identifier that can be ordered and has a string form.
 */
package com.bridatra.socialapi;

import android.os.Parcelable;

public interface TouitId<N extends Object> extends Parcelable, Comparable<TouitId<N>> {

	String getString();
	boolean isInvalid();
}
