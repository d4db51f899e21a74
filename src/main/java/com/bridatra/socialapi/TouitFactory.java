package com.bridatra.socialapi;

import android.os.Parcel;

public class TouitFactory {
	/**
	 * build an instance of Touit
	 * @param type class name of the Touit to build
	 * @param in
	 * @return the new Touit, or null if the class name is not handled
	 */
	public Touit createTouit(String type, Parcel in) {
		// The match is on the fully qualified class name, so renaming or moving one of these
		// classes changes what a parcel must hold.
		if ( type.equals(TouitHasMore.class.getName()) )
			return new TouitHasMore(in);
		if ( type.equals(TouitPending.class.getName()) )
			return new TouitPending(in);
		if ( type.equals(TouitSaveList.class.getName()) )
			return new TouitSaveList(in);
		// Any other type string gives null, so callers must handle that case.
		return null;
	}
}
