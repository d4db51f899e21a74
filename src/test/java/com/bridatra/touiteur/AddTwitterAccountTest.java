package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.bridatra.socialapi.twitter.TwitterAccount;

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
		TwitterStandIn.start(0);
		AccountRegistry.getInstance().waitForDataLoaded();
		ActivityController<AddTwitterAccount> controller = Robolectric.buildActivity(AddTwitterAccount.class, AddTwitterAccount.createIntent(RuntimeEnvironment.getApplication())).setup();
		AddTwitterAccount activity = controller.get();
		WebView webview = activity.findViewById(R.id.webTwitter);
		waitFor(() -> shadowOf(webview).getLastLoadedUrl() != null);

		// the authorize page agrees at once and sends the browser to the callback
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webview).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, page.getHeaderField("Location")));

		waitFor(activity::isFinishing);
		TwitterAccount account = AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, "standin");
		assertNotNull(account);
		assertTrue(AccountRegistry.getInstance().countAuthorizedAccounts(TwitterAccount.class) > 0);
		controller.pause().stop().destroy();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
