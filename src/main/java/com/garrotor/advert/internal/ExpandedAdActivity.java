/*
 * Shows an MRAID ad in a full-screen activity, either by moving the existing ad web view out of
 * its parent (inline expansion) or by creating a new expanded web view that loads a URL. onCreate
 * reads the intent data, builds a dimmed root layout with a centered container, places the web
 * view and a close control in it, and registers this activity as the bridge's handler and size
 * listener. The close control, the back key and the bridge all lead to closing; onClose puts an
 * inline web view back into its original parent before finishing. onDestroy destroys only a web
 * view created here, or an inline one whose ad is already destroyed.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.AdWebView.OnSizeChangeListener;
import com.garrotor.advert.internal.MRAIDBridge.MraidHandler;
import com.garrotor.advert.internal.mraidtypes.ExpandProperties;

import java.lang.ref.WeakReference;

public class ExpandedAdActivity extends AdActivityBase implements OnSizeChangeListener, MraidHandler {

	private String url;

	private RelativeLayout expandedLayout;
	MRAIDBridge mraidBridge;
	private AdWebView webView;
	/**
	 * True when the web view came from the intent data and must be returned to its parent on close
	 * rather than destroyed.
	 */
	private boolean expandedInline;

	private CloseControl closeControl;

	/**
	 * Layout params the inline web view had in its parent, reused when onClose adds it back.
	 */
	private ViewGroup.LayoutParams originalLayoutParams;

	// Used to return the view to its original position (not always just the end of the view list).
	private WeakReference<ViewGroup> parentRef = new WeakReference<>(null);
	/**
	 * Bridge container that was in place before this activity installed its own web view;
	 * onDestroy restores it.
	 */
	private AdWebView originalContainer;
	private MRAIDOrientationHandler orientationHandler;
	private ExpandedAdClickListenerObserver clickListenerObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		ExpandedAdActivityData adActivityData = (ExpandedAdActivityData) getIntentData();

		// Without intent data every field stays null, so the bridge check below finishes the
		// activity.
		if (adActivityData != null) {
			url = adActivityData.getUrl();
			webView = adActivityData.getWebView();
			mraidBridge = adActivityData.getMraidBridge();
			clickListenerObserver = adActivityData.getAdClickListenerObserver();

			// Inline case: the existing web view is detached so it can join the expanded layout,
			// and its parent and params are kept for onClose.
			if (webView != null) {
				expandedInline = true;
				ViewGroup parent = (ViewGroup) webView.getParent();

				parentRef = new WeakReference<>(parent);

				originalLayoutParams = webView.getLayoutParams();
				parent.removeView(webView);
			} else {
				expandedInline = false;
				// No web view was handed over, so a new one is built and installed as the bridge's
				// container.
				getOrCreateWebView();
			}
		}

		// A missing bridge means nothing can be shown, so the expanded flag is cleared and the
		// activity ends before any layout is set up.
		if (mraidBridge == null) {
			GlobalState.setAdExpanded(false);
			activity.finish();
		} else {
			// Window features must be requested before setContentView below, or Android throws.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar

			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mraidBridge.getDeviceSupport().setHardwareAccelerated(true);
			}

			mraidBridge.setMraidHandler(this);

			ViewGroup layout = createLayout();
			activity.setContentView(layout);

			setupExpandedView();

			// Size changes of the web view reach the bridge through onWebViewSizeChanged; this
			// activity is held only by a weak reference.
			getOrCreateWebView().setOnSizeChangeListener(new WeakReference<OnSizeChangeListener>(this));

			orientationHandler = new MRAIDOrientationHandler(getActivity(), mraidBridge);
		}
	}

	private ViewGroup createLayout() {
		Activity activity = getActivity();
		RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		// Alpha 70 of 255 gives a translucent black backdrop around an expanded ad that is smaller
		// than the screen.
		layout.setBackgroundColor(Color.argb(70, 0, 0, 0));

		expandedLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		expandedLayout.setLayoutParams(rel);
		layout.addView(expandedLayout);

		return layout;
	}

	@Override
	protected void handleOnResume() {
		if (webView != null) {
			webView.onActivityResume();
		}
	}

	@Override
	protected void handleOnPause() {
		if (webView != null) {
			Activity activity = getActivity();

			// An inline web view is paused plainly; one created here is also told whether the
			// activity is finishing and which configurations are changing.
			if (expandedInline) {
				webView.onActivityPause();
			} else {
				webView.onActivityPause(activity.isFinishing(), activity.getChangingConfigurations());
			}
		}
	}

	@Override
	public OrientationHandlerInterface getOrientationHandler() {
		return orientationHandler != null ? orientationHandler : super.getOrientationHandler();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the screen size, so the expanded size is clamped again to the new
		// dimensions.
		updateLayoutParams();
	}

	private boolean isAdDestroyed() {
		return mraidBridge == null || mraidBridge.isAdViewDestroyed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A web view created here is destroyed, and the bridge gets its previous container back
		// unless the ad view is already gone.
		if (!expandedInline) {
			destroyWebView();

			if (mraidBridge != null) {
				if (!mraidBridge.isAdViewDestroyed()) {
					mraidBridge.setContainer(originalContainer);
				}
			}
		} else {
			// An inline web view belongs to the original ad, so it is destroyed only when that ad
			// is gone; either way this activity drops its reference.
			if (isAdDestroyed()) {
				destroyWebView();
			}
			webView = null;
		}
	}

	private void destroyWebView() {
		if (webView != null) {
			webView.onActivityDestroy();
			webView = null;
		}
	}

	private void setupExpandedView() {
		Activity activity = getActivity();
		AdWebView webView = getOrCreateWebView();
		updateLayoutParams();
		// Index 0 keeps the web view beneath the close control that is added after it.
		expandedLayout.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The default close indicator shows unless the ad asked to draw its own close.
		closeControl = new CloseControl(activity, "top-right", new CloseClickListener(this), !mraidBridge.getUseCustomClose());
		expandedLayout.addView(closeControl);

		// Loading a URL puts the bridge in EXPANDED_WEBVIEW_LOADING, which the web view client
		// maps to EXPANDED once MRAID has loaded.
		if (url != null) {
			mraidBridge.setState(MRAIDBridge.InternalState.EXPANDED_WEBVIEW_LOADING);
			webView.loadExpandUrl(url);
		}

		webView.registerFriendlyView(closeControl);

		if (expandedInline) {
			webView.onExpand(getActivity());
		}
	}

	private void updateLayoutParams() {
		Activity activity = getActivity();
		Point point = Utils.getScreenSize(activity);

		int width = point.x;
		int height = point.y;

		ExpandProperties prop = mraidBridge.getExpandPropertiesObject();

		RelativeLayout.LayoutParams rel;
		// Default size fills the screen; otherwise the requested dips become pixels and are
		// clamped to the screen. Example: on a 1080x1920 screen, requests giving 1200 and 6000 px
		// become 1080x1920, and a negative width also becomes 1080.
		if (prop.isDefaultSize()) {
			rel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			int exWidthPix = Utils.pixFromDip(activity, prop.getWidth());
			int exHeightPix = Utils.pixFromDip(activity, prop.getHeight());

			Logger.logDebug("MRAID exWidthPix " + exWidthPix);

			if (exWidthPix > width || exWidthPix < 0) {
				exWidthPix = width;
			}

			if (exHeightPix > height || exHeightPix < 0) {
				exHeightPix = height;
			}

			rel = new RelativeLayout.LayoutParams(exWidthPix, exHeightPix);
		}

		rel.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rel.addRule(RelativeLayout.CENTER_VERTICAL);
		expandedLayout.setLayoutParams(rel);
	}

	/**
	 * Creates the expanded web view only once; creating it also installs it as the bridge's
	 * container and saves the previous container for onDestroy.
	 */
	private AdWebView getOrCreateWebView() {
		if (webView != null) {
			return webView;
		} else {
			webView = new ExpandedWebView(getActivity(), mraidBridge, clickListenerObserver);
			originalContainer = mraidBridge.getContainer();
			mraidBridge.setContainer(webView);
			return webView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Back is consumed and turned into a bridge close instead of finishing the activity
		// directly; other keys get default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mraidBridge != null)) {
			mraidBridge.close();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onClose() {
		// The inline web view leaves the expanded layout and returns at index 0 of its original
		// parent with its original params; if that parent has been collected, it stays detached.
		if (expandedInline) {
			((ViewGroup) webView.getParent()).removeView(webView);
			ViewGroup parentView = parentRef.get();
			if (parentView != null) {
				parentView.addView(webView, 0, originalLayoutParams);
			}
		}

		getActivity().finish();
	}

	@Override
	public Context getVisibleContext() {
		return getActivity();
	}

	@Override
	public void onUseCustomCloseChanged(boolean useCustomClose) {
		// The default indicator is shown exactly when the ad does not draw its own close.
		closeControl.setShowDefaultIndicator(!useCustomClose);
	}

	@Override
	public void onWebViewSizeChanged(int width, int height, int pivotX, int pivotY) {
		if (mraidBridge != null) {
			mraidBridge.onSizeChange(width, height);
		}
	}

	@Override
	public void finish() {
		super.finish();

		// After finishing, an inline web view is told it has collapsed.
		if (expandedInline) {
			webView.onCollapse();
		}
	}

	/**
	 * Immutable bundle that onCreate reads from the intent; a non-null web view selects inline
	 * expansion, otherwise a new web view loads the url.
	 */
	public static class ExpandedAdActivityData {

		private final MRAIDBridge mraidBridge;
		private final String url;
		private final AdWebView webView;
		private final ExpandedAdClickListenerObserver adClickListenerObserver;

		public ExpandedAdActivityData(MRAIDBridge mraidBridge, String url, AdWebView webView, ExpandedAdClickListenerObserver adClickListenerObserver) {
			super();
			this.mraidBridge = mraidBridge;
			this.url = url;
			this.webView = webView;
			this.adClickListenerObserver = adClickListenerObserver;
		}

		public MRAIDBridge getMraidBridge() {
			return mraidBridge;
		}

		public String getUrl() {
			return url;
		}

		public AdWebView getWebView() {
			return webView;
		}

		public ExpandedAdClickListenerObserver getAdClickListenerObserver() {
			return adClickListenerObserver;
		}
	}
}
