/*
 * Tests digital audio ads in Robolectric against a local ad server that fills zone 301. HTTPS
 * connections use its client socket factory, and SdkConfig points at its host. Web views use the
 * page-loading shadow from ValvonexBannerMediationTest. One test loads and starts an ad through
 * the public ValvonexDigitalAudio view and listener, waiting on latches. The other runs
 * DigitalAudioAdMediatorTask with LoadingCustomEvent and a raw loopback socket as click tracker,
 * to show that the tracker is contacted on click and not on load.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvonex.adserver.AdServerStandIn;
import com.valvonex.sdk.ad.DigitalAudioAdController;
import com.valvonex.sdk.ad.DigitalAudioShowAdAction;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.customevent.DigitalAudioCustomEvent;
import com.valvonex.sdk.task.DigitalAudioAdMediatorTask;
import com.valvonex.sdk.util.SdkConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Collections;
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

/**
 * A digital audio ad loads through the mediator and its custom event
 * (ValvonexCustomEventDigitalAudio), then starts in its view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValvonexBannerMediationTest.PageLoadingWebView.class)
public class ValvonexDigitalAudioTest {

    /**
     * The zone the server is filled for and the one loadAd requests.
     */
    private static final int ZONE = 301;

    private AdServerStandIn server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new AdServerStandIn().fillZone(ZONE).start();
        // HTTPS connections made through HttpsURLConnection now use the server's client socket
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        SdkConfig.setHost(server.host());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * idleFor advances the main looper clock by 50 ms each round, so delayed posts run too. Up to
     * 300 rounds means about 6 seconds of real sleep and 15 seconds of looper time.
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
        // Each callback appends its word, so the final string shows both which callbacks fired and
        // in what order.
        final AtomicReference<String> events = new AtomicReference<>("");
        // The failure callbacks also count their latch down, so await ends quickly on failure and
        // the assertNull below reports the reason.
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
        digitalAudio.startAd();
        await(startedLatch);

        assertNull(failure.get());
        // Loaded must come before started, each exactly once.
        assertEquals("loaded started ", events.get());
        // The first ad request's parameters must name the digital_audio placement.
        assertEquals("digital_audio", server.adRequests().get(0).get("device_placement"));
        // Starting the ad adds exactly one child view to the digital audio view.
        assertEquals(1, digitalAudio.getChildCount());
        digitalAudio.destroy();
        // The idle pass runs anything destroy posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A custom event that loads at once. */
    public static final class LoadingCustomEvent implements DigitalAudioCustomEvent {
        /**
         * Returns a new instance on each call; the data argument is not used.
         */
        public static DigitalAudioCustomEvent getInstance(String data) {
            return new LoadingCustomEvent();
        }

        @Override
        public void loadDigitalAudioAd(Context context, CustomEventLoadListener loadListener, String data, Map<String, Object> extras, String adUnitId) {
            // Reports a load at once, so the mediator's result is a success without any network
            // ad.
            loadListener.onAdLoaded();
        }

        @Override
        public void startDigitalAudioAd(ViewGroup container, CustomEventShowListener showListener) {
        }

        @Override
        public void destroy() {
        }
    }

    @Test
    public void clickTrackersAreSentOnClickNotOnLoad() throws Exception {
        // An ephemeral loopback port with a backlog of 5; its address is the only click tracker
        // URL.
        try (ServerSocket tracker = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept waits at most 1.5 seconds, so a tracker that was not contacted shows up as
            // SocketTimeoutException.
            tracker.setSoTimeout(1500);
            // Only the second URL list holds the tracker's address. The test expects that list to
            // be used on click and not at load.
            CustomEventConfig config = new CustomEventConfig(LoadingCustomEvent.class.getName(), "",
                    Collections.<String>emptyList(), Collections.singletonList("http://127.0.0.1:" + tracker.getLocalPort() + "/click"),
                    Collections.<String>emptyList(), null, 5000, 0, 0);
            DigitalAudioAdMediatorTask mediator = new DigitalAudioAdMediatorTask(activity, "clicks",
                    Collections.singletonList(config), new HashMap<String, Object>());
            // run is called on the test thread, and waitForResult then gives the load outcome.
            mediator.run();
            assertTrue(mediator.waitForResult().isSuccess());
            try {
                // A connection arriving here would mean the tracker was requested when the ad
                // loaded.
                tracker.accept().close();
                fail("click tracker sent when the ad loaded");
            } catch (SocketTimeoutException expected) {
                // no click yet
            }

            DigitalAudioAdController controller = new DigitalAudioAdController(new ValvonexDigitalAudio(activity), "clicks");
            // The controller is given the same config, so the show action has the config's
            // trackers to send.
            controller.adContent = config;
            new DigitalAudioShowAdAction(controller).onAdClicked();
            // accept returns once the click request connects. If it never comes, the timeout
            // throws and the test fails.
            tracker.accept().close();
        }
    }
}
