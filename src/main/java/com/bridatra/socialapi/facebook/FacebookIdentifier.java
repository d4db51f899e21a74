package com.bridatra.socialapi.facebook;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A node of the Facebook Graph: its id and its name.
 */
public class FacebookIdentifier {

	@Expose
	@SerializedName("id")
	public String id;

	@Expose
	@SerializedName("name")
	public String name;

	public FacebookIdentifier() {
	}

	/**
	 * Fields are read in the order {@link #writeToParcel(Parcel, int)} writes them.
	 */
	protected FacebookIdentifier(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '{' + id + ':' + name + '}';
	}
}
