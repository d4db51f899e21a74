/*
 * Keeps in memory the followers of one user, read from the followers/list endpoint with cursor
 * paging. The base calls loadMemoryPage for each page; the request sends the user's screen name,
 * adds the users found to the builder through PagedUserListTransform, and returns the paging for
 * the next cursor. skipStatus is saved in the parcel as one byte after the base data.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.ListPagingTwitterCursorFast;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

public class TouitListFollowers extends TouitListForUser<TwitterNetwork, TwitterAccount, ListPagingTwitterCursorFast> implements Parcelable {

	/**
	 * Sent as the skip_status parameter on every page request.
	 */
	private final boolean skipStatus;

	public TouitListFollowers(@NonNull User<TwitterNetwork> user, boolean skipStatus) {
		super(user);
		this.skipStatus = skipStatus;
	}

	private TouitListFollowers(Parcel in) {
		super(in);
		// Read after the base data, in the order writeToParcel writes it; any nonzero byte means
		// true.
		skipStatus = in.readByte()!=0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (skipStatus ? 1 : 0));
	}

	/**
	 * Returns the initial paging for this network
	 *
	 * @return the initial page
	 */
	@NonNull
	@Override
	protected ListPagingTwitterCursorFast getFirstPage() {
		// Starts from the default cursor that fastBuilder sets.
		return ListPagingTwitterCursorFast.fastBuilder().build();
	}

	/**
	 * Load a single page of touit.
	 *
	 * @param realBuilder Builder to add tweets for the current loading request
	 * @param paging      current paging
	 * @param account     current account
	 * @return The paging to retrieve the next page
	 */
	@Override
	public ListPagingTwitterCursorFast loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> realBuilder, ListPagingTwitterCursorFast paging, TwitterAccount account) throws Exception {
		TwitterClient apiClient = account.getClient();

		HttpUriParameters params = new UriParams(4);
		// mUser is the user given to the constructor and kept by the TouitListForUser base.
		params.add("screen_name", mUser.getScreenName());
		params.add("skip_status", skipStatus);
		params.add("include_user_entities", true);
		// The transform adds each user to realBuilder, and the cast gives the next cursor paging
		// that the base uses for its following call.
		return (ListPagingTwitterCursorFast) TwitterClient.execute(apiClient.buildRequest("followers/list", TwitterClient.EndpointKind.apiKind, params, paging,
				new TwitterResponseHandler(apiClient.new PagedUserListTransform(paging, realBuilder))));
	}

	public static final Parcelable.Creator<TouitListFollowers> CREATOR = new Parcelable.Creator<TouitListFollowers>() {
		@Override
		public TouitListFollowers createFromParcel(Parcel in) {
			return new TouitListFollowers(in);
		}

		@Override
		public TouitListFollowers[] newArray(int size) {
			return new TouitListFollowers[size];
		}
	};

}
