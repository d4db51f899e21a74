package com.bridatra.socialapi;

import android.os.Parcelable;

/**
 * Represents a user data
 *
 * @param <N> the Class of the Network
 */
public interface User<N> extends Parcelable {

	/**
	 * @return the user ID
	 */
	public long getUserId();

	/**
	 * set the user ID
	 */
	public void setUserId(long theID);

	/**
	 * Retrieve a displayable version of the username
	 */
	public String getDisplayName();

	/**
	 * Retrieve an unformatted version of the user name<br/>
	 * It should only be used for retrieving user's account<br/>
	 * This method may return null! you should use {@link #getScreenName()} or {@link #getDisplayName()} instead.
	 */
	public String getUserName();

	/**
	 * Retrieve an unformatted version of the user screen name<br/>
	 * It should only be used for retrieving user's account<br/>
	 * It will return with common formatting (for instance "@Twitter" for Twitter)
	 */
	public String getScreenName();

	/**
	 * Get avatar URL
	 */
	public String getPic(int size);

	/**
	 * Sets the avatar URL.
	 */
	public void setAvatar(String url);

	/**
	 * Is a protected user?
	 */
	public boolean isProtected();

	/**
	 * Sets whether this user is protected.
	 */
	public void setProtected(boolean isProt);

	public void setVerified(boolean isVerified);

	/**
	 * Is a verified user?
	 */
	public boolean isVerified();

	/**
	 * Get the last update time from internet
	 */
	public long getUpdateTime();

	/**
	 * Set the last update time
	 */
	public void setUpdateTime(long time);

	/**
	 * Get the time when this instance was cached from internet
	 */
	public long getCachedTime();

	/**
	 * Set the time when this instance was cached from internet
	 */
	public void setCachedTime(long time);

	/**
	 * Network this user belongs to, matching the type parameter N.
	 */
	public Class<N> getNetworkClass();

}
