/*
 * Posts three tweets to a local server, then loads home-timeline pages two at a time through
 * ListPagingTwitterPage. Each load checks the request's query, the tweet ids collected so far and
 * the page handed back for the next call. The load helper builds each request, records its query
 * string and executes it. The touits builder is shared across both loads, so the second call can
 * be checked for tweets it added.
 */
package com.galdenix.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.StandInAccount;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import co.tophe.UriParams;
import co.tophe.body.HttpBodyUrlEncoded;
import co.tophe.parser.BodyToString;
import twitterstandin.TwitterStandIn;

/**
 * Timeline paging: the page asks since_id/max_id/count, the next page goes below the oldest tweet
 * read, the boundary tweet max_id returns again is dropped, and paging stops at since_id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class TimelinePagingTest {

	@Test
	public void pagesGoDownFromTheNewestToSinceIdWithoutRepeatingATweet() throws Exception {
		TwitterStandIn.start(0);
		// An empty or set RestServer preference decides where the client sends requests; localhost
		// routes them to the local server started just above.
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		TwitterAccount account = new TwitterAccount(new UserTwitter(1L, "standin", null, null), StandInAccount.TOKEN, "standin-secret");
		TwitterClient client = account.getClient();
		// The three posts are made in order A, B, C, and each id is read from the post's answer.
		long a = post(client, "paging A"), b = post(client, "paging B"), c = post(client, "paging C");

		ListPagingTwitterPage.Builder builder = new ListPagingTwitterPage.Builder();
		builder.setAmountPerPage(2);
		builder.setSinceId(TweetId.fromId(a));
		builder.setStopsAtSinceId(true);
		// The page asks for 2 tweets at a time above A's id, and setStopsAtSinceId makes reaching
		// A end the paging.
		ListPagingTwitterPage page = builder.create();
		LoadedTouitsInMemory.Builder<Object> touits = new LoadedTouitsInMemory.Builder<Object>(TouitList.SortOrder.NEWER_FIRST);
		List<String> queries = new ArrayList<String>();

		ListPagingTwitterPage next = load(client, page, touits, queries);
		// The first request carries no max_id, so it starts at the newest tweets; C and B come
		// back newest first.
		assertEquals("count=2&since_id=" + a, queries.get(0));
		assertEquals(ids(c, b), ids(touits));
		// The page returned for the next call has its max_id set to the oldest id read so far, B.
		assertEquals(TweetId.fromId(b), next.getMaxId());

		// max_id is inclusive: B comes back and is dropped; A is since_id: the end
		assertNull(load(client, next, touits, queries));
		// The second query keeps since_id and adds the previous page's max_id. The collected ids
		// stay C, B, and null from load means there is no further page.
		assertEquals("count=2&since_id=" + a + "&max_id=" + b, queries.get(1));
		assertEquals(ids(c, b), ids(touits));
	}

	private static ListPagingTwitterPage load(TwitterClient client, ListPagingTwitterPage page, LoadedTouitsInMemory.Builder<Object> touits,
			List<String> queries) throws Exception {
		// FavoritesTransform is given both the page and the shared touits builder, so each load
		// adds its tweets to the same list. The value execute returns is the next
		// ListPagingTwitterPage.
		com.bridatra.http.twitter.HttpTwitterRequest<ListPagingTwitterPage> request = client.buildRequest("statuses/home_timeline",
				TwitterClient.EndpointKind.apiKind, new UriParams(), page,
				new TwitterResponseHandler<ListPagingTwitterPage>(client.new FavoritesTransform<ListPagingTwitterPage>(page, touits)));
		// The query is recorded before executing, so it can be compared even for the call that
		// ends the paging.
		queries.add(request.getUri().getQuery());
		return TwitterClient.execute(request);
	}

	private static long post(TwitterClient client, String status) throws Exception {
		HttpBodyUrlEncoded body = new HttpBodyUrlEncoded();
		body.add("status", status);
		String json = TwitterClient.execute(client.buildPostRequest("statuses/update", TwitterClient.EndpointKind.apiKind, body,
				new TwitterResponseHandler<String>(BodyToString.INSTANCE)));
		// The new tweet's id is read as a long from the "id" field of the JSON answer to
		// statuses/update.
		return JsonParser.parseString(json).getAsJsonObject().get("id").getAsLong();
	}

	/**
	 * Turns raw ids into TweetId values in the order given, for comparison with the collected
	 * list.
	 */
	private static List<TweetId> ids(long... ids) {
		List<TweetId> result = new ArrayList<TweetId>();
		for (long id : ids)
			result.add(TweetId.fromId(id));
		return result;
	}

	/**
	 * Reads ids in the builder's stored order, which is newest first since the builder was created
	 * with NEWER_FIRST.
	 */
	private static List<Object> ids(LoadedTouitsInMemory.Builder<Object> touits) {
		List<Object> result = new ArrayList<Object>();
		for (TimeStampedTouit<Object> t : touits.touits)
			result.add(t.getId());
		return result;
	}
}
