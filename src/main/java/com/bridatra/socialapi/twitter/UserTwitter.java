/*
 * Twitter user model on top of AbstractUser. It turns avatar URLs into their bare full-size form
 * when they are stored, and getPic adds the size suffix Twitter uses for smaller images when they
 * are read. getUserName prefixes the screen name with @, and getDisplayName falls back to the
 * screen name. Reading from a Parcel goes through SocialApi.createUser, so the returned object is
 * built by the shared user factory.
 */
package com.bridatra.socialapi.twitter;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bridatra.socialapi.AbstractUser;
import com.bridatra.socialapi.SocialApi;

public class UserTwitter extends AbstractUser<TwitterNetwork> {

	/**
	 * -1 until setCachedTime is called; updateTime follows the same rule.
	 */
	long mCachedTime = -1;
	
	public UserTwitter(Long userId, String username, String hexcolor, String picture) {
		super(userId, username, hexcolor, picture);
	}

	public UserTwitter(String username, String color, String picture) {
		super(username, color, getBareAvatarUrl(picture));
	}

	@Override
	public Class<TwitterNetwork> getNetworkClass() {
		return TwitterNetwork.class;
	}
	
	private UserTwitter(Parcel source) {
		super(source);
	}
	
	@Override
	public void setAvatar(String avatarUrl) {
		this.avatarUrl = getBareAvatarUrl(avatarUrl);
	}

	@Override
	public long getCachedTime() {
		return this.mCachedTime;
	}

	@Override
	public void setCachedTime(long cachedTime) {
		this.mCachedTime = cachedTime;
	}

	@Override
	public long getUserId() {
		return this.userId;
	}
	@Override
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	private boolean isVerified = false;
	
	private boolean isProtected = false;
	
	@Override
	public boolean isProtected() {
		return this.isProtected;
	}
	
	@Override
	public boolean isVerified() {
		return this.isVerified;
	}
	
	private static String getBareAvatarUrl(String avatarUrl) {
		if (avatarUrl==null || avatarUrl.length()==0) return null;
		if (avatarUrl.startsWith("http:")) avatarUrl = avatarUrl.replaceFirst("http", "https");
		if (avatarUrl.endsWith("_normal")) return avatarUrl.substring(0, avatarUrl.length()-7);
		// twitter usually adds _normal just after the file name, before the extension
		return replaceLast(avatarUrl, "_normal.", ".");
	}
	
	@Override
	public String getUserName() {
		return "@"+getScreenName();
	}
	
	@Override
	public String getDisplayName() {
		String displayName = super.getDisplayName();
		if (displayName==null) displayName = getScreenName();
		return displayName;
	}
	
	@Override
	public String getPic(int size) {
		String pic = super.getPic(size);
		if (TextUtils.isEmpty(pic)) return null;
		// Size 0 asks for the stored bare URL. Sizes up to 48 get _normal, 49 to 120 get _bigger
		// (so 73 yields abc_bigger.png), and larger sizes use the bare URL again.
		if (size==0) return pic;
		if (size<=48) return appendPostFix(pic, "_normal");
		if (size>120) return pic;
		return appendPostFix(pic, "_bigger");
	}
	
	/**
	 * Replaces only the final occurrence, so an earlier _normal. in the host or path is left
	 * alone; text without search is returned unchanged.
	 */
	private static String replaceLast(final String text, final String search, final String replacement) {
		int i = text.lastIndexOf(search);
		if (-1 == i) return text;
		
		return new StringBuilder(text.length()+replacement.length()-search.length())
		.append(text.substring(0, i))
		.append(replacement)
		.append(text.substring(i+search.length()))
		.toString();
	}

	private static String appendPostFix(final String text, final String postfix) {
		final int beforeExtension;
		if (text.charAt(text.length()-4)=='.') {
			// a dot four chars from the end marks a three-letter extension
			beforeExtension = text.length()-4;
		} else {
			int lastDot = Uri.parse(text).getPath().lastIndexOf('.');
			if (lastDot>0) beforeExtension = text.lastIndexOf('.');
			else beforeExtension = text.length();
		}
		
		return new StringBuilder(text.length()+postfix.length())
		.append(text.substring(0, beforeExtension))
		.append(postfix)
		.append(text.substring(beforeExtension))
		.toString();
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<UserTwitter> CREATOR = new Parcelable.Creator<UserTwitter>() {
		public UserTwitter createFromParcel(Parcel source) {
			// The parcel is read into a temporary object only to get the screen name, display name
			// and bare avatar. The user returned is the one the factory creates for
			// TwitterNetwork, with null and 0L passed for the remaining arguments.
			UserTwitter oldone = new UserTwitter(source);
			UserTwitter correctlyTyped = (UserTwitter) SocialApi.createUser(TwitterNetwork.class, oldone.getScreenName(), oldone.getDisplayName(), null, oldone.getPic(0), 0L);
			return correctlyTyped;
		}
		public UserTwitter[] newArray(int size) {
			return new UserTwitter[size];
		}
	};

	@Override
	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	@Override
	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	private long updateTime = -1;
	@Override
	public long getUpdateTime() {
		return this.updateTime;
	}

	@Override
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
