/*
 * Pages through a user's favorites. The client's loadFavorites fills the builder and returns the
 * resume page, and loadMemoryPage only logs the in-memory builder's size and passes that page
 * back. The account and mUser come from the TouitListForUser parent.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;

public class TouitListUserFavorites extends TouitListForUser<TwitterNetwork, TwitterAccount, ListPagingTwitterPageFast>
		implements Parcelable {

	public TouitListUserFavorites(final User<TwitterNetwork> user) {
		super(user);
	}

	private TouitListUserFavorites(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<TouitListUserFavorites> CREATOR = new Parcelable.Creator<TouitListUserFavorites>() {
		public TouitListUserFavorites createFromParcel(Parcel in) {
			return new TouitListUserFavorites(in);
		}

		public TouitListUserFavorites[] newArray(int size) {
			return new TouitListUserFavorites[size];
		}
	};

	@Override
	protected ListPagingTwitterPageFast getFirstPage() {
		return ListPagingTwitterPageFast.getFirstPageBuilder().build();
	}

	@Override
	public ListPagingTwitterPageFast loadMemoryPage(LoadedTouits.Builder builder, ListPagingTwitterPageFast currentPage, TwitterAccount account) throws Exception {

		// The returned page is the resume point for the next call.
		ListPagingTwitterPageFast resume = account.getClient().loadFavorites(builder, mUser, currentPage);

		LoadedTouitsInMemory.Builder memoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);

		// Logs the in-memory builder's size after the load.
		AppLogger.getInstance().verbose("PlumeSocial", memoryBuilder.size() + " favorites read for " + mUser);

		return resume;
	}
}
