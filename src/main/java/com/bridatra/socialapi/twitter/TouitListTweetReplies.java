/*
 * Loads a tweet and its direct replies in two passes. When no original tweet is held yet,
 * loadInBuilder fetches it, following a retweet to its source, adds it alone and reports more to
 * load. A later call then searches "to:<author>" from that tweet's id and keeps only results whose
 * reply-to id equals the original's id, reporting nothing more. originalTweet carries the state
 * between passes and is parcelled along with the start id and the account.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsHasMore;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.PageLoader;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedInMemory;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.ListPagingTwitterPage;

public class TouitListTweetReplies extends TouitListThreadedInMemory<Void, TwitterNetwork> {

	private final TwitterAccount mAccount;
	private final TweetId mStartId;

	public TouitListTweetReplies(final TwitterAccount acc, TweetId startTouit, TouitListThreaded.WaitType waitType) {
		super(TouitList.SortOrder.NEWER_LAST_REFRESH_START, null, waitType);
		if (acc==null)
			throw new NullPointerException();
		// A null id would fail here with a NullPointerException, and an invalid id throws
		// IllegalArgumentException.
		if (startTouit.isInvalid())
			throw new IllegalArgumentException();
		mAccount = acc;
		mStartId = startTouit;
	}

	private TouitListTweetReplies(Parcel in) {
		super(in);
		// Reads use this class's loader, in the order writeToParcel writes. An unknown account
		// user falls back to the default Twitter account.
		ClassLoader classLoader = this.getClass().getClassLoader();
		mStartId = in.readParcelable(classLoader);
		User<TwitterNetwork> myAcc = in.readParcelable(classLoader);
		TwitterAccount parcelledAccount = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(myAcc);
		if (parcelledAccount == null) parcelledAccount = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
		mAccount = parcelledAccount;
		originalTweet = in.readParcelable(classLoader);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mStartId, 0);
		dest.writeParcelable(mAccount.getUser(), 0);
		dest.writeParcelable(originalTweet, 0);
	}

	public static final Parcelable.Creator<TouitListTweetReplies> CREATOR = new Parcelable.Creator<TouitListTweetReplies>() {
		public TouitListTweetReplies createFromParcel(Parcel in) {
			return new TouitListTweetReplies(in);
		}

		public TouitListTweetReplies[] newArray(int size) {
			return new TouitListTweetReplies[size];
		}
	};

	@Override
	public void loadInBuilder(LoadedTouits.Builder builder) throws Exception {

		AppLogger.getInstance().verbose("PlumeSocial", "Thread Replies for ID "+mStartId+" using account: "+mAccount);

		LoadedTouitsInMemory.Builder inMemoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);
		inMemoryBuilder.filterEnabled = false;

		try {
			// First pass: only the original tweet is fetched and added.
			if (originalTweet == null) {
				originalTweet = mAccount.getClient().getTweet(mStartId);

				// A retweet is replaced by its source, so replies are searched under the source
				// author.
				if (originalTweet.getRetweetId()!=null)
					originalTweet = mAccount.getClient().getTweet(originalTweet.getRetweetId());

				inMemoryBuilder.addTouit(originalTweet);
				// Signals that the reply search pass remains to be done.
				builder.setHasMore(true);
			} else {
				builder.setHasMore(false);

				UpdateThreadTwitter.PagedJSONTweetBuilder resultPage;
				resultPage = new UpdateThreadTwitter.PagedJSONTweetBuilder(new LoadedTouitsHasMore.Builder<>(new LoadedTouitsInMemory.Builder<>(TouitList.SortOrder.SORT_NONE)));
				ListPagingTwitterPage.Builder newCurrentPageBuilder;
				newCurrentPageBuilder = new ListPagingTwitterPage.Builder();
				newCurrentPageBuilder.setAmountPerPage(100);
				// The original's id is used as the since id, so the search is bounded at that
				// tweet.
				newCurrentPageBuilder.setSinceId(originalTweet.getId()).setStopsAtSinceId(false);

				resultPage.setResumePage(newCurrentPageBuilder.create());
				inMemoryBuilder.addTouit(originalTweet);
				repliesLoader.loadAllNeededPages(resultPage, "to:"+originalTweet.getSender().getScreenName(),  6);

				final LoadedTouitsInMemory.Builder bMemory = resultPage.findLoadedTouitsBuilderByClass(LoadedTouitsInMemory.Builder.class);
				final LoadedTouitsInMemory<TwitterNetwork> memLoaded = bMemory.buildWith((LoadedTouits) null);

				for (final TimeStampedTouit tTweet : memLoaded) {
					// Keeps direct replies only. If the original is tweet 100, a reply to 100 is
					// kept and a reply to 150 is dropped.
					if (originalTweet.getId().equals(((TouitTweet)tTweet).getReplyto())) {
						inMemoryBuilder.addTouit(tTweet);
					}
				}
			}

		} finally {
			// Runs whether loading succeeds or throws.
			mAccount.setCanShowRateLimit();
		}
	}
	/**
	 * Null until the first pass. It is parcelled so that the second pass survives recreation.
	 */
	private TouitTweet originalTweet;

	final private PageLoader<ListPagingTwitterPage, String> repliesLoader = new PageLoader<ListPagingTwitterPage, String>() {
		@Override
		public ListPagingTwitterPage loadPage(LoadedTouits.Builder resultsBuilder, ListPagingTwitterPage currentPage, String username) throws Exception {
			return mAccount.getClient().searchTweets(resultsBuilder, username, currentPage, false);
		}
	};
}
