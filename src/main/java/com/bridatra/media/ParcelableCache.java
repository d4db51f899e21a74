/*
 * Holds Parcelables under keys built from the caller's class name and a ref, so class p.Foo with
 * ref "a" uses "p.Foo.a". take removes the entry, so each stored value can be taken only once and
 * a second take returns null. put ignores a null caller or value and replaces any existing entry.
 */
package com.bridatra.media;

import android.os.Parcelable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Use to cache parcelable
 */
public final class ParcelableCache {
	private static ParcelableCache instance = null;
	
	private ConcurrentHashMap<String, Parcelable> cache = new ConcurrentHashMap<>();

	private ParcelableCache() {
		
	}
	
	public static ParcelableCache getInstance() {
		if (instance==null) instance = new ParcelableCache();
		return instance;
	}
	
	public final void put(Class<?> caller, String ref, Parcelable parcelable) {
		synchronized (cache) {
			if (parcelable==null || caller==null) return;

			cache.put(caller.getName()+"." + ref, parcelable);
		}
	}
	
	public final Parcelable take(Class<?> caller, String ref) {
		synchronized (cache) {
			return cache.remove(caller.getName()+"."+ref);
		}
	}
	
	
	public final void clear() {
		synchronized (cache) {
			cache.clear();
		}
	}
}
