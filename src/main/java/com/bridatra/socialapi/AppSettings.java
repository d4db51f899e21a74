package com.bridatra.socialapi;

import co.tophe.HttpMimeException;

/**
 * Settings and handlers of the host app that the social layer asks for.
 */
public interface AppSettings {

	/**
	 * @return true if shortened links in the texts are expanded
	 */
	boolean isAutoExpandEnabled();

	/**
	 * Called when a server answered with an unexpected content type (a login or maintenance page).
	 */
	void onHttpMimeError(HttpMimeException e);
}
