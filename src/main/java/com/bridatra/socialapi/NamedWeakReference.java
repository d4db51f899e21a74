package com.bridatra.socialapi;

import java.lang.ref.WeakReference;

/**
 * A weak reference that names what it refers to, so a list of them reads well in the logs.
 */
public class NamedWeakReference<T> extends WeakReference<T> {

	private final String name;

	public NamedWeakReference(T referent) {
		super(referent);
		this.name = referent == null ? "null" : referent.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(referent));
	}

	@Override
	public String toString() {
		return "WeakRef{" + name + (get() == null ? " (gone)}" : "}");
	}
}
