package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.columns.fragments.FragmentContextTweet;

/**
 * The context column of a tweet.
 */
public class RestorableContextTweet extends RestorableContext<TouitTweet, FragmentContextTweet> {

	public RestorableContextTweet() {
		super();
	}

	public RestorableContextTweet(TouitTweet tweet, boolean hasCountersDisplay) {
		super(tweet, hasCountersDisplay);
	}

	private RestorableContextTweet(Parcel source) {
		super(source);
	}

	@Override
	protected FragmentContextTweet newFragment() {
		return new FragmentContextTweet();
	}

	public static final Parcelable.Creator<RestorableContextTweet> CREATOR = new Parcelable.Creator<RestorableContextTweet>() {
		public RestorableContextTweet createFromParcel(Parcel source) {
			return new RestorableContextTweet(source);
		}

		public RestorableContextTweet[] newArray(int size) {
			return new RestorableContextTweet[size];
		}
	};
}
