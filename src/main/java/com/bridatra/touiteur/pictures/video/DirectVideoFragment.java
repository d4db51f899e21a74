/*
 * Shows a video's web page in a WebView with JavaScript and DOM storage turned on, so the page's
 * own player can run. The view is made in onCreateView, and loadMedia loads mediaUrl into it. The
 * lifecycle methods pause, resume and destroy the WebView along with the fragment. Once the view
 * is gone, loadMedia does nothing.
 */
package com.bridatra.touiteur.pictures.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.bridatra.touiteur.R;

/**
 * Page showing a video site's page (a YouTube link) as it is, in a WebView that plays the video
 * with the site's own player.
 */
public class DirectVideoFragment extends VideoPageContent {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_page, container, false);
        webView = (WebView) view.findViewById(R.id.video_page_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // links of the page open in the page
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        return view;
    }

    @Override
    protected int getLongClickViewId() {
        return R.id.video_page_view;
    }

    @Override
    protected void loadMedia() {
        // mediaUrl comes from VideoPageContent; before onCreateView or after onDestroyView there
        // is no WebView and the call does nothing.
        if (webView != null)
            webView.loadUrl(mediaUrl);
    }

    @Override
    public void onPause() {
        // Pausing the WebView before the fragment suspends its page processing, such as scripts,
        // while the page is hidden.
        if (webView != null)
            webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // destroy frees the WebView's resources; the field is cleared so that a later
            // loadMedia skips it.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
