/*
 * Searches the inspected view's hierarchy on this thread for a WebView and reports through the
 * callback. Each run traverses the tree with the injected traverser unless a WebView was already
 * found or the weakly held view is gone. Every WebView visited in a traversal is passed to
 * viewSearchSucceeded wrapped in a weak reference. Runs are counted, and once 200 have completed,
 * each later run calls viewSearchFailed before traversing.
 */
package com.valsalor.dvsdk.threads;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**Sequential Layout Traverser Thread.
 * Searches the inspected view hierarchy for a WebView.
 */
public class WebViewSearcherThread extends Thread {
    /**
     * Set by the traversal callback and read at the start of each later traversal, so one
     * successful pass stops further searching.
     */
    boolean webViewFound;
    final WebViewSearcherCallback webViewSearcherCallback;
    final LogsDispatcher logsDispatcher;
    private final WeakReference<View> inspectedView;
    private final LayoutTraverserUtil layoutTraverserUtil;
    private static final int MAX_TRY_NUMBER = 200;
    private int tryCounter = 0;

    public WebViewSearcherThread (WeakReference<View> inspectedView, LayoutTraverserUtil layoutTraverserUtil,
                           LogsDispatcher logsDispatcher, ErrorManager errorManager, WebViewSearcherCallback webViewSearcherCallback) {
        this.inspectedView = inspectedView;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.webViewSearcherCallback = webViewSearcherCallback;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public void run() {
        logsDispatcher.dispatchMessage("WebViewSearcherThread running", LogLevel.DEBUG);

        // With 200 earlier runs, tryCounter is 200 and failure is reported, but the traversal
        // below still runs afterwards.
        if (tryCounter >= MAX_TRY_NUMBER && webViewSearcherCallback != null) {
            webViewSearcherCallback.viewSearchFailed();
        }

        asynchronousInspectedViewToFindWebView(inspectedView);

        tryCounter++;
    }

    private void asynchronousInspectedViewToFindWebView(final WeakReference<View> adView) {
        // A cleared weak reference returns null, which fails instanceof, so a collected view or a
        // non-ViewGroup root is simply skipped.
        if (!webViewFound && adView.get() instanceof ViewGroup) {
            logsDispatcher.dispatchMessage("asynchronousInspectedViewToFindWebView ", LogLevel.DEBUG);
            layoutTraverserUtil.traverse((ViewGroup) adView.get(), new LayoutTraverserUtilImpl.LayoutTraverserProcessor() {
                @Override
                public void process(View view) {
                    logsDispatcher.dispatchMessage("found view of type " + view.getClass().toString(), LogLevel.DEBUG);
                    if (view instanceof WebView) {
                        // The flag is set before the callback, but the current traversal keeps
                        // going, so any further WebViews in the same pass are reported too.
                        webViewFound = true;

                        WeakReference<WebView> adView = new WeakReference<WebView>((WebView) view);
                        if (webViewSearcherCallback != null) {
                            webViewSearcherCallback.viewSearchSucceeded(adView);
                        }
                    }
                }
            });
        }
    }
}
