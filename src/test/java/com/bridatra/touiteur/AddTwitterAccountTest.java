/*
 * Drives AddTwitterAccount through the whole OAuth sign-in against TwitterStandIn and checks the
 * result in AccountRegistry and TouitDatabase. signIn starts the server and waits for the registry
 * to load. It then opens the activity, follows the authorize page's redirect by hand into the
 * WebView client, and returns the added account once the activity finishes. homeTimeline reads the
 * first stored page of the account back as text. waitFor pumps the main looper between checks, so
 * work posted to the main thread runs while the test waits.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitListDBTweets;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterTouitPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class AddTwitterAccountTest {

	@Test
	public void theSignInFlowAddsTheAccount() throws Exception {
		assertNotNull(signIn());
		assertTrue(AccountRegistry.getInstance().countAuthorizedAccounts(TwitterAccount.class) > 0);
	}

	@Test
	public void theAddedAccountReadsItsHomeTimelineThroughItsClient() throws Exception {
		TwitterAccount account = signIn();
		// The reload fills the database in the background, so the next line polls for the text
		// instead of reading the timeline at once.
		RestUpdateManager.instance.reload(true, false, false);
		waitFor(() -> homeTimeline(account).contains("Hello from the Twitter stand-in"));
		assertTrue(homeTimeline(account).contains("Hello from the Twitter stand-in"));
	}

	/** Signs in through the activity: request token, the authorize page's redirect, access token. */
	private static TwitterAccount signIn() throws Exception {
		TwitterStandIn.start(0);
		// Waiting here means the registry has finished loading before the activity adds to it and
		// before the lookup at the end reads it.
		AccountRegistry.getInstance().waitForDataLoaded();
		ActivityController<AddTwitterAccount> controller = Robolectric.buildActivity(AddTwitterAccount.class, AddTwitterAccount.createIntent(RuntimeEnvironment.getApplication())).setup();
		AddTwitterAccount activity = controller.get();
		WebView webview = activity.findViewById(R.id.webTwitter);
		// The WebView gets a URL only after the activity has its request token, so a non-null last
		// URL means the authorize page can be requested.
		waitFor(() -> shadowOf(webview).getLastLoadedUrl() != null);

		// the authorize page agrees at once and sends the browser to the callback
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webview).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read. The Location
		// is then handed to shouldOverrideUrlLoading as the WebView would hand it over, and true
		// means the client took the callback itself.
		page.setInstanceFollowRedirects(false);
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, page.getResponseCode());
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, page.getHeaderField("Location")));

		waitFor(activity::isFinishing);
		// The activity is torn down before the registry is read, so none of its lifecycle
		// callbacks outlive the sign-in.
		controller.pause().stop().destroy();
		// This returns null if no account with screen name "standin" was added, and the first test
		// asserts that it is not null.
		return AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, "standin");
	}

	private static String homeTimeline(TwitterAccount account) {
		// The builder holds at most 10 touits, newest first. loadTouitsPage fills it from offset 0
		// with the account's tweets of the normal load types.
		LoadedTouitsInMemory.Builder<?> page = new LoadedTouitsInMemory.Builder<>(TouitList.SortOrder.NEWER_FIRST, 10);
		TouitDatabase.getInstance().loadTouitsPage(page, 0, 10, account, TouitListDBTweets.TYPES_LOAD_NORMAL, new TwitterTouitPool());
		LoadedTouits touits = page.buildWith(null);
		StringBuilder texts = new StringBuilder();
		// The texts are joined one per line, so a caller can search the whole page with a single
		// contains.
		for (int i = 0; i < touits.size(); i++)
			texts.append(((TimeStampedTouit<?>) touits.get(i)).getText()).append('\n');
		return texts.toString();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polling gives up after 10 seconds without failing, and the caller's assertion decides.
		// Each round advances the main looper by 100 ms and sleeps 20 ms, so background threads
		// also get to run; 10 s allows at most about 83 rounds of 120 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
