package com.bridatra.touiteur.stream;

/**
 * Observer of the streams attached to the StreamManager and of their combined state.
 */
public interface StreamLifecycleListener<N> {
	/**
	 * A stream that listeners can now register on.
	 */
	void onAttached(ListenerRegistry<N> stream);

	void onDetached(ListenerRegistry<N> stream);

	void onOffline();

	void onConnecting();

	void onOnline();
}
