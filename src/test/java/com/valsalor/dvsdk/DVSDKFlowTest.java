package com.valsalor.dvsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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

    @Before
    public void pointTheMeasurementHostAtTheStandIn() throws Exception {
        server = new MeasurementServer("tps.valsalor.com");
        int port = server.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
    }

    @After
    public void restore() throws Exception {
        DVSDK.stopTracking();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        server.stop();
    }

    @Test
    public void bootstrapThenVisitAndViewabilityForAnAdOnScreen() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        View ad = new View(activity);
        ad.setContentDescription("Advertisement");
        root.addView(ad, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(root);
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        final boolean[] initFinished = {false};
        DVSDK.init(activity, "test-api-key", new DVSDKInitCallback() {
            @Override
            public void initFinished() {
                initFinished[0] = true;
            }
        });

        // Runs the intents the SDK sends to its RequestService, as the system would.
        ServiceController<RequestService> service = Robolectric.buildService(RequestService.class).create();
        int startId = 0;
        List<String> requests = server.getRequests();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline && find(requests, "/event.gif", "isiabvms=") == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
            Thread.sleep(20);
        }

        assertTrue(String.valueOf(requests), requests.get(0).startsWith("/mobinit.json?apikey=test-api-key"));
        assertTrue(initFinished[0]);
        assertTrue(String.valueOf(requests), find(requests, "/mobVisit.json", "apikey=test-api-key") != null);
        // the measured and the viewed events carry the impression id the visit answer gave
        assertTrue(String.valueOf(requests), find(requests, "/event.gif?impid=stand-in-imp-1", "adwdth=300.0") != null);
        assertTrue(String.valueOf(requests), find(requests, "/event.gif?impid=stand-in-imp-1", "isiabvms=") != null);
    }

    private static String find(List<String> requests, String prefix, String part) {
        for (String request : requests) {
            if (request.startsWith(prefix) && request.contains(part)) {
                return request;
            }
        }
        return null;
    }
}
