package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.valvonex.adserver.AdServerStandIn;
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
import org.robolectric.annotation.Config;

/**
 * A digital audio ad loads through the mediator and its custom event
 * (ValvonexCustomEventDigitalAudio), then starts in its view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValvonexBannerMediationTest.PageLoadingWebView.class)
public class ValvonexDigitalAudioTest {

    /**
     * The zone the server fills for this test.
     */
    private static final int ZONE = 301;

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
     * Waits up to 300 rounds, each advancing the main looper by 50 ms and sleeping 20 ms. It
     * returns without failing, so the checks come after it.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 300 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void aLoadedAdStartsInItsView() throws Exception {
        final CountDownLatch loadedLatch = new CountDownLatch(1);
        final CountDownLatch startedLatch = new CountDownLatch(1);
        // Callbacks append in arrival order, so the final string proves loaded came before
        // started.
        final AtomicReference<String> events = new AtomicReference<>("");
        // Set by either failure callback; both also release their latch, so no wait runs to its
        // end.
        final AtomicReference<Reason> failure = new AtomicReference<>();

        ValvonexDigitalAudio digitalAudio = new ValvonexDigitalAudio(activity);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        container.addView(digitalAudio);
        digitalAudio.setAdListener(new ValvonexDigitalAudioListener() {
            @Override
            public void onAdLoaded(ValvonexDigitalAudio ad) {
                events.set(events.get() + "loaded ");
                loadedLatch.countDown();
            }

            @Override
            public void onAdFailedToLoad(ValvonexDigitalAudio ad, Reason error) {
                failure.set(error);
                loadedLatch.countDown();
            }

            @Override
            public void onAdStarted(ValvonexDigitalAudio ad) {
                events.set(events.get() + "started ");
                startedLatch.countDown();
            }

            @Override
            public void onAdFailedToStart(ValvonexDigitalAudio ad, Reason error) {
                failure.set(error);
                startedLatch.countDown();
            }
        });

        digitalAudio.loadAd(ZONE);
        await(loadedLatch);
        // Started only once loading has finished.
        digitalAudio.startAd();
        await(startedLatch);

        assertNull(failure.get());
        assertEquals("loaded started ", events.get());
        // The custom event must request the digital_audio placement.
        assertEquals("digital_audio", server.adRequests().get(0).get("device_placement"));
        // The started ad shows exactly one child in its view.
        assertEquals(1, digitalAudio.getChildCount());
        digitalAudio.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
