/*
 * Checks ValvonexBanner loads through the mediator against a local ad server that fills only ZONE.
 * setUp points HTTPS and SdkConfig at that server. load() puts a new banner in a fresh content
 * view and waits for its listener. It then takes the markup from the banner's web view and
 * destroys the banner. The tests cover a fill, a no-fill, a token reused across two requests, and
 * AppLovinCustomEvent driven through proxy listeners.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.valvonex.adserver.AdServerStandIn;
import com.valvonex.sdk.customevent.AppLovinCustomEvent;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.util.SdkConfig;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A banner asks the ad server stand-in for its zone; the returned valvonex ad goes through the
 * mediator to its custom event (ValvonexCustomEventBanner), which renders it in the banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValvonexBannerMediationTest.PageLoadingWebView.class)
public class ValvonexBannerMediationTest {

    /**
     * Only this zone is filled, so ZONE + 1 gets no fill.
     */
    private static final int ZONE = 101;

    /** Robolectric's WebView renders nothing; this one reports each page as loaded, as a device does. */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The page-load client callbacks run before the data is recorded, and the super call
            // still records it for load() to read.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    private AdServerStandIn server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new AdServerStandIn().fillZone(ZONE).start();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        SdkConfig.setHost(server.host());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Either callback counts the latch down, so load() stops waiting on success or failure; the
     * atomics let the test thread read what the listener set.
     */
    private static final class Outcome extends ValvonexBannerListener {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<ValvonexBanner> loaded = new AtomicReference<>();
        final AtomicReference<Reason> failed = new AtomicReference<>();
        String shownMarkup = null;

        @Override
        public void onAdLoaded(ValvonexBanner banner) {
            loaded.set(banner);
            done.countDown();
        }

        @Override
        public void onAdFailed(ValvonexBanner banner, Reason error) {
            failed.set(error);
            done.countDown();
        }
    }

    private Outcome load(int zone) throws InterruptedException {
        return load(zone, null);
    }

    private Outcome load(int zone, String requestToken) throws InterruptedException {
        ValvonexBanner banner = new ValvonexBanner(activity);
        banner.setRequestToken(requestToken);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        container.addView(banner);
        Outcome outcome = new Outcome();
        banner.setAdListener(outcome);
        banner.loadAd(zone);
        // Each round moves the looper clock 50 ms, so delayed tasks run, and sleeps 20 ms for
        // network threads; 300 rounds give about 15 seconds.
        for (int i = 0; i < 300 && outcome.done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The web view sits one level down, in a ViewGroup the banner holds; any other layout
        // leaves shownMarkup null.
        if (banner.getChildCount() == 1 && banner.getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) banner.getChildAt(0)).getChildAt(0) instanceof WebView) {
            WebView webView = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
            outcome.shownMarkup = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        }
        // The banner is destroyed before returning, so none outlives its load.
        banner.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @Test
    public void aFilledZoneLoadsTheBannerThroughItsCustomEvent() throws Exception {
        Outcome outcome = load(ZONE);

        assertNull(outcome.failed.get());
        assertTrue(outcome.loaded.get() != null);
        assertTrue(outcome.shownMarkup.contains("Local test ad"));
        assertEquals(1, server.adRequests().size());
        assertEquals(String.valueOf(ZONE), server.adRequests().get(0).get("zid"));
        assertEquals("inline", server.adRequests().get(0).get("device_placement"));
    }

    @Test
    public void anEmptyZoneFailsWithNoFill() throws Exception {
        Outcome outcome = load(ZONE + 1);

        assertSame(Reason.NO_FILL, outcome.failed.get());
        assertNull(outcome.loaded.get());
    }

    @Test
    public void aSecondRequestWithTheSameTokenIsRefusedAsCircular() throws Exception {
        Outcome first = load(ZONE, "token-from-mediation");
        Outcome second = load(ZONE, "token-from-mediation");

        assertTrue(first.loaded.get() != null);
        assertSame(Reason.CIRCULAR_REQUEST, second.failed.get());
        // The refused second request never reaches the server.
        assertEquals(1, server.adRequests().size());
    }

    /**
     * The AppLovin custom event loads MAX's banner at show time (MAX's network here: Valvonex's
     * adapter for this zone); once loaded it goes in the banner view and the show is reported.
     */
    @Test
    public void theAppLovinCustomEventShowsMaxsBannerInTheBannerView() throws Exception {
        // A system property is process-wide, so the finally block clears it.
        System.setProperty("applovin.standin.network", "com.valvonex.sdk.customevent.AppLovinValvonexCustomEvent,7," + ZONE);
        final AtomicReference<String> shown = new AtomicReference<>();
        ClassLoader loader = getClass().getClassLoader();
        // The proxies implement the listener interfaces without naming their methods; loads
        // ignores every call.
        CustomEventLoadListener loads = (CustomEventLoadListener) Proxy.newProxyInstance(loader,
                new Class<?>[] {CustomEventLoadListener.class}, (proxy, method, args) -> null);
        CustomEventShowListener shows = (CustomEventShowListener) Proxy.newProxyInstance(loader,
                new Class<?>[] {CustomEventShowListener.class}, (proxy, method, args) -> {
                    // Only the first callback's name is kept, so a later one cannot overwrite it.
                    shown.compareAndSet(null, method.getName());
                    return null;
                });
        Map<String, Object> extras = new HashMap<>();
        extras.put("valvonexAdWidth", 320.0);
        extras.put("valvonexAdHeight", 50.0);
        FrameLayout bannerView = new FrameLayout(activity);
        activity.setContentView(bannerView);
        AppLovinCustomEvent customEvent = AppLovinCustomEvent.getInstance(null);
        try {
            customEvent.loadBannerAd(activity, loads, "{\"adUnitId\":\"unit\"}", extras, null);
            customEvent.showBannerAd(bannerView, shows);
            // Up to 600 rounds, about 30 seconds of looper time.
            for (int i = 0; i < 600 && shown.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertEquals("onAdShown", shown.get());
            // The shown banner is the banner view's only child.
            assertEquals(1, bannerView.getChildCount());
        } finally {
            System.clearProperty("applovin.standin.network");
            customEvent.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
