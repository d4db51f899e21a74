/*
 * Builds the visit request. It reads the WebView's current URL and JavaScript setting on the main
 * thread, blocking a background caller until the read is done, and uses the activity's local class
 * name as the main window name. Location is added before the request URL is built through
 * RequestUrlBuilder.buildVisitUrl, because the URL takes longitude and latitude back out of the
 * data. The impression id is fixed to "visit".
 */
package com.valsalor.dvsdk.requests;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class VisitRequest extends BaseRequest {

    /**
     * Both references are weak and may be cleared at any time; prepareRequestData checks for null
     * before using them.
     */
    private final WeakReference<Activity> activity;
    final WeakReference<WebView> weakWebViewWrapper;
    private final String apiKey;
    private final int webViewsFoundCount;
    private final String tagInfo;
    private final String additionalParams;

    public VisitRequest(Context context, Integer requestId, BootstrapData bootstrapData, String apiKey,
                 WeakReference<WebView> webView, WeakReference<Activity> activity,
                 RequestUrlBuilder requestUrlBuilder, int webViewFoundCount,
                 String tagInfo, String additionalParams) {

        super(context);
        this.requestId = requestId;
        this.activity = activity;
        this.bootstrapData = bootstrapData;
        this.apiKey = apiKey;
        this.weakWebViewWrapper = webView;
        this.requestUrlBuilder = requestUrlBuilder;
        webViewsFoundCount = webViewFoundCount;
        this.tagInfo = tagInfo;
        this.additionalParams = additionalParams;
    }

    @Override
    public RequestData prepareRequestData() {
        final RequestData requestData = new RequestData();

        // One-element arrays let the anonymous Runnable write results back, since captured locals
        // must be effectively final. They default to "" and false when there is no WebView;
        // WebView.getUrl may still put null here.
        final String[] webViewUrl = {""};
        final boolean[] javaScriptEnabled = new boolean[1];
        if (weakWebViewWrapper != null && weakWebViewWrapper.get() != null) {

            Handler mainHandler = new Handler(context.getMainLooper());
            // Count 1, released in the finally block, so await returns even if reading the WebView
            // throws.
            final CountDownLatch readDone = new CountDownLatch(1);

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // The WebView is fetched again from the weak reference inside the Runnable; if
                    // it has been collected by then, the defaults are kept.
                    WebView webView = weakWebViewWrapper.get();
                    try {
                        if (webView != null) {
                            webViewUrl[0] = webView.getUrl();
                            javaScriptEnabled[0] = webView.getSettings().getJavaScriptEnabled();
                        }
                    } finally {
                        readDone.countDown();
                    }
                }
            };
            // On the main thread the Runnable runs inline; otherwise it is posted and the lines
            // below wait for it to finish before reading the arrays.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                myRunnable.run();
            } else {
                mainHandler.post(myRunnable);
                try {
                    // Waits with no timeout until the main looper runs the Runnable. On interrupt
                    // the flag is restored and the method continues with whatever the arrays hold,
                    // which are the defaults if the Runnable has not run.
                    readDone.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Must come before the URL is built, since buildVisitUrl reads getLongitude/getLatitude
        // from this record.
        addLocationData(requestData);
        String mainWindowName = null;
        // With no activity, or a cleared one, the window name stays null and is passed as null to
        // both the data and the URL builder.
        if (activity != null && activity.get() != null) {
            mainWindowName = activity.get().getLocalClassName();
        }
        requestData.setApiKey(apiKey);
        requestData.setWebViewUrl(webViewUrl[0]);
        requestData.setMainWindowName(mainWindowName);
        requestData.setViewsFoundCount(webViewsFoundCount);
        requestData.setJavaScriptEnabled(javaScriptEnabled[0]);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.VisitRequest);
        requestData.setImpressionId("visit");
        requestData.setTagInfo(tagInfo);
        // Reads tagInfo back from the record, so setTagInfo above must run first. Every value here
        // is the same one stored in the data fields.
        requestData.setRequestUrl(requestUrlBuilder.buildVisitUrl(apiKey, webViewUrl[0],
                mainWindowName, webViewsFoundCount, javaScriptEnabled[0],
                requestData.getLongitude(), requestData.getLatitude(), requestData.getTagInfo(), additionalParams));

        // additionalParams goes both into the URL and into the data itself.
        requestData.setAdditionalParams(additionalParams);
        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.VisitRequest;


    }

}
