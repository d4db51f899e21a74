package solronex.com.solronex;

/**
 * Told of events on a ClearBid interstitial.
 */
public interface CBInterstitialListener {

	/**
	 * CBInterstitialActivity calls shown, clicked and dismissed, but neither of these two.
	 */
	void onInterstitialLoaded();

	void onInterstitialFailed();

	void onInterstitialShown();

	void onInterstitialClicked();

	void onInterstitialDismissed();
}
