/*
 * Wraps Volley's DiskBasedCache so that an entry whose read throws NegativeArraySizeException is
 * removed and reported as a miss instead of the exception propagating to the caller.
 */
package com.bridatra.touiteur.pictures.volley;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class PlumeVolleyDiskBasedCache extends DiskBasedCache {

	public PlumeVolleyDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
		super(rootDirectory, maxCacheSizeInBytes);
	}

	public PlumeVolleyDiskBasedCache(File rootDirectory) {
		super(rootDirectory);
	}

	/**
	 * Returning null makes Volley treat the key as uncached and fetch it again. The removal keeps
	 * that entry from being read on the next lookup. The method is synchronized like the parent,
	 * so the remove does not interleave with other cache calls.
	 */
	@Override
	public synchronized Cache.Entry get(String key) {
		try {
			return super.get(key);
		} catch (NegativeArraySizeException e) {
			remove(key);
		}
		return null;
	}
}
