package com.bridatra.touiteur.loaders;

import androidx.loader.content.Loader;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.Touiteur;

/**
 * Loads, on the calling thread, the tweets a tweet answers: the tweet it replies to, the one that
 * one replies to, and so on, as far as they are in the database and up to a maximum. Meant for a
 * {@link com.bridatra.socialapi.TouitListInstantLoad}, which gets the result as soon as loading
 * starts.
 */
public class TweetConversationImmediateLoader extends Loader<LoadedTouits.Builder> {

	private final TouitTweet touit;
	private final int maxTouits;

	/**
	 * @param touit the tweet whose earlier conversation is loaded, it is not part of the result
	 * @param maxTouits the most tweets loaded
	 */
	public TweetConversationImmediateLoader(TouitTweet touit, int maxTouits) {
		super(Touiteur.appContext);
		this.touit = touit;
		this.maxTouits = maxTouits;
	}

	@Override
	protected void onStartLoading() {
		// Newest first, so the tweet directly replied to comes before its own parents.
		LoadedTouits.Builder builder = new LoadedTouitsInMemory.Builder<TwitterNetwork>(TouitList.SortOrder.NEWER_FIRST);
		// Without a tweet, or when it answers nothing, an empty builder is still delivered, so the
		// receiver always gets a result.
		if (touit != null && touit.getReplyto() != null) {
			// The thread starts at the replied-to tweet, which keeps the tweet itself out.
			TouitDatabase.getInstance().loadThread(builder, maxTouits, touit.getReplyto());
		}
		deliverResult(builder);
	}

	@Override
	protected void onForceLoad() {
		// A forced load works the same way, synchronously on the calling thread.
		onStartLoading();
	}
}
