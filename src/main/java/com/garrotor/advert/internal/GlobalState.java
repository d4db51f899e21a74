/*
 * Process-wide flag for whether an ad is expanded; both accessors synchronize on the class.
 */
package com.garrotor.advert.internal;

public class GlobalState {
	public static boolean adExpanded = false;

	public synchronized static void setAdExpanded(boolean v) {
		adExpanded = v;
	}

	public synchronized static boolean getAdExpanded() {
		return adExpanded;
	}}
