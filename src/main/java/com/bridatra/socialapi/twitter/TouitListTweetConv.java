/*
 * Builds a conversation thread in memory around a start tweet. loadInBuilder first walks up the
 * reply chain from the start tweet to its root, then adds the start tweet itself. It then runs
 * repeated "to:<author>" searches for tweets newer than the start tweet, following the author of
 * the last new tweet found, until a search adds nothing. A map of id strings, seeded with the
 * tweets already loaded, keeps each tweet from being added twice. The start id travels in a
 * LoadedTouitsConversation wrapper that createTouitBuilder and builderPostCreate set up before
 * loadInBuilder reads it back.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsHasMore;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.LoadedTouitsWrapper;
import com.bridatra.socialapi.PageLoader;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitDbAccessor;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedInMemory;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.ListPagingTwitterPage;

import java.util.HashMap;

public class TouitListTweetConv extends TouitListThreadedInMemory<TouitId<TwitterNetwork>, TwitterNetwork> {

	private final TwitterAccount mAccount;
	/**
	 * Start id given to builderPostCreate when no resume id is supplied.
	 */
	private TouitId<TwitterNetwork> mNextStartId;
	/**
	 * Optional local source, checked before the network when fetching the start tweet.
	 */
	private TouitDbAccessor<TwitterNetwork> mDB;

	public TouitListTweetConv(final TwitterAccount acc, TweetId startTouit, TouitListThreaded.WaitType waitType) {
		super(TouitList.SortOrder.NEWER_LAST_REFRESH_START, startTouit, waitType);
		if (acc==null)
			throw new NullPointerException();
		if (startTouit==null)
			throw new NullPointerException();
		mAccount = acc;
		mNextStartId = startTouit;
	}

	public void setDbSource(final TouitDbAccessor<TwitterNetwork> dbSrc) {
		mDB = dbSrc;
	}

	/**
	 * Reads in the same order writeToParcel writes: parent state, start id, then account user. If
	 * no account matches that user, the default Twitter account is used, and a
	 * NullPointerException is thrown if there is none.
	 */
	private TouitListTweetConv(Parcel in) {
		super(in);
		mNextStartId = in.readParcelable(TouitId.class.getClassLoader());
		User<TwitterNetwork> myAcc = in.readParcelable(User.class.getClassLoader());
		TwitterAccount parcelledAccount = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(myAcc);
		if (parcelledAccount == null) parcelledAccount = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
		mAccount = parcelledAccount;
		if (mAccount==null)
			throw new NullPointerException();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mNextStartId, 0);
		dest.writeParcelable(mAccount.getUser(), 0);
	}

	public static final Parcelable.Creator<TouitListTweetConv> CREATOR = new Parcelable.Creator<TouitListTweetConv>() {
		public TouitListTweetConv createFromParcel(Parcel in) {
			return new TouitListTweetConv(in);
		}

		public TouitListTweetConv[] newArray(int size) {
			return new TouitListTweetConv[size];
		}
	};

	/**
	 * Wraps the parent's in-memory builder in a conversation builder so the start id travels with
	 * the loaded tweets. loadInBuilder later finds it again with findLoadedTouitsBuilderByClass.
	 */
	@Override
	public <B extends LoadedTouits.Builder<?, TwitterNetwork>> B createTouitBuilder(LoadedTouits.Builder<?, TwitterNetwork> sourceBuilder) {
		//noinspection unchecked
		return (B) new LoadedTouitsConversation.Builder(super.<LoadedTouitsInMemory.Builder<TwitterNetwork>>createTouitBuilder(sourceBuilder));
	}

	@Override
	protected void builderPostCreate(LoadedTouits.Builder<?, TwitterNetwork> builder, TouitId<TwitterNetwork> newResume) {
		// The builder must be the conversation wrapper made by createTouitBuilder, otherwise this
		// cast fails. The parent only ever sees the wrapped builder.
		LoadedTouitsConversation.Builder conversationBuilder = (LoadedTouitsConversation.Builder) builder;
		super.builderPostCreate(conversationBuilder.getWrappedBuilder(), newResume);
		// A resume id takes precedence over the stored start id.
		if (newResume != null)
			conversationBuilder.setStartId(newResume);
		else
			conversationBuilder.setStartId(mNextStartId);
	}

	@Override
	public void loadInBuilder(LoadedTouits.Builder builder) throws Exception {
		HashMap<String, Boolean> idTouit = new HashMap<>();

		AppLogger.getInstance().verbose("PlumeSocial", "Thread Conversation from ID "+mNextStartId+" using account: "+mAccount);

		final LoadedTouitsConversation memTouitsConversation = getLoadedTouitsWithType(LoadedTouitsConversation.class);
		final LoadedTouitsConversation.Builder builderConversation = (LoadedTouitsConversation.Builder) builder.findLoadedTouitsBuilderByClass(LoadedTouitsConversation.Builder.class);


		TouitId<TwitterNetwork> startId;
		// The start id is read from the conversation result currently loaded, not from
		// mNextStartId. It therefore depends on builderPostCreate having set it.
		startId = memTouitsConversation.getStartId();

		// copy the touits already in memory into the new builder and remember their IDs
		LoadedTouitsInMemory memTouits = getLoadedTouitsWithType(LoadedTouitsInMemory.class);
		LoadedTouitsInMemory.Builder inMemoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);
		if (memTouits != null) {
			inMemoryBuilder.addTouits(memTouits.touits);
			for (Object loadedTouit : memTouits.touits) {
				TimeStampedTouit touit = (TimeStampedTouit) loadedTouit;
				idTouit.put((touit.getId()).getString(), Boolean.TRUE);
			}
		}

		inMemoryBuilder.filterEnabled = false;

		try {
			// The start id is consumed here, so the result being built carries none unless it is
			// set again. No further pages are reported.
			builderConversation.setStartId(null);
			builder.setHasMore(false);

			if (startId != null)
			{
				TouitTweet touit = null;
				// The local source is tried first, and the client is only used when it has no
				// copy.
				if (mDB != null)
					touit = (TouitTweet) mDB.getTouit(startId);

				if (touit == null)
					touit = mAccount.getClient().getTweet(startId);

				if (touit != null) {
					TouitTweet correctStartTouit = touit;
					// Walks up the parents. For example, if start C replies to B and B replies to
					// A, then B and then A are fetched from the network and added, and the walk
					// stops when A has no valid reply-to id or a parent fails to load.
					while (correctStartTouit.getReplyto() != null && !correctStartTouit.getReplyto().isInvalid()) {
						TouitTweet replyTouit = mAccount.getClient().getTweet(correctStartTouit.getReplyto());
						if (replyTouit != null) {
							if (!idTouit.containsKey(String.valueOf(replyTouit.getId().id)))
							{
								inMemoryBuilder.addTouit(replyTouit);
								idTouit.put(String.valueOf(replyTouit.getId().id), Boolean.TRUE);
							}
							correctStartTouit = replyTouit;
						} else {
							// the parent tweet could not be loaded, stop walking up the thread
							break;
						}
					}

					if (!idTouit.containsKey(String.valueOf(touit.getId().id)))
					{
						inMemoryBuilder.addTouit(touit);
						idTouit.put(String.valueOf(touit.getId().id), Boolean.TRUE);
					}

					// The first search targets replies to the start tweet's author. Each later
					// search uses the author of the last new tweet found, while the since id stays
					// at the start tweet. The loop ends when a search adds nothing new.
					TouitTweet touitLoop = loadMore(touit, touit, idTouit, inMemoryBuilder, touit.getSender().getScreenName());

					while (touitLoop != null) {
						touitLoop = loadMore(touit, touitLoop, idTouit, inMemoryBuilder, touitLoop.getSender().getScreenName());
					}
				}
			}

		} finally {
			mAccount.setCanShowRateLimit();
		}
	}

	/**
	 * Runs one search in a throwaway paged builder, 100 per page, starting from the start tweet's
	 * id with stopsAtSinceId set, and passes 6 to loadAllNeededPages. It returns the last new
	 * tweet in iteration order, or null if nothing new was found or the search threw, since
	 * exceptions are printed and swallowed.
	 */
	private TouitTweet loadMore(TouitTweet correctStartTouit, TouitTweet lastTweet, HashMap<String, Boolean> idTouit, LoadedTouitsInMemory.Builder inMemoryBuilder, String username) {
		TouitTweet result = null;

		UpdateThreadTwitter.PagedJSONTweetBuilder resultPage;
		resultPage = new UpdateThreadTwitter.PagedJSONTweetBuilder(new LoadedTouitsHasMore.Builder<>(new LoadedTouitsInMemory.Builder<>(TouitList.SortOrder.SORT_NONE)));

		ListPagingTwitterPage.Builder newCurrentPageBuilder;

		newCurrentPageBuilder = new ListPagingTwitterPage.Builder();
		newCurrentPageBuilder.setAmountPerPage(100);
		newCurrentPageBuilder.setSinceId(correctStartTouit.getId()).setStopsAtSinceId(true);

		resultPage.setResumePage(newCurrentPageBuilder.create());


		try {
			repliesLoader.loadAllNeededPages(resultPage, "to:" + username, 6);

			final LoadedTouitsInMemory.Builder bMemory = resultPage.findLoadedTouitsBuilderByClass(LoadedTouitsInMemory.Builder.class);
			final LoadedTouitsInMemory<TwitterNetwork> memLoaded = bMemory.buildWith((LoadedTouits) null);

			for (final TimeStampedTouit tTweet : memLoaded ) {
				if (!idTouit.containsKey(tTweet.getId().getString())) {
					inMemoryBuilder.addTouit(tTweet);
					result = ((TouitTweet) tTweet);
					idTouit.put(tTweet.getId().getString(), Boolean.TRUE);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * The String argument carries the whole search query, such as "to:name", and is passed to
	 * searchTweets as given.
	 */
	final private PageLoader<ListPagingTwitterPage, String> repliesLoader = new PageLoader<ListPagingTwitterPage, String>() {
		@Override
		public ListPagingTwitterPage loadPage(LoadedTouits.Builder resultsBuilder, ListPagingTwitterPage currentPage, String username) throws Exception {
			return mAccount.getClient().searchTweets(resultsBuilder, username, currentPage, false);
		}
	};

	/**
	 * Wraps the loaded tweets so that the conversation's start id is stored alongside them.
	 */
	static class LoadedTouitsConversation extends LoadedTouitsWrapper<LoadedTouitsConversation.Builder, TwitterNetwork> {

		private final TouitId<TwitterNetwork> startId;
		private LoadedTouitsConversation(final LoadedTouits<?, TwitterNetwork> wrapped, final LoadedTouits.Builder<?, TwitterNetwork> sourceBuilder, TouitId<TwitterNetwork> startId) {
			super(wrapped, sourceBuilder);
			this.startId = startId;
		}

		@Override
		public Builder toBuilder() {
			return new Builder(this);
		}

		@Override
		public Builder toParcelable() {
			return new Builder(wrapped.toParcelable());
		}

		TouitId<TwitterNetwork> getStartId() {
			return startId;
		}

		static class Builder extends LoadedTouitsWrapper.Builder<LoadedTouitsConversation, TwitterNetwork> {

			private TouitId<TwitterNetwork> startId;
			public Builder(LoadedTouits.Builder sourceBuilder) {
				super(sourceBuilder);
			}
			private Builder(final LoadedTouitsConversation sourceBuilder) {
				super(sourceBuilder);
			}
			/**
			 * Reads in the order writeToParcel writes: parent state first, then the start id.
			 */
			protected Builder(Parcel in) {
				super(in);
				startId = in.readParcelable(TouitId.class.getClassLoader());
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				super.writeToParcel(dest, flags);
				dest.writeParcelable(startId, 0);
			}

			@Override
			protected LoadedTouitsConversation buildFromWrappedBuilder(LoadedTouits<?, TwitterNetwork> wrapped, LoadedTouits.Builder<?, TwitterNetwork> builder) {
				// Captures the builder's start id at build time, so later setStartId calls do not
				// change results already built.
				return new LoadedTouitsConversation(wrapped, builder, this.startId);
			}

			public Builder setStartId(TouitId<TwitterNetwork> newId) {
				this.startId = newId;
				return this;
			}

			public static final Parcelable.Creator<LoadedTouitsConversation.Builder> CREATOR = new Parcelable.Creator<LoadedTouitsConversation.Builder>() {
				public LoadedTouitsConversation.Builder createFromParcel(Parcel in) {
					return new LoadedTouitsConversation.Builder(in);
				}

				public LoadedTouitsConversation.Builder[] newArray(int size) {
					return new LoadedTouitsConversation.Builder[size];
				}
			};
		}
	}

}
