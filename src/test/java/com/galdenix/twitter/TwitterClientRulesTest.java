/*
 * Checks TwitterClient against a local server. It covers the method, URI, host and Accept header
 * of built requests, the argument checks of buildApiRequest, how error answers turn into
 * TwitterException, and how RateLimitWall holds back an exhausted GET endpoint. setUp starts the
 * server, sets the RestServer preference to localhost, and creates the account and client each
 * test uses. Requests are built with buildRequest, buildPostRequest or buildApiRequest and run
 * through the static TwitterClient.execute.
 */
package com.galdenix.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.StandInAccount;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.galdenix.twitter.core.RateLimitException;
import com.galdenix.twitter.core.RateLimitWall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.tophe.UriParams;
import co.tophe.body.HttpBodyUrlEncoded;
import co.tophe.parser.BodyToString;
import twitterstandin.TwitterStandIn;

/**
 * TwitterClient's request rules (host, version, body or query, Accept), its error answers as
 * TwitterException with the Twitter code, and the rate-limit wall, against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class TwitterClientRulesTest {

	private TwitterClient client;
	private TwitterAccount account;

	@Before
	public void setUp() throws Exception {
		TwitterStandIn.start(0);
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		account = new TwitterAccount(new UserTwitter(1L, "standin", null, null), StandInAccount.TOKEN, "standin-secret");
		client = account.getClient();
	}

	/**
	 * Builds a handler that returns the raw body as a String; requests built with it send the
	 * Accept value text/html;charset=utf-8, as the POST test shows.
	 */
	private static TwitterResponseHandler<String> text() {
		return new TwitterResponseHandler<String>(BodyToString.INSTANCE);
	}

	@Test
	public void getPutsParametersInTheQueryOfTheVersionedPathOnTheSetHost() {
		UriParams params = new UriParams();
		params.add("screen_name", "friend");
		// With a UriParams and no page, buildRequest makes a GET whose parameters end up in the
		// query string.
		HttpTwitterRequest<?> request = client.buildRequest("users/show", TwitterClient.EndpointKind.apiKind, params, null, TwitterClient.userFullParser);
		assertEquals("GET", request.getHttpMethod());
		// The path gets the 1.1 version prefix and a .json suffix, so users/show becomes
		// /1.1/users/show.json on the host from the RestServer preference.
		assertEquals("https://localhost/1.1/users/show.json?screen_name=friend", request.getUri().toString());
		// With userFullParser as the handler, the Accept header asks for application/json.
		assertEquals("application/json", header(request, "Accept"));
	}

	@Test
	public void postPutsParametersInTheBodyNotTheQuery() {
		HttpBodyUrlEncoded body = new HttpBodyUrlEncoded();
		body.add("status", "hi");
		HttpTwitterRequest<?> request = client.buildPostRequest("statuses/update", TwitterClient.EndpointKind.apiKind, body, text());
		assertEquals("POST", request.getHttpMethod());
		assertNull(request.getUri().getQuery());
		// Reference equality shows that the request holds the very body object passed in.
		assertTrue(request.getBodyParameters() == body);
		// a raw text answer keeps the HTML accept type
		assertEquals("text/html;charset=utf-8", header(request, "Accept"));
	}

	@Test
	public void wrongParameterKindsAreRefusedAndDeleteWinsOverPost() {
		try {
			// Passing UriParams where the flags ask for a POST, or a body where they ask for a
			// GET, throws IllegalArgumentException while the request is being built.
			client.buildApiRequest(false, true, "statuses/update", TwitterClient.EndpointKind.apiKind, new UriParams(), text());
			fail("a POST with query parameters");
		} catch (IllegalArgumentException expected) {
		}
		try {
			client.buildApiRequest(false, false, "users/show", TwitterClient.EndpointKind.apiKind, new HttpBodyUrlEncoded(), text());
			fail("a GET with body parameters");
		} catch (IllegalArgumentException expected) {
		}
		// Null parameters pass both checks, and with both flags true the method is DELETE rather
		// than POST.
		assertEquals("DELETE", client.buildApiRequest(true, true, "x", TwitterClient.EndpointKind.apiKind, null, text()).getHttpMethod());
	}

	@Test
	public void withoutAHostSettingEachKindGoesToItsTwitterHost() {
		// An empty RestServer value makes each EndpointKind use its own Twitter host: uploadKind
		// goes to the upload host, streamKind to the stream host and apiKind to the api host.
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "").commit();
		assertEquals("upload.twitter.com", client.buildPostRequest("media/upload", TwitterClient.EndpointKind.uploadKind, null, text()).getUri().getHost());
		assertEquals("stream.twitter.com", client.buildRequest("statuses/filter", TwitterClient.EndpointKind.streamKind, null, null, text()).getUri().getHost());
		assertEquals("api.twitter.com", client.buildRequest("users/show", TwitterClient.EndpointKind.apiKind, null, null, text()).getUri().getHost());
	}

	@Test
	public void anErrorAnswerBecomesATwitterExceptionWithTheTwitterCode() throws Exception {
		try {
			// An unknown path gets a 404 whose body carries Twitter error code 34, and the
			// exception does not mark the failure as temporary.
			TwitterClient.execute(client.buildRequest("no/such/endpoint", TwitterClient.EndpointKind.apiKind, null, null, text()));
			fail("404 expected");
		} catch (TwitterException e) {
			assertEquals(404, e.getStatusCode());
			assertEquals(34, e.getTwitterError().errorCode);
			assertFalse(e.isTemporaryFailure());
		}
		// an unfavorite of a tweet never favorited: 404 with code 144
		HttpBodyUrlEncoded body = new HttpBodyUrlEncoded();
		body.add("id", "1000");
		try {
			TwitterClient.execute(client.buildPostRequest("favorites/destroy", TwitterClient.EndpointKind.apiKind, body, text()));
			fail("404 expected");
		} catch (TwitterException e) {
			assertEquals(144, e.getTwitterError().errorCode);
			assertEquals("No status found with that ID.", e.getTwitterError().errorMessage);
		}
	}

	@Test
	public void aGetRecordsItsLimitAndAnExhaustedEndpointIsRefusedWithoutCallingTheServer() throws Exception {
		UriParams params = new UriParams();
		params.add("screen_name", "friend");
		HttpTwitterRequest<?> request = client.buildRequest("users/show", TwitterClient.EndpointKind.apiKind, params, null, text());
		TwitterClient.execute(request);
		// Rate-limit entries are keyed by account name and request path joined with "::", so each
		// account and endpoint pair has its own count.
		String key = account.getAccountName() + "::/1.1/users/show.json";
		// After one call the wall records 899 calls left out of a limit of 900 for this key.
		assertEquals(899, RateLimitWall.getInstance().apiConfig().getConfig(key).getRemains());
		assertEquals(900, RateLimitWall.getInstance().apiConfig().getConfig(key).getLimit());

		// updateConfig takes the key, limit, calls left and a reset time in epoch seconds. Zero
		// calls left with a reset 600 seconds ahead makes the endpoint exhausted.
		RateLimitWall.getInstance().apiConfig().updateConfig(key, 900, 0, System.currentTimeMillis() / 1000 + 600);
		try {
			// For the exhausted GET, execute throws RateLimitException instead of returning an
			// answer.
			TwitterClient.execute(client.buildRequest("users/show", TwitterClient.EndpointKind.apiKind, params, null, text()));
			fail("the wall lets an exhausted endpoint through");
		} catch (RateLimitException expected) {
		}
		// a POST is never held by the wall of a GET
		RateLimitWall.getInstance().apiConfig().updateConfig(account.getAccountName() + "::/1.1/statuses/update.json", 900, 0,
				System.currentTimeMillis() / 1000 + 600);
		HttpBodyUrlEncoded body = new HttpBodyUrlEncoded();
		body.add("status", "through the wall");
		// The answer echoes the posted status, showing the POST reached the server even though its
		// own key has 0 calls left.
		assertTrue(TwitterClient.execute(client.buildPostRequest("statuses/update", TwitterClient.EndpointKind.apiKind, body, text())).contains("through the wall"));
		// once the reset time is past, the endpoint gets its calls back
		RateLimitWall.getInstance().apiConfig().updateConfig(key, 900, 0, System.currentTimeMillis() / 1000 - 1);
		// Minus 1 puts the reset just behind the current second; the answer containing friend
		// shows the GET reached the server again.
		assertTrue(TwitterClient.execute(client.buildRequest("users/show", TwitterClient.EndpointKind.apiKind, params, null, text())).contains("friend"));
	}

	private static String header(HttpTwitterRequest<?> request, String name) {
		// Header names are compared ignoring case, the first match wins, and null means the
		// request has no such header.
		for (co.tophe.Header h : request.getAllHeaders())
			if (h.getName().equalsIgnoreCase(name))
				return h.getValue();
		return null;
	}
}
