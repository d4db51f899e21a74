// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.mraid.controller;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows ad HTML in a WebView; a link the ad opens is reported as a URL open. */
public class MraidController {

    public interface MraidListener {
        void onMraidReady();
        void onContentReady(android.view.View contentView);
        void onMraidClose();
        void onUrlOpen();
        void onMraidError();
    }

    private final Context context;
    private final MraidPlacementType placementType;
    private MraidListener listener;

    public MraidController(Context context, MraidPlacementType placementType) {
        this.context = context;
        this.placementType = placementType;
    }

    public void setListener(MraidListener listener) {
        this.listener = listener;
    }

    public void loadContent(String html) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onMraidReady();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (listener != null) {
                    listener.onUrlOpen();
                }
                return false;
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        if (listener != null) {
            listener.onContentReady(webView);
        }
    }
}
