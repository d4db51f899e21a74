package solronex.com.solronex;

/**
 * Told of events on a ClearBid banner.
 */
public interface CBListener {

	/**
	 * A banner reports nothing but a click.
	 */
	void onAdClicked();
}
