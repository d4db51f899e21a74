package com.bridatra.socialapi.facebook;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Facebook place (page of a location), as found near a position or given as a user's location.
 */
public class FacebookLocation extends FacebookIdentifier implements Parcelable {

	public FacebookLocation() {
	}

	protected FacebookLocation(Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<FacebookLocation> CREATOR = new Parcelable.Creator<FacebookLocation>() {
		@Override
		public FacebookLocation createFromParcel(Parcel source) {
			return new FacebookLocation(source);
		}

		@Override
		public FacebookLocation[] newArray(int size) {
			return new FacebookLocation[size];
		}
	};
}
