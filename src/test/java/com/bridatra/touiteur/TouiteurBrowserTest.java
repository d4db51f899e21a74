/*
 * Starts TouiteurBrowser with the intent from its own newIntent factory, then checks through
 * Robolectric's WebView shadow that the URL the webview last loaded is the one passed in.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class TouiteurBrowserTest {

	@Test
	public void theInternalBrowserShowsThePageItIsStartedWith() {
		TouiteurBrowser browser = Robolectric.buildActivity(TouiteurBrowser.class, TouiteurBrowser.newIntent("http://localhost:8080/page")).setup().get();
		WebView webview = browser.findViewById(R.id.webview);
		assertEquals("http://localhost:8080/page", shadowOf(webview).getLastLoadedUrl());
	}
}
