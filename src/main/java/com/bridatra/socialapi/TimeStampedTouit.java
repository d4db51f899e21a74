package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.DebugUtils;

/**
 * the base for all Touit
 * @param <T> type of user provider
 */
public abstract class TimeStampedTouit<T extends Object> extends Touit implements Parcelable, HasMoreMarker, Comparable<TimeStampedTouit<T>> {

	/**
	 * A date of 0 means unknown and is not used for ordering in compareTo.
	 */
	public static final long INVALID_COMPARE = 0;

	public static abstract class Builder<T extends Object> {

		protected long date = 0;

		protected TouitId<T> id;
		protected User<T> account;
		protected User<T> sender;
		protected int type;
		protected StringUrlSpan text;
		protected GeoLocation location;
		protected String place;
		protected String appSource;
		protected boolean isGone;
		protected boolean isFavorited;
		protected boolean isTransient;
		protected DisplayTextRange displayTextRange = new DisplayTextRange();
		
		protected String mentions;


		public Builder() {
		}

		/**
		 * reset() runs after id, type and account are set and leaves them in place; it clears only
		 * the per-Touit fields.
		 */
		public Builder(User<T> account, int type, TouitId<T> id) {
			setAccount(account);
			setType(type);
			setId(id);
			reset();
		}

		/**
		 * Set the account that will receive the built Touits
		 * @param account Account that will receive the Touit
		 */
		public void setAccount(Account<T> account) {
			if (account == null)
				throw new NullPointerException("we need an account to create a TimeStampedTouit");
			this.account = account.getUser();
		}

		public void setAccount(User<T> account) {
			if (account == null)
				throw new NullPointerException("we need an account to create a TimeStampedTouit");
			this.account = account;
		}

		public void setId(TouitId<T> id)
		{
			this.id = id;
		}

		public TouitId<T> getId()
		{
			return id;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * isGone, isFavorited, isTransient, mentions and displayTextRange are not cleared, so they
		 * carry over to the next Touit built.
		 */
		public void reset() {
			date = 0;
			sender = null;
			text = null;
			appSource = null;
			location = null;
			place = null;
		}

		/**
		 * @param date the creation date (epoch) of the Touit that's being built
		 * @return the builder
		 */
		public Builder setCreateDate(long date) {
			this.date = date;
			return this;
		}

		/**
		 * @return the creation date set by {@link #setCreateDate(long)}
		 */
		public long getCreateDate() {
			return date;
		}

		public Builder setSender(User<T> sender) {
			this.sender = sender;
			return this;
		}
		
		public User<T> getSender() {
			return sender;
		}

		/**
		 * @param text the text of the Touit
		 * @return the builder
		 */
		public Builder setText(StringUrlSpan text) {
			this.text = text;
			return this;
		}

		/**
		 * @param appSource the display name of the app that posted the Touit
		 * @return the builder
		 */
		public Builder setAppSource(String appSource) {
			this.appSource = appSource;
			return this;
		}

		/**
		 * @param location the geolocation where the Touit was posted
		 * @return the builder
		 */
		public Builder setGeoLocation(GeoLocation location) {
			this.location = location;
			return this;
		}

		/**
		 * @param place the name of the location where the Touit was posted
		 * @return the builder
		 */
		public Builder setLocationName(String place) {
			this.place = place;
			return this;
		}

		public Builder setTransient(boolean isTransient) {
			this.isTransient = isTransient;
			return this;
		}
		
		public Builder setFavorited(boolean favorited) {
			this.isFavorited = favorited;
			return this;
		}

		public Builder setGone(boolean gone) {
			this.isGone = gone;
			return this;
		}
		
		public void setDisplayTextRange(int start, int end) {
			this.displayTextRange = new DisplayTextRange(start, end);
		}
		
		public DisplayTextRange getDisplayTextRange() {
			return displayTextRange;
		}

		public void setDisplayTextRange(DisplayTextRange displayTextRange) {
			this.displayTextRange = displayTextRange;
		}
		
		public void setMentions(String mentions) {
			this.mentions = mentions;
		}

		public String getMentions() {
			return mentions;
		}


		/**
		 * Build a new TimeStampedTouit from the data provided to this Builder
		 * @return the Touit that was built
		 */
		public abstract TimeStampedTouit<T> build();
	}

	protected final TouitId<T> mId;
	
	private final int type; // FIXME? not using an enum

	protected final StringUrlSpan text;

	private final User<T> mReceiverAccount;

	private final User<T> sender;

	private final String appSource;

	private long date;

	private final GeoLocation geo_location;

	private final String mPlace;

	public final boolean isTransient;

	public boolean isGone = false; // FIXME this should be private
	
	public DisplayTextRange displayTextRange = new DisplayTextRange();
	
	public String mentions;

	/**
	 * The read order must match writeToParcel exactly.
	 */
	public TimeStampedTouit(Parcel source) {
		this.type = source.readInt();
		this.date = source.readLong();
		this.appSource = source.readString();
		this.mPlace = source.readString();
		ClassLoader classLoader = this.getClass().getClassLoader();
		this.mId = source.readParcelable(classLoader);
		this.text = source.readParcelable(classLoader);
		this.mReceiverAccount = source.readParcelable(classLoader);
		this.sender = source.readParcelable(classLoader);
		this.geo_location = source.readParcelable(classLoader);
		this.isTransient = source.readByte() != 0;
		
		this.displayTextRange = source.readParcelable(DisplayTextRange.class.getClassLoader());
		// mentions is the last field. A read that throws leaves it null rather than failing the
		// whole Touit.
		try
		{
			this.mentions = source.readString();
		} catch (Exception e) {}

		// The receiver account is checked only after every field is read, so the message can
		// include the values that were read.
		if (mReceiverAccount == null)
			throw new NullPointerException("we need an account for "+date+" appSource:"+appSource+" sender:"+sender+" loader:"+classLoader);
	}

	/**
	 * Only the account is required; id, text and sender may be null. displayTextRange starts at
	 * its default.
	 */
	public TimeStampedTouit(User<T> mAccount, User<T> sender, int type, TouitId<T> mId, long date,
			StringUrlSpan text, String appSource, GeoLocation location, String place, boolean isTransient) {
		if (mAccount == null)
			throw new NullPointerException("we need an account to receive a TimeStampedTouit");
		this.mId = mId;
		this.text = text;
		this.mReceiverAccount = mAccount;
		this.sender = sender;
		this.date = date;
		this.type = type;
		this.appSource = appSource;
		this.geo_location = location;
		this.mPlace = place;
		this.isTransient = isTransient;
		this.displayTextRange = new DisplayTextRange();
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeLong(date);
		dest.writeString(appSource);
		dest.writeString(mPlace);
		dest.writeParcelable(mId, 0);
		dest.writeParcelable(text, 0);
		dest.writeParcelable(mReceiverAccount, 0);
		dest.writeParcelable(sender, 0);
		dest.writeParcelable(geo_location, 0);
		dest.writeByte((byte) (isTransient ? 1 : 0));
		dest.writeParcelable(displayTextRange, 0);
		dest.writeString(mentions);
	}

	public abstract String getLinkText();
	
	public abstract TouitBuilderFactory<T> getTouitPool();

	public TouitId<T> getId() {
		return mId;
	}

	public String getText() {
		return text==null ? "" : text.toString();
	}

	public StringUrlSpan getDisplayText() {
		// Never returns null, so callers can read spans without a check.
		return text==null ? StringUrlSpan.EMPTY : text;
	}

	public abstract boolean isPrivate();

	/**
	 * Getter for the account to whom this Touit was received.
	 * @return the Account where this Touit resides (this doesn't mean it was addressed to you but it's been received on your client)
	 */
	public final User<T> getReceiverAccount() {
		return mReceiverAccount;
	}

	public final User<T> getSender() {
		return sender;
	}

	public final long getDate() {
		return date;
	}

	public final int getType() {
		return type;
	}

	public final GeoLocation getGeoLocation() {
		return geo_location;
	}

	public final String getPlace() {
		return mPlace;
	}

	/**
	 * Determine if we have read this.
	 * @return true if the Touit hasn't been read
	 */
	public abstract boolean isUnread();

	public void setDate(long date)
	{
		this.date = date;
	}
	
	public void markGone(boolean gone) {
		isGone = gone;
	}

	/**
	 * Built on first toString() and never reset, so a later setDate is not reflected.
	 */
	private String cachedString;
	
	public DisplayTextRange getDisplayTextRange() {
		return displayTextRange;
	}
	
	public String getMentions() {
		return mentions;
	}

	public void setDisplayTextRange(DisplayTextRange displayTextRange) {
		this.displayTextRange = displayTextRange;
	}
	
	public void setMentions(String mentions) {
		this.mentions = mentions;
	}

	@Override
	public String toString() {
		if (cachedString == null) {
			StringBuilder builder = new StringBuilder(64);
			DebugUtils.buildShortClassTag(this, builder);
			cachedString = builder
					.append(' ').append(type).append(':').append(getId() == null ? null : getId().getString()).append(':').append(date).append(':').append(getText())
					.append('}').toString();
		}
		return cachedString;
	}

	@Override
	public int compareTo(TimeStampedTouit<T> t) {
		if (t == this)
			return 0;
		if (getDate() != TimeStampedTouit.INVALID_COMPARE && t.getDate() != TimeStampedTouit.INVALID_COMPARE)
		{
			// Only the sign is returned, so a large long difference cannot overflow an int result.
			long diff = getDate() - t.getDate();
			if (TimeStampedTouit.INVALID_COMPARE != diff)	// the dates are valid; we will prioritize them
				return (diff > 0) ? 1 : -1;
		}
		// at least one date is unknown or both dates are equal; fall back to the TouitId order,
		// where a touit without an id comes first
		if (getId() == null || t.getId() == null)
			return getId() == t.getId() ? 0 : (getId() == null ? -1 : 1);
		return getId().compareTo(t.getId());
	}

	public String getAppSource() {
		return appSource;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof TimeStampedTouit))
			return false;
		@SuppressWarnings("rawtypes")
		TimeStampedTouit t2 = (TimeStampedTouit)o;
		// Same id and type on a different receiver account is not equal. hashCode is not
		// overridden here, so hashed collections still use identity.
		return (canReplace(t2) && mReceiverAccount.equals(t2.mReceiverAccount));
	}

	@SuppressWarnings("rawtypes")
	public boolean canReplace(TimeStampedTouit t2) {
		if (this == t2)
			return true;
		if (t2 == null)
			return false;
		// a touit without an id can only replace itself
		return mId != null && mId.equals(t2.mId) && type == t2.type;
	}

	public boolean isOurOwn() {
		return mReceiverAccount.equals(sender);
	}

	public boolean canDelete() {
		return isOurOwn();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
}
