package com.bridatra.socialapi;

/**
 * A weak reference to a listener of counts or states, held in listener lists so a listener that is
 * no longer used (a closed screen) can be dropped.
 */
public class CounterListenerRef<T> extends NamedWeakReference<T> {

	/**
	 * The listener is held weakly, so its owner must keep it alive.
	 */
	public CounterListenerRef(T listener) {
		super(listener);
	}
}
