package com.bridatra.socialapi;

/**
 * Told when a touit's shown data changed and its view must be redrawn.
 */
public interface TouitMonitor {
	void touitGotDirty(Touit touit);
}
