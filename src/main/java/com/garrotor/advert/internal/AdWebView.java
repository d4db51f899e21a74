/*
 * A WebView for ad creatives that fetches pages itself and keeps its own history list.
 * loadExpandUrl starts an AdWebViewLoadTask, and its callback passes the fetched HTML to
 * loadWithTemplate. That method injects the SDK and MRAID scripts and then hands the page to
 * WebView; a failed fetch shows an error page through loadRawData instead. Each onPageFinished
 * forwarded by the AdWebViewClient appends to history, and goBack/goForward move historyIndex and
 * reload, rebuilding position 0 from the stored page data. Touches are also filtered against
 * ignore zones, using positions read from the MRAIDBridge.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.R;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.webvideo.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class ensures that repeatedly clicking the in-ad "back" button won't cause our creative to be
 * redownloaded, by maintaining our own linear history list and using loadDataWithBaseURL().
 */
@SuppressLint("ViewConstructor")
public class AdWebView extends VideoWebView implements AdWebViewClient.PageFinishedListener {

    public interface OnSizeChangeListener {
        /**
         * Called when the size of the WebView changes.
         * Size parameters are the same as in {@see View#onSizeChanged}
         */
        void onWebViewSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * history holds urls in visit order and historyIndex points at the entry being shown; -1 means
     * nothing has been recorded yet.
     */
    private final ArrayList<String> history = new ArrayList<String>();
    private int historyIndex = -1;
    /**
     * Set by goBack/goForward so that the page they load does not append itself to history again;
     * the next onPageFinished clears it.
     */
    private boolean suppressNextPageFinished = false;
    private String initialUrl = null;
    /**
     * Holds page content rather than a url: either the HTML passed to loadDataWithBaseURL or the
     * body fetched by the load task. goBack/goForward pass it as the data when returning to
     * history position 0.
     */
    private String baseUrl;

    /**
     * The fetch in flight, if any. setupTracking cancels it before any new load or destroy, and
     * deliverResult ignores cancelled tasks, so a late result cannot replace newer content.
     */
    private AdWebViewLoadTask loadTask = null;
    private List<AdTouchZone> touchIgnoreZones;

    // /!\ Weak refs
    private WeakReference<WebViewClient> webViewClientRef = new WeakReference<WebViewClient>(null);
    private WeakReference<OnSizeChangeListener> sizeChangeListener = new WeakReference<OnSizeChangeListener>(null);
    private WeakReference<MRAIDBridge> mraidBridgeRef = new WeakReference<MRAIDBridge>(null);

    private String environmentInfo;

    public AdWebView(Activity activity) {
        super(activity);
    }

    private AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMraidBridge(MRAIDBridge mraidBrigde) {
        this.mraidBridgeRef = new WeakReference<MRAIDBridge>(mraidBrigde);
    }

    public void setEnvironmentInfo(String envInfo) {
        environmentInfo = envInfo;
    }

    public void setTouchIgnoreZones(List<AdTouchZone> ignoreZones) {
        touchIgnoreZones = ignoreZones;
    }

    /**
     * Cancels a pending fetch first, so its callback does not load into a destroyed view.
     */
    @Override
    public void destroy() {
        setupTracking();
        super.destroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean intoEvent = true;
        MRAIDBridge bridge = null;
        // Filtering applies only when ignore zones are set. A touch outside the default position
        // rectangle that falls inside a zone, offset by the current position, is not dispatched
        // and returns false. Every other touch goes to the WebView as usual.
        if(this.touchIgnoreZones != null && !this.touchIgnoreZones.isEmpty()) {
            if (this.mraidBridgeRef != null && this.mraidBridgeRef.get() != null) {
                bridge = this.mraidBridgeRef.get();
            }
            if (bridge == null) {
                // Let the event processed if bridge is not available (should not happen)
                return super.dispatchTouchEvent(ev);
            }

            // Raw screen pixel coordinates are converted with Utils.dipFromPix before they are
            // compared with the bridge positions and the zone bounds.
            float x = Utils.dipFromPix(getContext(), (int)ev.getRawX());
            float y = Utils.dipFromPix(getContext(), (int)ev.getRawY());

            Position defaultPos = bridge.getDefaultPositionObj();
            int defX = defaultPos.getX();
            int defY = defaultPos.getY();
            int defW = defaultPos.getWidth();
            int defH = defaultPos.getHeight();

            //x and Y are relative to full screen; we need to make them relative to webview surface
            if (x < defX || x >= (defX + defW)
                    || y<defY || y >= (defY + defH)) {

                intoEvent = false;

                Position currPos = bridge.getCurrentPositionObj();
                int curX = currPos.getX();
                int curY = currPos.getY();

                // Example: default position (0,0,320,50), current position (0,100), zone origin
                // (10,10) with size 20x20. A touch at (15,115) has y >= 50, so it is outside the
                // default rectangle. It also lies within x 10..30 and y 110..130, so false is
                // returned.
                int zoneCount = this.touchIgnoreZones.size();
                for (int i=0; i < zoneCount; i++) {
                    AdTouchZone zone = touchIgnoreZones.get(i);
                    int zoneX = zone.getOrigin().x;
                    int zoneY = zone.getOrigin().y;
                    int zoneW = zone.getSize().getWidth();
                    int zoneH = zone.getSize().getHeight();
                    if (x >= (zoneX + curX) && x < curX + zoneX + zoneW &&
                            y >= (zoneY + curY) && y < curY + zoneY + zoneH) {
                        return intoEvent;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Cancels and forgets the current load task. It runs before every startLoad, every
     * loadDataWithBaseURL and destroy.
     */
    private void setupTracking() {
        if(this.loadTask != null){
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    @SuppressLint("NewApi")
    private void startLoad(String url) {
        setupTracking();
        // Only one task is kept at a time, and the callback holds this view strongly for as long
        // as the task lives.
        this.loadTask = new AdWebViewLoadTask(new WebViewLoadCallback(this), url);
        try {
            // run on the thread pool instead of the default serial executor
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException ex){
            Logger.logError("Cannot Execute task: " + ex.getMessage());
            // A rejected task never runs, so the failure is delivered directly:
            // deliverResult(null) leads to loadFailed and the error page.
            this.loadTask.deliverResult(null);

        }
    }

    private void recordInitialUrl(String url) {
        // Only the first non-null url is kept.
        if (this.initialUrl == null && url != null) {
            this.initialUrl = url;
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
        String historyUrl) {
        setupTracking();
        // Stores the page data, not the url, so goBack/goForward can restore history position 0
        // from it.
        this.baseUrl = data;
        loadWithTemplate(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Builds one script block from environmentInfo and the two raw templates. If data contains
     * "<html>", the block is inserted right after "<head>", but only if that exact tag exists.
     * Otherwise data is wrapped in a full document with the block in its head. The match is case
     * sensitive, so "<HTML>" content is wrapped as a fragment.
     */
    final void loadWithTemplate(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        recordInitialUrl(baseUrl);
        StringBuilder script = new StringBuilder();
        script.append("<script type=\"text/javascript\">");
        if(!TextUtils.isEmpty(environmentInfo)) {
            script.append(environmentInfo);
        }
        script.append(Utils.loadTemplate(getContext(), R.raw.vrvsdk_controller));
        script.append(Utils.loadTemplate(getContext(), R.raw.mraid_controller));
        script.append("</script>");

        data = data.contains("<html>") ?
            data.replace("<head>", "<head>" + script.toString()) :
            "<!DOCTYPE html>" +
            "<html><head>" + script.toString() + "</head><body>" + data + "</body></html>";
        Logger.logDebug("MRAID injecting javascript");
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    final void loadRawData(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        // Loads the data without injecting scripts. The error page passes a null base url,
        // so no initial url is recorded for it.
        recordInitialUrl(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * about:blank loads empty data through the script-injecting path without a fetch. Any other
     * url is recorded as the initial url (first time only) and fetched asynchronously. A null url
     * does nothing.
     */
    public void loadExpandUrl(String url) {
        if (url != null) {
            if (url.equals("about:blank")) {
                loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);

            } else {
                recordInitialUrl(url);
                startLoad(url);
            }
        }
    }

    /**
     * Example: history [A,B,C] at index 2. goBack moves to index 1, then a new page D finishes:
     * the index becomes 2, which differs from size 3, so entry 2 is removed and D appended, giving
     * [A,B,D]. Loading C again at the end of [A,B,C] leaves the list unchanged.
     */
    private void addToHistory(String url) {
        // Don't increment the index by 1 for consecutive page loads of the same url.
        int historySize = this.history.size();
        if (historySize > 0 && historyIndex == historySize - 1
                && url.equals(history.get(historySize - 1))) {
            return;
        }

        historyIndex += 1;

        // If we are back in the web history and then load a new web page, all web history after
        // this will be discarded.
        if (historyIndex != history.size()) {
            for (int i = this.history.size() - 1; i >= historyIndex; i--) {
                Logger.logDebug("remove item from history list - pos:" + i);
                history.remove(i);
            }
        }
        history.add(url);
    }

    /**
     * Position 0 is the initial creative, so going back is possible only from position 1 or later.
     */
    @Override
    public boolean canGoBack() {
        return historyIndex > 0;
    }

    @Override
    public boolean canGoForward() {
        return historyIndex + 1 < history.size();
    }

    /**
     * Callers must check canGoBack first: from index 0 the index would become -1 and history.get
     * would throw. Position 0 reloads the stored page data with initialUrl as its base; other
     * positions load their url directly.
     */
    @Override
    public void goBack() {
        historyIndex -= 1;
        String url = this.history.get(historyIndex);
        suppressNextPageFinished = true;
        if(historyIndex == 0){
            Logger.logDebug("goBack to pos:" + historyIndex + " - show currentad_html");
            loadDataWithBaseURL(initialUrl, baseUrl, "text/html", "utf-8", initialUrl);
        }
        else {
            Logger.logDebug("goBack to pos:" + historyIndex + " url:" + url);
            loadUrl(url);
        }
    }

    /**
     * Callers must check canGoForward first, because moving past the last entry makes history.get
     * throw.
     */
    @Override
    public void goForward() {
        historyIndex += 1;
        String url = this.history.get(historyIndex);
        suppressNextPageFinished = true;
        if(historyIndex == 0){
            Logger.logDebug("goForward to pos:" + historyIndex + " - show currentad_html");
            loadDataWithBaseURL(initialUrl, baseUrl, "text/html", "utf-8", initialUrl);
        }
        else {
            Logger.logDebug("goForward to pos:" + historyIndex + " url:" + url);
            loadUrl(url);
        }
    }

    @Override
    public WebViewClient getWebViewClient(){
        return this.webViewClientRef.get();
    }

    /**
     * The client must be an AdWebViewClient, otherwise the cast throws ClassCastException. The
     * view keeps only a weak reference to the client.
     */
    @Override
    protected void onWebViewClientSet(WebViewClient client) {
        super.onWebViewClientSet(client);
        this.webViewClientRef = new WeakReference<WebViewClient>(client);
        AdWebViewClient adWebViewClient = (AdWebViewClient) client;

        // /!\ The client holds this view only through a WeakReference
        adWebViewClient.setPageFinishedListener(new WeakReference<AdWebViewClient.PageFinishedListener>(this));
    }

    /**
     * Pages reached by goBack/goForward are already in history, so one finish is skipped. Every
     * other finished page goes through addToHistory.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (!suppressNextPageFinished) {
            addToHistory(url);
        } else {
            suppressNextPageFinished = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The listener is held weakly; if its owner has been collected, the event is dropped
        // without notice.
        OnSizeChangeListener listener = this.sizeChangeListener.get();
        if (listener != null) {
            listener.onWebViewSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnSizeChangeListener(WeakReference<OnSizeChangeListener> listener) {
        this.sizeChangeListener = listener;
    }

    public void setBackgroundTransparent() {
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Receives the fetch result on the main thread through AsyncTask's onPostExecute, or
     * synchronously when the executor rejects the task.
     */
    private static class WebViewLoadCallback implements AdWebViewLoadTask.LoadTaskListener {

        final AdWebView webView;

        WebViewLoadCallback(AdWebView webView) {
            this.webView = webView;
        }

        @Override
        public void loadFailed(String url) {
            // show error page
            String errorPage = Utils.loadTemplate(this.webView.getContext(),
                    R.raw.template_error_page);
            // The url could contain any characters. When we insert it into the error page,
            // unescape them and encode the result as HTML text so they are displayed properly.
            errorPage = errorPage.replace("###URL###",
                    TextUtils.htmlEncode(Utils.fromHtml(url).toString()));
            this.webView.loadRawData(null, errorPage, "text/html", "UTF-8", null);
        }

        @Override
        public void loadSuccesfull(String url, String content) {
            // Storing the fetched HTML lets history position 0 be rebuilt later without another
            // download. The url serves as both the base url and the history url.
            this.webView.baseUrl = content;
            this.webView.loadWithTemplate(url, content, "text/html", "UTF-8", url);
        }

    }
}
