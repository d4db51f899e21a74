/*
 * Hosts a loaded interstitial's ad view full screen. onCreate takes the view from the start data,
 * moves it out of any earlier parent into a black layout with a CloseControl on top, and registers
 * itself as the bridge's MRAID handler. The close button and the back key both call the bridge's
 * close, and onClose finishes the activity. Pause and resume are passed to the ad view, which is
 * detached and destroyed in onDestroy.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.AdView;

/**
 * Shows an interstitial ad fullscreen, with a close button unless the ad uses its own. Closing
 * (button or back key) goes through the ad's MRAID close, which ends this screen.
 */
public class InterstitialAdActivity extends AdActivityBase implements MRAIDBridge.MraidHandler {

	private AdView adView;
	private MRAIDBridge mraidBridge;
	private CloseControl closeControl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		InterstitialAdActivityData data = (InterstitialAdActivityData) getIntentData();
		adView = data != null ? data.getAdView() : null;
		mraidBridge = adView != null ? adView.getMraidBridge() : null;
		// Without start data, an ad view or a bridge there is nothing to show, so the screen ends
		// before any layout is built.
		if (mraidBridge == null) {
			activity.finish();
			return;
		}
		// Window features must be requested before setContentView adds content, so these calls
		// come first.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A view can have only one parent, so it is detached first; otherwise addView below throws
		// IllegalStateException.
		ViewParent parent = adView.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(adView);
		}
		FrameLayout layout = new FrameLayout(activity);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		closeControl = new CloseControl(activity, "top-right", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mraidBridge.close();
			}
		}, !mraidBridge.getUseCustomClose());
		layout.addView(closeControl);
		activity.setContentView(layout);

		// The handler is registered last, after the layout exists, so onUseCustomCloseChanged
		// always finds closeControl set.
		mraidBridge.setMraidHandler(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed to the MRAID close instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && mraidBridge != null) {
			mraidBridge.close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void handleOnResume() {
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void handleOnPause() {
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onClose() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	public void onUseCustomCloseChanged(boolean useCustomClose) {
		if (closeControl != null) {
			closeControl.setShowDefaultIndicator(!useCustomClose);
		}
	}

	@Override
	public Context getVisibleContext() {
		return getActivity();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			ViewParent parent = adView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(adView);
			}
			// The view is detached from the layout before it is destroyed, and the field is
			// cleared so later lifecycle calls skip it.
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/**
	 * Start data: the ad view holding the loaded interstitial.
	 */
	public static class InterstitialAdActivityData {
		private final AdView adView;

		public InterstitialAdActivityData(AdView adView) {
			this.adView = adView;
		}

		public AdView getAdView() {
			return adView;
		}
	}
}
