/*
 * Loads a user's timeline from statuses/user_timeline, including retweets and replies, with full
 * user objects, entities and the extended tweet mode. The response is handled by
 * FavoritesTransform, given the current page and the builder, which fills the builder and yields
 * the resume page. reloadFromScratch only goes to the network when a connection exists; otherwise
 * it delivers a null result.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.AppUtils;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

public class TouitListUserTweets extends TouitListForUser<TwitterNetwork, TwitterAccount, ListPagingTwitterPageFast> {

	public TouitListUserTweets(final User<TwitterNetwork> user) {
		super(user);
	}

	public TouitListUserTweets(final User<TwitterNetwork> user, TouitListThreaded.WaitType waitType) {
		super(user, waitType);
	}

	private TouitListUserTweets(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<TouitListUserTweets> CREATOR = new Parcelable.Creator<TouitListUserTweets>() {
		public TouitListUserTweets createFromParcel(Parcel source) {
			// A NullPointerException while unparcelling is rethrown as IllegalArgumentException,
			// with the next string read from the parcel added for diagnosis.
			try {
				return new TouitListUserTweets(source);
			} catch (NullPointerException ex) {
				throw new IllegalArgumentException("invalid page ? next class:"+source.readString(), ex);
			}
		}

		public TouitListUserTweets[] newArray(int size) {
			return new TouitListUserTweets[size];
		}
	};

	@Override
	protected ListPagingTwitterPageFast getFirstPage() {
		return ListPagingTwitterPageFast.getFirstPageBuilder().build();
	}

	@Override
	public ListPagingTwitterPageFast loadMemoryPage(LoadedTouits.Builder builder, ListPagingTwitterPageFast currentPage, TwitterAccount account) throws Exception {

		TwitterClient client = account.getClient();
		HttpUriParameters parameters = new UriParams(5);
		parameters.add("screen_name", mUser.getScreenName());
		parameters.add("include_rts", true);
		parameters.add("exclude_replies", false);
		parameters.add("trim_user", false);
		parameters.add("include_entities", true);
		parameters.add("tweet_mode", "extended");
		// currentPage is passed both to the request builder and to the transform, which fills the
		// builder passed in.
		ListPagingTwitterPageFast resume = (ListPagingTwitterPageFast) TwitterClient.execute(client.buildRequest("statuses/user_timeline",
				TwitterClient.EndpointKind.apiKind, parameters, currentPage, new TwitterResponseHandler(client.new FavoritesTransform<>(currentPage, builder))));

		LoadedTouitsInMemory.Builder memoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);

		AppLogger.getInstance().verbose("PlumeSocial", memoryBuilder.size() + " Tweets read for " + mUser + " page=" + currentPage);

		return resume;
	}

	/**
	 * Returns whether a network reload was started. When offline, or when the parent declines to
	 * reload, onDeliverResult(null) is called so that listeners still get a delivery.
	 */
	@Override
	public boolean reloadFromScratch() {
		boolean isNetworkReload = false;
		// Offline consultation, we don't do network at all
		if ( AppUtils.hasNetworkConnection())  {
			isNetworkReload = super.reloadFromScratch();
		}

		if (!isNetworkReload) {
			onDeliverResult(null);
		}

		return isNetworkReload;
	}
}
