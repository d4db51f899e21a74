/*
 * Wraps the page's web view in a RelativeLayout and places that layout inside this scroll view, so
 * the inline ad can be laid over the page. Scroll and size changes of this view go to a single
 * listener. At setup the inner view gets this view as its inline ad container. It becomes the
 * inline ad handler's scroll listener only after the inner view reports that it has loaded.
 */
package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrotor.advert.internal.VerveWebViewInternal;

/**
 * Shows an article page with an inline ad placed into it: the page's web view sits in a
 * RelativeLayout (where the inline ad placeholder is added over it) inside this scroll view,
 * which reports its scrolling and size to the inline ad.
 */
public class VerveWebView extends ScrollView {

	public interface OnVerveWebViewScrollListener {
		void onScrollChanged(VerveWebView webView, int l, int t, int oldl, int oldt);

		void onVerveWebViewSizeChanged(VerveWebView verveWebView, int w, int h, int oldw, int oldh);
	}

	private VerveWebViewInternal webView;
	private OnVerveWebViewScrollListener scrollListener;

	public VerveWebView(Context context) {
		super(context);
		init(new VerveWebViewInternal(context));
	}

	public VerveWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(new VerveWebViewInternal(context, attrs));
	}

	private void init(VerveWebViewInternal internal) {
		webView = internal;
		RelativeLayout layout = new RelativeLayout(getContext());
		// The web view's WRAP_CONTENT height lets it grow to fit its content, so scrolling happens
		// in this ScrollView; the RelativeLayout is the single direct child that a ScrollView
		// allows.
		layout.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		webView.setInlineAdContainer(this);
		// The scroll listener is registered with the inline ad handler only after the inner view
		// reports that loading is done, not at construction.
		webView.setVerveInternalLoadListener(new VerveWebViewInternal.OnVerveWebViewInternalLoaded() {
			@Override
			public void onVerveWebViewInternalLoaded() {
				webView.setInlineAdHandlerScrollListener(VerveWebView.this);
			}
		});
	}

	public VerveWebViewInternal getWebView() {
		return webView;
	}

	public void setScrollListener(OnVerveWebViewScrollListener scrollListener) {
		this.scrollListener = scrollListener;
		// If this view is already laid out, the current size is replayed at once with an old size
		// of 0 by 0, so a listener set late still learns the size; a listener set before layout
		// gets the size from onSizeChanged instead.
		if (scrollListener != null && getWidth() > 0 && getHeight() > 0) {
			scrollListener.onVerveWebViewSizeChanged(this, getWidth(), getHeight(), 0, 0);
		}
	}

	public void setAdListener(AdListener adListener) {
		webView.setAdListener(adListener);
	}

	public void setAdClickedListener(AdClickedListener adClickedListener) {
		webView.setAdClickedListener(adClickedListener);
	}

	/**
	 * Loads the article; the inline ad is placed into it.
	 */
	public void loadDataWithBaseURL(String baseUrl, String html, String mimeType, String encoding, String historyUrl) {
		webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (scrollListener != null) {
			scrollListener.onVerveWebViewSizeChanged(this, w, h, oldw, oldh);
		}
	}

	/**
	 * Only the inner web view is destroyed; the layout and the listeners stay in place.
	 */
	public void destroy() {
		webView.destroy();
	}
}
