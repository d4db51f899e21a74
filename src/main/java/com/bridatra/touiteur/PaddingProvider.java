package com.bridatra.touiteur;

/**
 * An activity that keeps a bottom padding under its columns and tells a listener about it.
 */
public interface PaddingProvider {
	/**
	 * Takes the listener to tell of later padding changes.
	 */
	void setPaddingListener(PaddingListener listener);
}
