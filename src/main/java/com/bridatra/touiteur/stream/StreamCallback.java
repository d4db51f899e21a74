package com.bridatra.touiteur.stream;

/**
 * Told by a {@link TwitterStream} when its connected state changes.
 */
public interface StreamCallback<N> {
	/**
	 * The new state is read from the stream; this call carries none.
	 */
	void onStreamStateChanged();
}
