/*
 * Shows one HTML ad inside a FrameLayout through an inline MRAID controller. Each constructor sets
 * defaults and calls initView, which reads the API and secret keys from private shared preferences
 * and then either fetches a response for the ad unit or loads the response the placement already
 * carries. loadBannerAd turns the response into markup, sizes this view to the ad, hands the HTML
 * to a new controller and tracks an impression. The controller's listener places the rendered
 * content view and reports clicks. mAdSize is shared by loadBannerAd, resizeViewToAd and the
 * content-ready callback, and resizeViewToAd clears it after use.
 */
package solronex.com.solronex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import solronex.com.solronex.mraid.view.AdViewHelper;
import solronex.com.solronex.mraid.view.factory.AdViewFactory;
import solronex.com.solronex.mraid.view.factory.MraidFactory;
import solronex.com.solronex.mraid.controller.MraidController;
import solronex.com.solronex.mraid.controller.MraidPlacementType;
import solronex.com.solronex.sdk.logging.AdLog;
import solronex.com.solronex.sdk.network.AdFetcher;
import solronex.com.solronex.sdk.ads.AdMarkup;
import solronex.com.solronex.sdk.ads.AdTracker;
import solronex.com.solronex.sdk.ads.AdPlacement;

/**
 * Banner view that shows an ad response, either passed in or fetched for its ad unit,
 * through an MRAID controller.
 */
public class CBAdapterBannerView extends FrameLayout {

	private boolean mDidTouchBannerAd;
	private String mBackgroundColor;
	protected AdViewHelper mAdViewController;
	private final String CLASS_TAG = "ClearBid";
	public String mAdResponse;
	public String mCurrentRequestId;
	/**
	 * Two entries, width then height, taken from the markup; resizeViewToAd multiplies them by
	 * display density and then sets the field to null.
	 */
	int[] mAdSize;
	private MraidController mMraidController;
	private String mAdUnit;
	private String mSecretKey;
	private CBListener mCBListener;
	private String mApiKey;
	/**
	 * True by default; adaptToAdSize changes it, and the change only takes effect the next time
	 * resizeViewToAd runs.
	 */
	private boolean mShouldResize = true;

	/**
	 * Holds the placement's bid when the placement carries a response, and 0 otherwise.
	 */
	public double CurrentBid;
	private SharedPreferences mSecureSharedPreferences;

	/**
	 * Always fetches, and always for the default ad unit, because no placement is given.
	 */
	public CBAdapterBannerView(Context context, CBListener listener) {
		super(context);
		mBackgroundColor = "#fff";
		mAdUnit = "test_ad_placement_id";
		CurrentBid = 0;
		mDidTouchBannerAd = false;

		mCBListener = listener;
		initView(context, true);
	}

	public CBAdapterBannerView(Context context, AdPlacement placement,
			CBListener listener) {
		super(context);
		mBackgroundColor = "#fff";
		mAdUnit = "test_ad_placement_id";
		CurrentBid = 0;
		mDidTouchBannerAd = false;
		mCBListener = listener;
		// Only a non-empty response is shown directly; a null or empty one falls back to fetching
		// for the default ad unit.
		if (placement.adResponse != null && !placement.adResponse.isEmpty()) {
			mAdResponse = placement.adResponse;
			CurrentBid = placement.bid;
			mAdUnit = placement.adUnit;
			initView(context, false);
		} else {
			initView(context, true);
		}
	}


	public CBAdapterBannerView(Context context, AdPlacement placement,
			String backgroundColor, CBListener listener) {
		super(context);
		mBackgroundColor = "#fff";
		mAdUnit = "test_ad_placement_id";
		CurrentBid = 0;
		mDidTouchBannerAd = false;

		// A null color keeps the "#fff" default.
		if (backgroundColor != null) {
			mBackgroundColor = backgroundColor;
		}
		mCBListener = listener;
		if (placement.adResponse != null && !placement.adResponse.isEmpty()) {
			mAdResponse = placement.adResponse;
			CurrentBid = placement.bid;
			// Like the three-argument constructor, this one takes the placement's ad unit when a
			// response is given, so click and impression tracking use that unit.
			mAdUnit = placement.adUnit;
			initView(context, false);
		} else {
			initView(context, true);
		}
	}

	/**
	 * Used for layout inflation; no listener is set, so clicks are still tracked but not reported.
	 */
	public CBAdapterBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 mBackgroundColor = "#fff";
		 mAdUnit = "test_ad_placement_id";
		 CurrentBid = 0;
		 mDidTouchBannerAd = false;
		 initView(context, true);
	}
	
	/**
	 * Only builds the AdFetcher subclass; its callback stores the response and then calls
	 * loadBannerAd, so mAdResponse is set before the markup is parsed.
	 */
	private void fetchBannerAd() {
		AdLog.log(CLASS_TAG, "fetchBannerAd");
		new AdFetcher(getContext(), mAdUnit) {
			@Override
			public void onAdResponse(String adResponse) {
				mAdResponse = adResponse;
				loadBannerAd();
			}
		};

	}

	/**
	 * The view controller and keys are set up before loading because the content callback uses
	 * mAdViewController and tracking sends both keys; a missing key comes back as an empty string.
	 */
	private void initView(Context context, boolean fetchAd) {
		AdLog.log(CLASS_TAG, "Init View");

		mAdViewController = AdViewFactory.create(context, this);	
		
		mSecureSharedPreferences = context.getSharedPreferences(
				"com.cintric.android.preferences.6f7e03d978626872b2d0d23c54a6ecb4",
				context.MODE_PRIVATE);
		mApiKey = mSecureSharedPreferences.getString(
				"com.cintric.API_KEY", "");
		mSecretKey = mSecureSharedPreferences.getString(
				"com.cintric.SECRET_KEY", "");
		if (fetchAd) {
			fetchBannerAd();
		} else {
			loadBannerAd();
		}

	}

	private void loadBannerAd() {

		AdLog.log(CLASS_TAG, "Loading ad");


		AdMarkup mraidBannerAdMarkup = new AdMarkup(mAdResponse, mBackgroundColor);

		String mraidHTML = mraidBannerAdMarkup.getHtml();
		// mAdSize must be set before resizeViewToAd, which reads it and then clears it.
		mAdSize = mraidBannerAdMarkup.getAdSize();
		resizeViewToAd();
		// With empty HTML no controller is created, nothing is tracked and visibility is left
		// unchanged.
		if (mraidHTML == null || mraidHTML.isEmpty()) {
			AdLog.log(CLASS_TAG, "Empty HTML response");

			// Empty ad
		} else {
			// The request id and touch flag are updated only for a non-empty ad, so tracking uses
			// the newest ad.
			mCurrentRequestId = mraidBannerAdMarkup.getRequestId();
			mDidTouchBannerAd = false;
			AdLog.log(CLASS_TAG, "HTML LOADING IS: " + mraidHTML);

			try {
				mMraidController = MraidFactory.create(getContext(),
						MraidPlacementType.INLINE);
			} catch (ClassCastException ce) {
				// On failure this returns before loading content, setting visibility or tracking
				// an impression.
				Log.w("MraidBanner", "MRAID banner creating failed:", ce);
				return;
			}

			mMraidController.setListener(new MraidController.MraidListener() {
				@Override
				public void onMraidReady() {

				}

				@Override
				public void onContentReady(View contentView) {
					// Uses the raw ad size without density scaling when resizing is on and two
					// entries remain; otherwise it passes 0 by 0.
					if (mShouldResize == true && mAdSize != null && mAdSize.length == 2) {
						AdViewHelper.setViewSize(contentView, mAdSize[0], mAdSize[1]);
					} else {
						AdViewHelper.setViewSize(contentView, 0, 0);
					}
					setAdContentView(contentView);
				}

				@Override
				public void onMraidClose() {

				}

				@Override
				public void onUrlOpen() {
					AdLog.log(CLASS_TAG, "onWebViewUrlOpen");
					// Every URL open is tracked as a click before the listener, if any, is told.
					AdTracker.trackClick(mAdUnit, mCurrentRequestId, mApiKey,
							mSecretKey);
					if (mCBListener != null) {
						mCBListener.onAdClicked();
					}

				}

				@Override
				public void onMraidError() {

				}
			});

			mMraidController.loadContent(mraidHTML);

			setVisibility(View.VISIBLE);
			// The impression is tracked right after loadContent, without waiting for
			// onContentReady.
			AdTracker.trackImpression(mAdUnit, mCurrentRequestId, mApiKey, mSecretKey);

		}
	}

	/**
	 * Converts the ad size to pixels and rounds it; for example, 320 by 50 at density 2.0 gives
	 * 320*2+0.5=640.5, so 640, and 50*2+0.5=100.5, so 100. It only writes layout values that
	 * differ and asks for one layout pass.
	 */
	private void resizeViewToAd() {
		AdLog.log(CLASS_TAG, "Resize view to ad");
		try {
			// Without layout params it returns early, so mAdSize is kept.
			if (getLayoutParams() == null) {
				AdLog.log(CLASS_TAG, "null layout params");
				return;
			}
			if (mShouldResize == true && mAdSize != null && mAdSize.length == 2) {
				AdLog.log(CLASS_TAG, "should resize");

				float density = getContext().getResources()
						.getDisplayMetrics().density;
				int width = (int) (mAdSize[0] * density + 0.5f);
				int height = (int) (mAdSize[1] * density + 0.5f);
				boolean needsLayoutRepaint = false;
				if (getLayoutParams().width != width) {
					getLayoutParams().width = width;
					needsLayoutRepaint = true;
					AdLog.log(CLASS_TAG, "Changing width to: " + width);
				}

				if (getLayoutParams().height != height) {
					getLayoutParams().height = height;
					needsLayoutRepaint = true;
					AdLog.log(CLASS_TAG, "Changing height to: " + height);
				}

				if (needsLayoutRepaint) {
					AdLog.log(CLASS_TAG, "Requesting layout repaint");
					requestLayout();
				}
			} else if(mShouldResize == false) {
				AdLog.log(CLASS_TAG, "should not resize");
				getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			}

			mAdSize = null; // Make sure that we don't resize twice if ad has
							// not changed
		} catch (Exception e) {
			AdLog.log(CLASS_TAG, e.toString());
		}
	}

	public void adaptToAdSize(boolean adaptToAdSize) {
		mShouldResize = adaptToAdSize;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AdLog.log(CLASS_TAG, "onDetachedFromWindow");
		// The resize runs again here; mAdSize is normally null by now, so only the fill-parent
		// width branch can change anything.
		resizeViewToAd();

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		AdLog.log(CLASS_TAG,
				"onWindowFocusChanged " + Boolean.toString(hasWindowFocus));
	}
	
    /**
     * Hands the given content view to the ad view controller, if there is one.
     *
     * @param contentView the content view to be shown
     */
    public void setAdContentView(final View contentView) {
        if (mAdViewController != null) {
            mAdViewController.showContentView(contentView);
        }
    }
}
