package com.garrotor.advert.internal.urlhandling;

/**
 * Object responsible for opening URLs in different ways.
 */
public abstract class UrlOpener {
	/**
	 * May be null; notifyLeaveApplication checks for that before firing.
	 */
	protected UrlOpenerListener listener; 
	
	/**
	 * Constructor.
	 */
	public UrlOpener(UrlOpenerListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the listener.
	 */
	public void setListener(UrlOpenerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Fires the "onLeaveApplication()" event.
	 */
	protected void notifyLeaveApplication() {
		// The listener is optional, so a null listener simply suppresses the event.
		if (listener != null) {
			listener.onLeaveApplication();
		}
	}
	
	/**
	 * Tries to open the URL.
	 * 
	 * @param url
	 * 
	 * @return
	 *            true if this URL is handled by this opener, false otherwise.
	 */
	public abstract boolean openUrl(String url);

	/**
	 * Notified by a UrlOpener when opening a URL leaves the application.
	 */
	public interface UrlOpenerListener {
		void onLeaveApplication();
	}
}
