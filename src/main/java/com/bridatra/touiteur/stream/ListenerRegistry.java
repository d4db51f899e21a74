package com.bridatra.touiteur.stream;

/**
 * Streams that {@link TouitListener}s can register on.
 */
public interface ListenerRegistry<N> {
	/**
	 * The connected state now, as last reported.
	 */
	boolean isConnected();

	void addListener(TouitListener<N> listener);

	void removeListener(TouitListener<N> listener);
}
