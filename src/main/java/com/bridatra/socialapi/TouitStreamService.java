package com.bridatra.socialapi;

import android.os.Binder;

public interface TouitStreamService {
	/**
	 * {@link NewTouitListener} will be called for the <code>Account</code>.
	 */
	public void addUpdateTweetListener(NewTouitListener listener);

	public void removeUpdateTweetListener(NewTouitListener listener);

	/**
	 * Binder that gives clients access to the running stream service.
	 */
	public static abstract class TouitServiceBinder extends Binder {

		public abstract TouitStreamService getService();

	}
}
