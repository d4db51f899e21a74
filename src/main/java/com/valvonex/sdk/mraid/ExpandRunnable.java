/*
 * Performs an MRAID expand on the main thread. When it is given creative HTML, it loads that HTML
 * into a new WebView that replaces the container's children; when the HTML is empty, it keeps the
 * current creative. It then stretches the container to match its parent and adds a close button
 * that calls the renderer's collapse. Next it takes the container out of a banner parent and shows
 * it in a full-screen PopupWindow at the top-left of the activity content view. All reads and
 * writes of the renderer's shared view fields happen under the renderer's lock, and the EXPANDED
 * event is dispatched only after that lock is released.
 */
package com.valvonex.sdk.mraid;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valvonex.sdk.R;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ad.AdEvent;
import com.valvonex.sdk.ad.AdEvent.EventType;
import com.valvonex.sdk.ad.WebViewFactory;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ViewUtils;

/**
 * MraidAdRenderer.expandAd builds this and posts it to the main looper once any expanded creative
 * has been fetched; every field is fixed at construction.
 */
final class ExpandRunnable implements Runnable
{
    private final MraidAdRenderer renderer;
    /**
     * Holds the full page HTML for the expanded creative, or nothing to expand the current WebView
     * in place; its length decides which branch run takes, both here and at the end.
     */
    private final StringBuilder html;
    private final boolean orientationLocked;
    private final String orientation;
    /**
     * When true, the inflated close button gets a transparent background and no text, so only its
     * tap area remains.
     */
    private final boolean transparentCloseButton;

    ExpandRunnable(MraidAdRenderer renderer, StringBuilder html, boolean orientationLocked, String orientation, boolean transparentCloseButton) {
        this.renderer = renderer;
        this.html = html;
        this.orientationLocked = orientationLocked;
        this.orientation = orientation;
        this.transparentCloseButton = transparentCloseButton;
    }

    @Override
    public void run()
    {
        try
        {
            synchronized (renderer.lock) {
                // Returns silently, with no EXPANDED event, if the renderer was torn down (pause
                // nulls context and container) or the container was never attached. The steps
                // below need both its layout params and its parent.
                if (renderer.context == null
                        || renderer.container == null
                        || renderer.container.getLayoutParams() == null
                        || renderer.container.getParent() == null
                        || !(renderer.container.getParent() instanceof ViewParent)
                        || renderer.bridge == null) {
                    return;
                }

                // Banner refresh is paused before expanding; collapse later sends the matching
                // resume notice.
                ListenerRegistry.notifyShouldPauseBannerRefresh(renderer.adId);

                if (html.length() > 0) {
                    renderer.expandedWebView = WebViewFactory.create(renderer.context);

                    // The same bridge object is exposed to both WebViews under the same JavaScript
                    // name, so calls from the expanded creative reach the same renderer.
                    renderer.expandedWebView.addJavascriptInterface(renderer.bridge, "ValvonexMraidJsBridge");
                    renderer.expandedWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            Logger2.debug(MraidAdRenderer.class.getSimpleName(), "Expanded WebView onPageFinished() called");
                            // This runs later on the UI thread, so the bridge is checked again
                            // under the lock in case the renderer was torn down while the page
                            // loaded.
                            synchronized (renderer.lock) {
                                if (renderer.bridge == null)
                                    return;
                                // Order matters here. The default WebView is told it expanded
                                // before the bridge is switched to the expanded WebView. After the
                                // switch, init and the expanded notice go to the new page.
                                if (renderer.webView != null)
                                    renderer.bridge.evaluateScript(renderer.webView, "onAdExpanded()");

                                renderer.bridge.setWebView(renderer.expandedWebView);
                                renderer.bridge.sendInit(renderer.adType);

                                if(renderer.expandedWebView != null)
                                {
                                    renderer.bridge.evaluateScript(renderer.expandedWebView, "onAdExpanded()");
                                }

                                // The host-ready message for the expanded view is sent 200 ms
                                // later, with origin 0,0 and the renderer's px ad size, which
                                // matches the popup placed at 0,0 below.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (renderer.lock) {
                                            if (renderer.expandedWebView != null && renderer.bridge != null)
                                            {
                                                renderer.bridge.sendHostReady(renderer.expandedWebView, 0, 0, renderer.adWidth, renderer.adHeight);
                                            }
                                        }
                                    }
                                }, 200);
                            }
                        }
                    });
                    // The base URL points at the SDK's bundled MRAID asset folder, so relative
                    // references in the template resolve there.
                    renderer.expandedWebView.loadDataWithBaseURL("file:///android_asset/valvonex/mraid/", html.toString(), "text/html", "utf-8", "");

                    // Removing all views takes the default WebView out of the container; collapse
                    // adds it back.
                    renderer.container.removeAllViews();
                    renderer.container.addView(renderer.expandedWebView);
                }

                renderer.setOrientation(orientationLocked, orientation);

                ViewGroup.LayoutParams lp = renderer.container.getLayoutParams();
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;

                // Passing 0 removes the CENTER_IN_PARENT rule, since the container now fills its
                // parent.
                if (lp instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                }

                renderer.container.setLayoutParams(lp);

                LayoutInflater inflater = LayoutInflater.from(renderer.context);
                // Inflated with the container as root but not attached, so the button gets
                // RelativeLayout params, which the alignment rules below cast to.
                renderer.closeButton = (Button) inflater.inflate (R.layout.close_button, renderer.container, false);

                if (transparentCloseButton)
                {
                    renderer.closeButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    renderer.closeButton.setText("");
                }

                renderer.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        renderer.collapse();
                    }
                });

                renderer.container.addView(renderer.closeButton);

                if (renderer.trackingEnabled) {
                    OmFacade.onCloseButtonAdded(renderer.adId, renderer.closeButton);
                }

                ((RelativeLayout.LayoutParams) renderer.closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) renderer.closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // The banner parent is remembered so collapse and restoreDefault can put the
                // container back there. The container must also leave its parent before it can
                // become popup content.
                if (renderer.container.getParent() instanceof ValvonexBanner) {
                    renderer.bannerParent = (ValvonexBanner) renderer.container.getParent();

                    renderer.bannerParent.removeView(renderer.container);
                }

                ViewGroup contentView = ViewUtils.getContentView(renderer.context);

                // Any popup left from an earlier resize or expand is dismissed first, so only one
                // popup is shown at a time.
                if (renderer.popup != null) {
                    renderer.popup.dismiss();
                    renderer.popup = null;
                }

                renderer.popup = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                renderer.popup.setContentView(renderer.container);
                renderer.popup.showAtLocation(contentView, Gravity.TOP | Gravity.LEFT, 0, 0);
                renderer.popupX = 0;
                renderer.popupY = 0;

                if (renderer.trackingEnabled) {
                    OmFacade.onAdViewReplaced(renderer.adId, renderer.expandedWebView);
                }

                // With no new creative, the bridge still points at the default WebView, so that
                // page is told it expanded. With new HTML, onPageFinished handles this instead.
                if (html.length() == 0 && renderer.bridge != null) {
                    renderer.bridge.evaluateScript(renderer.bridge.webView, "onAdExpanded()");
                }
            }
            // Sent outside the lock, and only when no early return or exception stopped the steps
            // above.
            renderer.dispatchEvent(new AdEvent(EventType.EXPANDED));
        }
        catch (Exception e)
        {
            // A failure is only logged. No failure event is dispatched, and any view changes
            // already made stay in place.
            Logger2.error("MraidAdRenderer", "Exception expanding ad: " + e.toString());
        }
    }
}
