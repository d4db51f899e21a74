/*
 * Runs an in-app web browser panel: it shows the URL held in the column data in a WebView, with
 * back, forward, share, open-externally and close buttons. setURL first offers each URL to
 * UrlHandler and loads it in the WebView only when UrlHandler declines. The URL is stored in the
 * column data, so it can be restored in setupView and used as a fallback by getCurrentURL. The
 * chrome client drives the progress bar and title, and it swallows new windows and JavaScript
 * dialogs once the view no longer has a live window. onDestroy cleans the WebView and then
 * destroys it after a short delay on the main looper.
 */
package com.bridatra.touiteur.columns.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import androidx.collection.ArrayMap;
import androidx.core.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bridatra.WebViewCleaner;
import com.bridatra.touiteur.ColumnEventListener;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UrlHandler;
import com.bridatra.touiteur.columns.RestorableContextWebBrowser;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.touits.ViewTouitSettings;

import java.util.Map;

public class FragmentContextWebBrowser extends FragmentContext<RestorableContextWebBrowser> {

    /**
     * Extra request headers sent with every loadUrl call. The single entry asks sites not to track
     * (the DNT header), and the map is sized for that one entry.
     */
    private static final Map<String, String> headers = new ArrayMap<>(1);

    static {
        headers.put("DNT", "1");
    }

    private WebView webView;
    private Button shareButton;
    private Button forwardButton;
    private Button closeButton;
    private TextView titleView;
    private View pictureButtons;
    private Button backButton;
    private Button openExternalButton;

    @Override
    protected int getLayoutId() {
        return R.layout.context_browser;
    }

    @Override
    protected RestorableContextWebBrowser createColumnData() {
        return new RestorableContextWebBrowser();
    }

    @Override
    protected void setupView(View mainView) {
        // The WebView is assigned and configured before the stored URL is loaded at the end, so
        // setURL finds a ready view when the panel is restored.
        super.setupView(mainView);

        final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) mainView.findViewById(R.id.progressBar1);
        // A maximum of 100 matches the 0 to 100 progress that onProgressChanged reports.
        progressBar.setMax(100);
        pictureButtons = mainView.findViewById(R.id.PictureButtons);
        titleView = (TextView) mainView.findViewById(android.R.id.title);
        setupContextTitle(titleView);
        webView = (WebView) mainView.findViewById(R.id.webview);
        applyBackground(mainView);
        setupWebChromeClient(progressBar, titleView);
        configureWebViewClient();
        backButton = (Button) mainView.findViewById(R.id.ButtonMenuBack);
        setupButton(backButton);
        forwardButton = (Button) mainView.findViewById(R.id.ButtonMenuNext);
        setupButton(forwardButton);
        openExternalButton = (Button) mainView.findViewById(R.id.ButtonMenuBrowser);
        setupButton(openExternalButton);
        shareButton = (Button) mainView.findViewById(R.id.ButtonMenuShare);
        setupButton(shareButton);
        closeButton = (Button) mainView.findViewById(android.R.id.closeButton);
        setupButton(closeButton);

        String url = getColumnData().getURL();
        // With no stored URL, the page stays blank until setURL is called.
        if (!TextUtils.isEmpty(url))
            setURL(url);
    }

    @Override
    protected void updateViewFromTouit(View mainView, int bgColor) {
        super.updateViewFromTouit(mainView, bgColor);
        final ViewTouitSettings.ColorStyle theme = mSettings.styleForColor(bgColor);

        updateExpandableButton(backButton, R.drawable.ic_arrow_back_white_24dp, bgColor, theme);
        updateExpandableButton(forwardButton, R.drawable.ic_arrow_forward_white_24dp, bgColor, theme);
        updateExpandableButton(shareButton, R.drawable.ic_share_white_24dp, bgColor, theme);
        updateExpandableButton(openExternalButton, R.drawable.ic_launch_white_24dp, bgColor, theme);
        updateExpandableButton(closeButton, R.drawable.ic_close_white_24dp, bgColor, theme);
        updateButtonBackground(pictureButtons, bgColor);
        updateContextTitle(titleView, bgColor);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == backButton) {
            // Back walks the WebView history; on the first page it closes the panel instead.
            if (webView.canGoBack())
                webView.goBack();
            else
                closeContext();
        } else if (view == forwardButton) {
            if (webView.canGoForward())
                webView.goForward();
        } else if (view == openExternalButton) {
            UrlHandler.launchURLExternally(getActivity(), getCurrentURL(), true, null);
        } else if (view == shareButton) {
            final String url = getCurrentURL();

            // Sharing needs a known URL. The resolveActivity check shows an error toast instead of
            // a chooser when no app can take plain text.
            if (url != null) {
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
                intentShare.putExtra(Intent.EXTRA_TEXT, url);
                if (getActivity().getPackageManager().resolveActivity(intentShare, PackageManager.MATCH_DEFAULT_ONLY) == null)
                    PlumeToaster.showToastError(getActivity(), R.string.err_share_not_available);
                else
                    startActivity(Intent.createChooser(intentShare, getText(R.string.more_share)));
            }
        } else if (view == closeButton) {
            closeContext();
        }
    }

    /**
     * Closing asks the hosting activity to refresh through ColumnEventListener. If the activity is
     * null or does not implement it, nothing happens.
     */
    private void closeContext() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ColumnEventListener) {
            ((ColumnEventListener) activity).onRefresh();
        }
    }

    protected void configureWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors appear as a toast with the WebView's description, and only when a
                // context is still available.
                if (view != null && view.getContext() != null) {
                    PlumeToaster.showToastError(view.getContext(), "Oh no! " + description);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true when UrlHandler launched the link externally stops the WebView
                // from loading it; false lets the WebView navigate in place.
                return UrlHandler.launchURLExternally(getActivity(), url, false, null);
            }
        });
    }

    private void setupWebChromeClient(final ContentLoadingProgressBar progressBar, final TextView titleView) {
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // Progress at 100 hides the bar and any lower value shows it again, so each new
                // page load brings the bar back.
                if (progress >= 100) {
                    progressBar.hide();
                } else {
                    progressBar.show();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Tablets show the bare page title; other devices add a fixed prefix before it.
                if (Touiteur.isTablet)
                    titleView.setText(title);
                else
                    titleView.setText("CuiCui Browser - " + title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // the window is gone, report it as handled
                if (getActivity() == null || view == null || view.getWindowToken() == null ||!view.getWindowToken().isBinderAlive()) {
                    // This guard and the matching ones in the four JavaScript dialog callbacks
                    // return true when the fragment is detached or the view's window token is
                    // gone. The WebView then treats the request as handled and opens nothing;
                    // otherwise the default behavior runs.
                    TouiteurLog.d(FragmentContextWebBrowser.class, "pretend we will create a window but it's not possible anymore");
                    return true;
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (getActivity() == null || view == null || view.getWindowToken() == null ||!view.getWindowToken().isBinderAlive()) {
                    TouiteurLog.d(FragmentContextWebBrowser.class, "pretend we will create a JsAlert but it's not possible anymore msg:"+message);
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (getActivity() == null || view == null || view.getWindowToken() == null ||!view.getWindowToken().isBinderAlive()) {
                    TouiteurLog.d(FragmentContextWebBrowser.class, "pretend we will create a JsConfirm but it's not possible anymore msg:"+message);
                    return true;
                }
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (getActivity() == null || view == null || view.getWindowToken() == null ||!view.getWindowToken().isBinderAlive()) {
                    TouiteurLog.d(FragmentContextWebBrowser.class, "pretend we will create a JsPrompt but it's not possible anymore msg:"+message);
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                if (getActivity() == null || view == null || view.getWindowToken() == null ||!view.getWindowToken().isBinderAlive()) {
                    TouiteurLog.d(FragmentContextWebBrowser.class, "pretend we will run a JsBeforeUnload but it's not possible anymore msg:"+message);
                    return true;
                }
                return super.onJsBeforeUnload(view, url, message, result);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void applyBackground(View mainView) throws NoSuchFieldError {

        // Enables JavaScript, zoom, wide viewport, on-demand plugins, narrow-column layout and DOM
        // storage, starts at 100 percent scale, and gives the WebView focus.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        webView.setInitialScale(100);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setDomStorageEnabled(true);

        webView.requestFocus();
    }

    private String getCurrentURL() {
        // The WebView's own URL is preferred. The stored URL replaces it when the WebView URL does
        // not begin with its own scheme or is a data: URL. For example, after setURL wraps an
        // image with loadData, the original link is returned instead of the data: URL.
        String url = webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
            // a URL without scheme makes startsWith() throw
            try {
                Uri uri = Uri.parse(url);
                if (!url.startsWith(uri.getScheme()) || "data".equals(uri.getScheme()))
                    url = getColumnData().getURL();
            } catch (NullPointerException ex) {
                TouiteurLog.i(FragmentContextWebBrowser.class, "problem parsing URL " + url);
            }
        }
        // This also covers an empty WebView URL. The result can still be empty when the column
        // data holds no URL.
        if (TextUtils.isEmpty(url))
            url = getColumnData().getURL();
        return url;
    }

    @Override
    public void onDestroy() {
        // The WebView is cleaned before the fragment's own teardown. destroy is posted 100 ms
        // later on the main looper and is skipped when the activity is already gone; any error it
        // throws is ignored.
        WebViewCleaner.cleanUp(webView);
        super.onDestroy();

        // destroy the WebView a bit later, from the main looper
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webView != null) {
                            webView.destroy();
                        }
                    } catch (Throwable e) {
                    }
                }
            }, 100);
        }
    }

    public boolean setURL(String url) {
        // Returns false when UrlHandler launched the URL externally. Otherwise it stores the URL
        // and returns true, even when no WebView exists yet to load it.
        String newUrl = UrlHandler.getBrowsableUrl(url);
        if (!UrlHandler.launchURLExternally(getActivity(), newUrl, false, null)) {
            getColumnData().setURL(newUrl);
            if (webView != null && !TextUtils.isEmpty(newUrl)) {
                final String escapedUrl = TextUtils.htmlEncode(newUrl);
                if (newUrl.startsWith("http://twitpic.com/")) {
                    String pictureId = newUrl.substring("http://twitpic.com/".length() - 1);
                    webView.loadData(
                            "<a href='" + escapedUrl + "'><img title='picture' src='http://twitpic.com/show/large"
                                    + TextUtils.htmlEncode(pictureId) + "'/></a>",
                            "text/html", "utf-8");
                } else if (newUrl.startsWith("http://yfrog.com/")) {
                    webView.loadData(
                            "<a href='" + escapedUrl + "'><img title='picture' src='" + escapedUrl + ":iphone'/></a>",
                            "text/html", "utf-8");
                } else if (newUrl.startsWith("http://moby.to/"))
                    webView.loadData(
                            "<a href='" + escapedUrl + "'><img title='picture' src='" + escapedUrl + ":full'/></a>",
                            "text/html", "utf-8");
                else if (newUrl.contains("twimg.com"))
                {
                    webView.loadData(
                            "<a href='" + escapedUrl + "'><img title='picture' src='" + escapedUrl + "'/></a>",
                            "text/html", "utf-8");
                } else {
                    // Any other URL is loaded directly with the shared extra headers.
                    webView.loadUrl(newUrl, headers);
                }
            }
            return true;
        }
        return false;
    }

}
