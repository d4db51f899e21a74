package com.valsalor.dvsdk.threads;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * This thread is used to inject JS into view, retrieve the impression id from the injected scripts
 */
public class TagThread extends Thread {
    private final BootstrapData bootstrapData;
    final JSInjectionThreadCallback jsInjectionThreadCallback;
    final WeakReference<WebView> inspectedView;
    final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;
    int jsRetryCounter;
    boolean didInjectTagInfoJs;
    private boolean didInjectSDKCompanionId;
    private boolean didInjectSDKRendered;
    boolean didInjectBootstrapJs;
    private Visit visit;
    /**
     * An id retrieved from the script injected into JS
     */
    String fromJsImpressionId;

    /**
     * Constructor
     *
     * @param bootstrapData      - an entity holding all of the data required for the bootstrap process.
     *                           recieved from the tag server.
     * @param inspectedView      - the view on which the tag-injection operation is performed.
     * @param errorManager       - an error manager for logging / sending exceptions to the tag server
     * @param logsDispatcher     - dispatcher for logging messages / sending call-backs to the integrator
     * @param injectionCallback- a callback from the caller  when task is finished/ retrieved the impression id
     */

    public TagThread(final BootstrapData bootstrapData,
              final WeakReference<WebView> inspectedView,
              final JSInjectionThreadCallback injectionCallback,
              final LogsDispatcher logsDispatcher,
              final ErrorManager errorManager) {
        this.bootstrapData = bootstrapData;
        this.inspectedView = inspectedView;
        jsInjectionThreadCallback = injectionCallback;
        this.errorManager = errorManager;
        this.jsRetryCounter = 0;
        this.logsDispatcher = logsDispatcher;

    } // public TagThread(BootstrapData, WeakReference<WebView>, JSInjectionThreadCallback, LogsDispatcher, ErrorManager)


    /**
     * In case this is a thread recycled by a context pool, a new visit object must be set.
     *
     * @param visit a visit object containing the basic data of the visit.
     */
    public void setVisit(final Visit visit) {
        this.visit = visit;
    } // public void setVisit(Visit)

    /**
     * Injects the scripts that weren't injected yet,
     * or reports a failure when the view is gone or the retries are used up.
     */
    public void run() {
        try {
            // dont even try to inject JS if the originView got destroyed
            if (inspectedView == null || inspectedView.get() == null) {
                this.jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
                return;
            } // if

            // Each pass counts as a retry only when the bootstrap callback comes back without a
            // valid id; a valid id resets the counter to 0, so this gate fails once that many
            // passes in a row yielded nothing.
            if (this.jsRetryCounter < this.bootstrapData.getJsRetryCount()) {

                // evaluateJavascript exists only from KITKAT on; older devices instead get a
                // single loadUrl of the combined blind bootstrap script.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The rendered and companion scripts mark themselves done before they are
                    // posted, so each is sent at most once per instance even if the view later
                    // detaches and the post never runs.
                    if (!this.didInjectSDKRendered) {
                        injectSDKRendered(inspectedView.get());
                    } // if


                    if (!this.didInjectBootstrapJs) {
                        injectBootstrapJs(inspectedView.get());

                    } // if


                    // Tag info needs the impression id returned by the bootstrap script, so it
                    // waits until that callback has set didInjectBootstrapJs and
                    // fromJsImpressionId.
                    if (this.didInjectBootstrapJs && !this.didInjectTagInfoJs) {
                        injectGetTagInfo(inspectedView.get(),
                                fromJsImpressionId);
                    } // if

                    // The companion id is sent only after the bootstrap script has reported an id.
                    if (this.didInjectBootstrapJs && !this.didInjectSDKCompanionId) {
                        injectSDKCompanionIdToJs(inspectedView.get());
                    } // if


                    // The injections finish asynchronously on the main thread, so this usually
                    // becomes true only on a later run, after the callbacks have set the flags.
                    if (this.didInjectSDKRendered &&
                            this.didInjectBootstrapJs &&
                            this.didInjectSDKCompanionId &&
                            this.didInjectTagInfoJs) {

                        if (this.jsInjectionThreadCallback != null) {
                            this.jsInjectionThreadCallback.tagInjectorFinishedAllInjections(inspectedView);
                        } // if

                    } // if
                } else {

                    if (!this.didInjectBootstrapJs) {
                        injectBlindBootstrapDataWithVisitImpressionId(inspectedView.get());
                        this.didInjectBootstrapJs = true;
                        if (this.jsInjectionThreadCallback != null) {
                            this.jsInjectionThreadCallback.tagInjectorFinishedAllInjections(inspectedView);
                        } // if
                    } // if
                } // if - else
            } else {
                // Reached when the retry budget is used up, and also at once when
                // getJsRetryCount() is 0 or less.
                this.jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
            } // if - else
        } catch (Exception e) {
            // Any exception ends this pass silently for the caller; no failure callback is sent
            // from here.
            errorManager.handleError(e);
        } // try - catch

    } // public void run()

    private void injectBlindBootstrapDataWithVisitImpressionId(final WebView originalView) {

        // Without a visit there is no SDK impression id to substitute, so nothing is sent at all.
        if (visit != null) {

            // fire sdk rendered, add companion id and send a block of all three (bootstrap, rendered, companion)

            String selectedCreativeJsResponse = this.bootstrapData.getJsResponse();

            String jsForFireSdkRendered = this.bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction();
            // Placeholders are replaced with single-quoted literals, e.g. {SDKImpId} with id 42
            // becomes '42'; a quote inside the value would end the literal early.
            jsForFireSdkRendered = jsForFireSdkRendered.replace("{SDKImpId}", "'" + visit.getImpressionId() + "'");
            jsForFireSdkRendered = jsForFireSdkRendered.replace("{tpsServerAddress}", "'" + this.bootstrapData.getTpsDnsName() + "'");

            String jsForAddCompanion = this.bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction();
            jsForAddCompanion = jsForAddCompanion.replace("{SDKImpId}", "'" + visit.getImpressionId() + "'");

            // Three scripts joined by "; " into one string that is passed to loadUrl, so the
            // bootstrap response must hold whatever loadUrl needs to run it as script.
            final String combinedJs = selectedCreativeJsResponse.concat("; ").concat(jsForFireSdkRendered).concat("; ").concat(jsForAddCompanion);

            // WebView may only be touched from the main thread, so every injection is posted to
            // the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    originalView.loadUrl(combinedJs);
                } // run()
            });

        } // if

    } // private void injectBlindBootstrapDataWithVisitImpressionId(WebView)


    private void injectBootstrapJs(final WebView originalView) {

        final String selectedCreativeJsResponse = this.bootstrapData.getJsResponse();
        final String finalJs = selectedCreativeJsResponse.concat(" ")
                .concat(this.bootstrapData.getBootstrapDataJsApiFunctions().getGetImpressionIdFunction()
                + ";");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (originalView != null) {
                        originalView.evaluateJavascript(finalJs, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                logsDispatcher.dispatchMessage("Bootstrap response JS: " + value, LogLevel.DEBUG);
                                // The flag check drops late duplicate callbacks from earlier runs,
                                // so the success callback fires at most once.
                                if (isValidJSResponse(value) && !"null".equals(value) && !didInjectBootstrapJs) {
                                    jsRetryCounter = 0;


                                    didInjectBootstrapJs = true;
                                    // The raw JS value is stored, which may still carry JSON
                                    // quotes; injectGetTagInfo strips them.
                                    fromJsImpressionId = value;
                                    if ((jsInjectionThreadCallback != null)) {
                                        jsInjectionThreadCallback.tagInjectorSucceeded(inspectedView, value);
                                    } // if
                                } else {
                                    // We're here after injecting all scripts (probably), just means we havent "caught" the impression id yet.
                                    jsRetryCounter++;
                                } // if - else
                            } // onReceiveValue()
                        });
                    } // if
                } // if (if WebView is supported)
            }
        });

    } // private void injectBootstrapJs()

    /**
     * inject to JS a query for the tag info of the given impression id
     *
     * @param originalView the view on which the injection is performed
     * @param impressionId the impression id returned by the bootstrap JS
     */
    @SuppressLint("NewApi")
    private void injectGetTagInfo(final WebView originalView, final String impressionId) {

        // evaluateJavascript returns strings JSON-encoded, e.g. "\"abc\"", so the quotes are
        // removed before the id is embedded.
        String finalImpressionId = impressionId.replace("\"", "");

        final String finalJSFunction = this.bootstrapData.getBootstrapDataJsApiFunctions().getGetTagInfoQueryKey();
        final String jsForGetTagInfo = finalJSFunction.replace("{TagImpId}", "'" + finalImpressionId + "'");


        logsDispatcher.dispatchMessage("injectGetTagInfo request: " + jsForGetTagInfo + " " + finalImpressionId, LogLevel.DEBUG);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The pre-KITKAT branch can never pass because of the last clause; in effect this
                // requires KITKAT and an attached view.
                if (originalView != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || originalView.isAttachedToWindow()) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    originalView.evaluateJavascript(jsForGetTagInfo, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // Tag info also arrives JSON-quoted; an invalid reply leaves the flag
                            // unset so the next run asks again.
                            String tagInfo = value.replace("\"", "");

                            if (isValidJSResponse(tagInfo) && !didInjectTagInfoJs) {
                                didInjectTagInfoJs = true;
                                if (jsInjectionThreadCallback != null) {
                                    jsInjectionThreadCallback.tagInjectorFinishedTagInfoInjection(inspectedView, tagInfo);
                                } // if
                            }
                        }
                    });
                } // if
            }
        });
    } // private void injectGetTagInfo(WebView, String)


    /**
     * inject to JS the SDK companion Id which was received from bootstrap or using blind bootstrap
     *
     * @param originalView the view on which the injection is performed
     */
    @SuppressLint("NewApi")
    private void injectSDKCompanionIdToJs(final WebView originalView) {
        if (this.visit != null && !didInjectSDKCompanionId) {
            // Set before posting, so a detached view or a failed evaluation is not retried.
            this.didInjectSDKCompanionId = true;

            final String finalJSFunction = this.bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction();
            final String jsForAddCompanion = finalJSFunction.replace("{SDKImpId}", "'" + visit.getImpressionId() + "'");


            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (originalView != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || originalView.isAttachedToWindow()) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        originalView.evaluateJavascript(jsForAddCompanion, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                logsDispatcher.dispatchMessage("injectSDKCompanionIdToJs request: " + jsForAddCompanion, LogLevel.DEBUG);

                            }
                        });
                    } // if
                }
            });

        } // if
    } // private void injectSDKCompanionIdToJs(WebView)

    /**
     * inject an SDK rendered message to JS
     *
     * @param originalView the view on which the injection is performed
     */
    @SuppressLint("NewApi")
    private void injectSDKRendered(final WebView originalView) {

        if (this.visit != null && !didInjectSDKRendered) {
            // Set before posting; as with the companion id, this is sent at most once even if
            // never evaluated.
            this.didInjectSDKRendered = true;

            final String finalJSFunction = this.bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction();
            final String jsForFireSdkRendered = finalJSFunction.replace("{SDKImpId}", "'" + visit.getImpressionId() + "'")
                    .replace("{tpsServerAddress}", "'" + this.bootstrapData.getTpsDnsName() + "'");


            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (originalView != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || originalView.isAttachedToWindow()) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        originalView.evaluateJavascript(jsForFireSdkRendered, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                logsDispatcher.dispatchMessage("injectSDKRendered request: " + jsForFireSdkRendered, LogLevel.DEBUG);

                            }
                        });
                    } // if
                }
            });


        } // if
    } // private void injectSDKRendered(WebView)

    /**
     * Checks the validity of a valued returned from JS.
     *
     * @param valueFromJS a value that was retrieved from JS
     * @return true if the value is valid.
     */
    @SuppressWarnings("WeakerAccess")
    final boolean isValidJSResponse(String valueFromJS) {
        // "-1" from the page, null and empty all mean the value is not available yet.
        return (valueFromJS != null && !valueFromJS.isEmpty() && !valueFromJS.equalsIgnoreCase("-1"));
    } // final boolean isValidJSResponse(String)

} // public class TagThread
