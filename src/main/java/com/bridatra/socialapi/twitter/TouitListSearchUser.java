/*
 * Searches users matching the list's search term, one page of up to 20 at a time, and appends them
 * to the in-memory builder taken from the builder passed in. Paging starts at getFirstPage, and
 * each loadMemoryPage call returns the page to ask for next, or null once a response comes back
 * short. The account and the term come from the TouitListSearch parent.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.ListPagingInteger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.galdenix.twitter.TwitterClient;

import java.util.List;

public class TouitListSearchUser extends TouitListSearch<ListPagingInteger> {

	public TouitListSearchUser(final TwitterAccount acc, TouitListThreaded.WaitType waitType) {
		// The list is built with SORT_NONE, so no sort order is requested for the search results.
		super(acc, TouitList.SortOrder.SORT_NONE, waitType);
	}

	private TouitListSearchUser(Parcel in) {
		super(in);
	}

	/**
	 * Rebuilds the list through the private Parcel constructor, which leaves all restored state to
	 * the parent.
	 */
	public static final Parcelable.Creator<TouitListSearchUser> CREATOR = new Parcelable.Creator<TouitListSearchUser>() {
		public TouitListSearchUser createFromParcel(Parcel in) {
			return new TouitListSearchUser(in);
		}

		public TouitListSearchUser[] newArray(int size) {
			return new TouitListSearchUser[size];
		}
	};

	@Override
	protected ListPagingInteger getFirstPage() {
		return ListPagingInteger.getFirstPage();
	}

	@Override
	public ListPagingInteger loadMemoryPage(LoadedTouits.Builder builder, ListPagingInteger page, Void nullAcc) throws Exception {

		TwitterClient twClient = mAccount.getClient();
		HttpUriParameters parameters = new UriParams(4);
		parameters.add("q", mTerm);
		parameters.add("page", page.page);
		parameters.add("count", 20);
		parameters.add("include_entities", true);
		// The response is parsed with the client's tweet list loader, so each user found comes
		// back as a TouitTweet entry.
		final List<TouitTweet> users = TwitterClient.execute(twClient.buildRequest("users/search", TwitterClient.EndpointKind.apiKind, parameters, null, twClient.tweetListLoader));
		LoadedTouitsInMemory.Builder memoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);
		// The index is set before any adding: for example, 20 entries already held plus 20
		// returned gives 40.
		memoryBuilder.setIndex(memoryBuilder.size() + users.size());
		for (TouitTweet user : users) {
			// Null entries are skipped, so the entries actually added can be fewer than the index
			// counted above.
			if (user != null) //noinspection ConstantConditions
				memoryBuilder.addTouit(user);
		}
		ListPagingInteger nextPage = null;
		// A full page of the 20 requested is taken to mean more may follow. With 13 results,
		// hasMore is left untouched and null is returned.
		if (users.size()>= 20) {
			//noinspection ConstantConditions
			builder.setHasMore(true);
			nextPage = page.nextPage();
		}

		memoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);
		AppLogger.getInstance().debug("PlumeSocial", "Search users acquired for : "+mTerm+" count:"+memoryBuilder.size());

		return nextPage;
	}

}
