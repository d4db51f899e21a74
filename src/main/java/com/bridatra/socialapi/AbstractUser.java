package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Base for network users. Two users are equal when they share a network class and their screen
 * names match ignoring case, whatever their display names or avatars.
 */
public abstract class AbstractUser<N> implements Parcelable, User<N> {

	/**
	 * Reads fields in the same order writeToParcel writes them. userId is not in the parcel, so it
	 * comes back as -1.
	 */
	public AbstractUser(Parcel parcel) {
		screenName = parcel.readString();
		displayName = parcel.readString();
		avatarUrl = parcel.readString();
	}

	/**
	 * A null userId keeps the default of -1 instead of storing null.
	 */
	public AbstractUser(Long userId, String screenName, String displayName, String avatarUrl) {
		if (screenName==null)
			throw new NullPointerException("We need a screenName for "+displayName);
		if (userId!=null)
			this.userId = userId;
		this.screenName = screenName;
		this.displayName = displayName;
		this.avatarUrl = avatarUrl;
	}

	public AbstractUser(String screenName, String displayName, String avatarUrl) {
		if (screenName==null)
			throw new NullPointerException("We need a screenName for "+displayName);
		this.screenName = screenName;
		this.displayName = displayName;
		this.avatarUrl = avatarUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(screenName);
		dest.writeString(displayName);
		dest.writeString(avatarUrl);
	}

	/**
	 * @return the users screen name (unique)
	 */
	@Override
	public String getScreenName() {
		return screenName;
	}

	/**
	 * @return the users display name (not unique)
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Get an URl for the user Picture (display as is in an ImageView).
	 * @param pixel_size
	 * @return the URl for the user Picture
	 */
	@Override
	public String getPic(final int pixel_size) {
		return avatarUrl;
	}

	/**
	 * screen name in unique on a network
	 */
	private final String screenName;

	/**
	 * display name is how the user like to present itself
	 */
	private final String displayName;

	protected String avatarUrl;

	/**
	 * -1 means the id is unknown.
	 */
	protected Long userId = -1L;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (! (o instanceof User)) {
			return false;
		}
		User c = (User) o;
		// Screen names are compared ignoring case, so "Bob" and "bob" on the same network are the
		// same user.
		return this.getNetworkClass()==c.getNetworkClass() && this.screenName.equalsIgnoreCase(c.getScreenName());
	}

	/**
	 * Caches the hash. A computed value of 0 is simply recomputed on each call.
	 */
	private int hashcode = 0;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(64);
		String networkTag = getNetworkClass().getSimpleName();
		// Tags the string with up to three letters of the network class name, for example
		// "Twi:bob:Bob B" when the class is TwitterNetwork.
		builder.append(networkTag.length()>=3 ? networkTag.substring(0, 3) : networkTag).append(':').append(screenName);
		if (displayName != null && !TextUtils.equals(displayName, screenName)) {
			builder.append(':').append(displayName);
		}
		return builder.toString();
	}

	@Override
	public int hashCode() {
		if (hashcode == 0)
			hashcode = getNetworkClass().hashCode() * 31 + this.screenName.toLowerCase().hashCode();
		return hashcode;
	}

}
