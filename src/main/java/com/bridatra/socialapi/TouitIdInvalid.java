/*
 * Touit id that marks the absence of a valid id. It reports itself invalid and has no string. It
 * writes nothing to a parcel, so reading one back consumes nothing.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

class TouitIdInvalid implements TouitId<Object> {
	public static final Parcelable.Creator<TouitIdInvalid> CREATOR = new Parcelable.Creator<TouitIdInvalid>() {
		@Override
		public TouitIdInvalid createFromParcel(Parcel in) {
			return new TouitIdInvalid(in);
		}

		@Override
		public TouitIdInvalid[] newArray(int size) {
			return new TouitIdInvalid[size];
		}
	};

	public TouitIdInvalid() {
		super();
	}

	public TouitIdInvalid(final Parcel source) {
		// Reads nothing, matching writeToParcel, which writes nothing.
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public String getString() {
		return null;
	}

	@Override
	public boolean isInvalid() {
		return true;
	}

	@Override
	public int compareTo(TouitId another) {
		// Ranks below every id, even another invalid one, since both directions of comparison
		// return -1.
		return -1;
	}

}
