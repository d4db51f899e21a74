/*
 * Runs the DVSDK measurement flow end to end in Robolectric against a local MeasurementServer that
 * answers for the measurement host. HTTPS traffic reaches it because the proxy system properties
 * and the default SSL socket factory are pointed at it before each test and restored after. Each
 * test puts an activity on screen, calls DVSDK.init and creates RequestService. runUntil then
 * pumps the main looper and delivers every started service intent to that service, until a
 * recorded request with a given path prefix and query part shows up. The tests cover bootstrap,
 * visit and event requests, the fallback to stored bootstrap data, late activities, stopTracking,
 * a literal app label, a web view's JavaScript tag, and restarting a stopped view.
 */
package com.valsalor.dvsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.valsalor.dvsdk.managers.RequestService;
import com.valsalor.dvsdk.server.MeasurementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class DVSDKFlowTest {

    private MeasurementServer server;
    private SSLSocketFactory defaultSocketFactory;
    private ServiceController<RequestService> service;
    /**
     * Start ids grow across every delivery in a test, since each startCommand call gets a new id,
     * as the system would give.
     */
    private int startId;
    /**
     * A one-element array so the anonymous callback can set it and the tests can read it.
     */
    private final boolean[] initFinished = {false};
    // the SDK holds its init callback weakly
    private final DVSDKInitCallback initCallback = new DVSDKInitCallback() {
        @Override
        public void initFinished() {
            initFinished[0] = true;
        }
    };

    @Before
    public void pointTheMeasurementHostAtTheStandIn() throws Exception {
        server = new MeasurementServer("tps.valsalor.com");
        int port = server.start();
        // With these proxy properties, HTTPS connections made through HttpsURLConnection go to the
        // local port, whatever host they name.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        // The default factory is process-wide, so it is saved here and put back in restore.
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HTTPS connections now use the server's client socket factory for the connections it
        // terminates.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
    }

    @After
    public void restore() throws Exception {
        // Tracking is stopped first so no further requests go out while the server is shutting
        // down.
        DVSDK.stopTracking();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        server.stop();
    }

    @Test
    public void bootstrapThenVisitAndViewabilityForAnAdOnScreen() throws Exception {
        startWithAnAdOnScreen();
        List<String> requests = server.getRequests();
        // Waits for the viewability event, the last request the flow sends.
        runUntil("/event.gif", "isiabvms=");

        // The first recorded request must be the bootstrap, carrying the API key.
        assertTrue(String.valueOf(requests), requests.get(0).startsWith("/mobinit.json?apikey=test-api-key"));
        assertTrue(initFinished[0]);
        assertTrue(String.valueOf(requests), find("/mobVisit.json", "apikey=test-api-key") != null);
        // the measured and the viewed events carry the impression id the visit answer gave
        assertTrue(String.valueOf(requests), find("/event.gif?impid=stand-in-imp-1", "adwdth=300.0") != null);
        assertTrue(String.valueOf(requests), find("/event.gif?impid=stand-in-imp-1", "isiabvms=") != null);
    }

    @Test
    public void aRefusedBootstrapFallsBackToTheLastStoredData() throws Exception {
        // Bootstrap data is stored where the SDK keeps it. commit writes it synchronously before
        // init runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("DV_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("DV_BOOTSTRAP_DATA_KEY", "{\"a\":\"tps.valsalor.com\",\"sessid\":\"stored-session\",\"mod\":1,"
                        + "\"ti\":200,\"vi\":100,\"hi\":100,\"fb\":[],\"p\":[],\"cd\":[\"Advertisement\"]}")
                .commit();
        // With no bootstrap JSON the server refuses the bootstrap, so every try fails and the
        // stored data is used.
        server.setBootstrapJson(null);

        startWithAnAdOnScreen();
        runUntil("/mobVisit.json", "sessid=stored-session");

        int bootstraps = 0;
        for (String request : server.getRequests()) {
            if (request.startsWith("/mobinit.json")) {
                bootstraps++;
            }
        }
        // the first request and four retries, then the stored data
        assertEquals(5, bootstraps);
        assertTrue(initFinished[0]);
    }

    @Test
    public void anAdInAnActivityStartedWhileRunningIsMeasured() throws Exception {
        // A first activity is initialised on its own. The loop waits up to 1500 rounds of 20 ms,
        // about 30 seconds, for initFinished.
        DVSDK.init(Robolectric.buildActivity(Activity.class).setup().get(), "test-api-key", initCallback);
        for (int i = 0; i < 1500 && !initFinished[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A second activity with an ad then starts while the SDK is already running, and its ad
        // must still get a visit.
        startWithAnAdOnScreen();
        runUntil("/mobVisit.json", "apikey=test-api-key");

        assertTrue(String.valueOf(server.getRequests()), find("/mobVisit.json", "apikey=test-api-key") != null);
    }

    @Test
    public void stopTrackingStaysStoppedWhenAnotherActivityStarts() throws Exception {
        startWithAnAdOnScreen();
        runUntil("/mobVisit.json", "apikey=test-api-key");
        DVSDK.stopTracking();
        // Setting up a new activity after stopTracking must not start tracking again.
        Robolectric.buildActivity(Activity.class).setup();

        assertFalse(DVSDK.isRunning());
    }

    @Test
    public void aHostAppWithALiteralLabelStillBootstrapsAndVisits() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // A zero labelRes makes the label come from nonLocalizedLabel. The asserted nan value
        // shows the space dropped, giving HostApp.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Host App";

        startWithAnAdOnScreen();
        runUntil("/mobVisit.json", "nan=HostApp");

        assertTrue(String.valueOf(server.getRequests()), find("/mobinit.json", "nan=HostApp") != null);
        assertTrue(String.valueOf(server.getRequests()), find("/mobVisit.json", "nan=HostApp") != null);
    }

    @Test
    public void aWebViewInAPublisherModeAdGetsTheTag() throws Exception {
        // This bootstrap adds a js tag and jse expressions, all beginning with dv. The test passes
        // once the web view has evaluated a script starting with dv.
        server.setBootstrapJson("{\"a\":\"tps.valsalor.com\",\"sessid\":\"stand-in-session\",\"mod\":1,\"ti\":200,"
                + "\"vi\":100,\"hi\":100,\"hir\":3,\"err\":3,\"fb\":[],\"p\":[],\"cd\":[\"Advertisement\"],\"lmrm\":5,"
                + "\"js\":\"dvTag();\",\"jse\":{\"gimp\":\"dvImpId()\",\"fipx\":\"dvRendered()\",\"infq\":\"dvInfo()\","
                + "\"comp\":\"dvCompanion()\"}}");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout ad = new FrameLayout(activity);
        ad.setContentDescription("Advertisement");
        WebView webView = new WebView(activity);
        ad.addView(webView, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(ad, new FrameLayout.LayoutParams(300, 250));
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        DVSDK.init(activity, "test-api-key", initCallback);
        service = Robolectric.buildService(RequestService.class).create();

        long deadline = System.currentTimeMillis() + 15000;
        // A 15 second deadline. Each round idles the looper and delivers queued service intents,
        // until the web view has evaluated any script.
        while (System.currentTimeMillis() < deadline && shadowOf(webView).getLastEvaluatedJavascript() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
            Thread.sleep(20);
        }
        // After the tag, the flow must still reach its viewability event.
        runUntil("/event.gif", "isiabvms=");
        assertTrue(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()),
                String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("dv"));
    }

    @Test
    public void aViewStartedBeforeAnotherCanStillBeStopped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DVSDK.init(activity, "test-api-key", initCallback);
        service = Robolectric.buildService(RequestService.class).create();
        for (int i = 0; i < 1500 && !initFinished[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View first = new View(activity);
        View second = new View(activity);
        // Two views are measured, the first is stopped and then measured again. So three visits
        // are expected: one for each view and one for the restarted first.
        DVSDK.startMeasuringAd(activity, first);
        DVSDK.startMeasuringAd(activity, second);
        DVSDK.stopMeasuringAd(first);
        // the first view's flow is gone, so measuring it again starts a new one with its own visit
        DVSDK.startMeasuringAd(activity, first);

        long deadline = System.currentTimeMillis() + 30000;
        // A 30 second deadline, ending early once three visits are seen.
        while (System.currentTimeMillis() < deadline && visits() < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
            Thread.sleep(20);
        }
        // Exactly three visits: stopping the first view did not end the second's flow, and the
        // restart made a new one.
        assertEquals(String.valueOf(server.getRequests()), 3, visits());
    }

    private void startWithAnAdOnScreen() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        View ad = new View(activity);
        ad.setContentDescription("Advertisement");
        root.addView(ad, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(root);
        // Focus and an idle pass let layout give the ad its 300 by 250 size before measuring
        // starts; the event is checked for adwdth=300.0.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        DVSDK.init(activity, "test-api-key", initCallback);
        // The service is created after init, and every intent runUntil finds is delivered to this
        // one instance.
        service = Robolectric.buildService(RequestService.class).create();
    }

    /** Runs the main looper and the intents sent to RequestService, as the system would, until the request is seen. */
    private void runUntil(String prefix, String part) throws InterruptedException {
        // Times out silently after 30 seconds. A missing request then shows up as a failed
        // assertion in the caller.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline && find(prefix, part) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every queued service start before sleeping, each with the next start id.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
            Thread.sleep(20);
        }
    }

    private int visits() {
        int visits = 0;
        for (String request : server.getRequests()) {
            if (request.startsWith("/mobVisit.json")) {
                visits++;
            }
        }
        return visits;
    }

    /**
     * Returns the first recorded request matching both the prefix and the fragment, or null if
     * none does.
     */
    private String find(String prefix, String part) {
        for (String request : server.getRequests()) {
            if (request.startsWith(prefix) && request.contains(part)) {
                return request;
            }
        }
        return null;
    }
}
