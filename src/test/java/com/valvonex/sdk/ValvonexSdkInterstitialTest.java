/*
 * Checks three paths of the SDK against a local HTTPS ad server: init followed by an interstitial
 * load, a full-screen activity started with cache keys that match nothing, and an MRAID renderer's
 * cleanup. Each test gets a new server with its zone filled, installs the server's socket factory
 * as the HttpsURLConnection default and points SdkConfig at its host. Callbacks count down
 * CountDownLatch objects, which await waits on by advancing the main looper.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.valvonex.adserver.AdServerStandIn;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.mraid.MraidAdRenderer;
import com.valvonex.sdk.util.SdkConfig;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK initializes against the config stand-in; an interstitial then loads through the
 * mediator and its custom event (ValvonexCustomEventInterstitial). Interstitials need an
 * initialized SDK, and the SDK can be initialized once per process, so both run in one test.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvonexSdkInterstitialTest {

    /**
     * The same zone id is filled on the server and requested by loadAd.
     */
    private static final int ZONE = 201;

    private AdServerStandIn server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new AdServerStandIn().fillZone(ZONE).start();
        // The default SSL socket factory of HttpsURLConnection applies to the whole process, so
        // HTTPS connections opened later use the server's client factory. Nothing resets it after
        // the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        SdkConfig.setHost(server.host());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Advances the main looper clock by 50 ms and sleeps 20 ms per round, at most 300 rounds,
     * until the latch opens. It returns without failing on timeout, so callers assert the latch
     * count themselves.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 300 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void anInitializedSdkLoadsAnInterstitialThroughItsCustomEvent() throws Exception {
        final CountDownLatch initDone = new CountDownLatch(1);
        final AtomicReference<Reason> initFailure = new AtomicReference<>();
        // Both callbacks count the latch down, so await also ends on failure, and initFailure
        // tells the two outcomes apart.
        ValvonexSdk.init(activity.getApplicationContext(), 7, new ValvonexSdkListener() {
            @Override
            public void onSdkInitialized() {
                initDone.countDown();
            }

            @Override
            public void onSdkFailedToInitialize(Reason reason) {
                initFailure.set(reason);
                initDone.countDown();
            }
        });
        await(initDone);
        assertNull(initFailure.get());
        assertEquals(0, initDone.getCount());
        // Beyond the listener call, getAdaptersInitialized must also report true once init
        // finishes.
        assertTrue(ValvonexSdk.getAdaptersInitialized());

        final CountDownLatch loadDone = new CountDownLatch(1);
        final AtomicReference<ValvonexInterstitial> loaded = new AtomicReference<>();
        final AtomicReference<Reason> loadFailure = new AtomicReference<>();
        ValvonexInterstitial interstitial = new ValvonexInterstitial(activity);
        // Both load callbacks count loadDone down, storing either the loaded ad or the failure
        // reason for the asserts below.
        interstitial.setAdListener(new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(ValvonexInterstitial ad) {
                loaded.set(ad);
                loadDone.countDown();
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial ad, Reason reason) {
                loadFailure.set(reason);
                loadDone.countDown();
            }
        });
        interstitial.loadAd(ZONE);
        await(loadDone);

        assertNull(loadFailure.get());
        assertNotNull(loaded.get());
        // The first request the server received names the placement as interstitial.
        assertEquals("interstitial", server.adRequests().get(0).get("device_placement"));
        interstitial.destroy();
        // Draining the looper after destroy lets any work queued on the main thread run before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFullScreenActivityWithoutItsRendererCloses() {
        // The three cache keys point at nothing the SDK cached, so the activity has no renderer to
        // show.
        Intent intent = new Intent(activity, ValvonexFullScreenActivity.class)
                .putExtra("requestId", "gone")
                .putExtra("rendererCacheKey", "gone-renderer")
                .putExtra("fullScreenActivityCacheKey", "gone-activity");

        ValvonexFullScreenActivity fullScreen = Robolectric.buildActivity(ValvonexFullScreenActivity.class, intent).create().get();
        // Only create is run; once the looper is drained, the activity has finished itself.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fullScreen.isFinishing());
    }

    @Test
    public void aDestroyedMraidAdStopsWatchingTheVolume() {
        // A banner renderer is built directly from inline markup and destroyed at once.
        MraidAdRenderer renderer = new MraidAdRenderer(activity, "volume", 320, 50, AdFormat.BANNER, "<div></div>",
                false, null, null, null, 100);
        renderer.destroy();

        // After destroy, no content observer may remain on the Settings.System URI that the
        // renderer watches for volume changes.
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }
}
