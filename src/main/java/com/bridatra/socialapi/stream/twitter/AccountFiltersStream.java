package com.bridatra.socialapi.stream.twitter;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.stream.StreamItem;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.galdenix.twitter.stream.AbstractUserStream;
import com.galdenix.twitter.stream.FilterStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stream responsible to get all search on a account and dispatch the touit to the Search stream
 */
public final class AccountFiltersStream extends AbstractTwitterStream {

	private final List<SearchFilter> filters = new CopyOnWriteArrayList<>();
	
	AccountFiltersStream(TwitterAccount account) {
		super(account);
	}
	
	@Override
	public final void onTouit(StreamItem source, TimeStampedTouit t) {
		for (SearchFilter f : this.filters) {
			// Retweets skip filters that do not accept them.
			if (!f.retweets && ((TouitTweet)t).getRetweeter()!=null) continue;
			if (t.getText().toLowerCase(SocialApi.getContext().getResources().getConfiguration().locale).contains(f.text)) {
				f.stream.offerTouit(t);
			}
		}
	}

	@Override
	protected final AbstractUserStream createStream() {
		// The stream is built from the filter texts at creation time, so a new text needs a
		// restart.
		ArrayList<String> texts = new ArrayList<>(this.filters.size());
		for (SearchFilter f : this.filters) texts.add(f.text);
		return new FilterStream(this.account.getClient(), texts);
	}

	/**
	 * Add a search to this stream
	 * If its text is not searched yet and streaming is wanted, the stream is restarted
	 * 
	 * @param filter the search to add
	 */
	public final void addFilter(SearchFilter filter) {
		if (filter == null) return;

		boolean newFilter = true;
		for (SearchFilter f : this.filters) {
			// Duplicate texts are still added but do not restart the stream, since the tracked
			// words stay the same.
			if (f.text.equalsIgnoreCase(filter.text)) {
				newFilter = false;
				break;
			}
		}

		this.filters.add(filter);
		if (newFilter && wantStreaming.get()) {
			this.backoff.scheduleRestart(0L);
		}
	}

	/**
	 * Remove a search from this stream
	 * If no search is left on this stream, the stream will stop
	 * 
	 * @param filter the search to remove
	 */
	public final void removeFilter(SearchFilter filter) {
		this.filters.remove(filter);
		// Removing the last search stops streaming.
		if (this.filters.isEmpty())
			pause();
	}

	@Override
	public final void setState(int iconResId, boolean userColorFilter) {}

	@Override
	protected final void startForcedRestUpdate() {
	}

	@Override
	public final void startDelayed(int after) {
		// NOP
	}

	@Override
	public final String toString() {
		return "AccountFiltersStream:"+this.account.getUser().getScreenName()+":"+this.filters;
	}
}
