package com.bridatra.socialapi;

import android.os.Bundle;
import android.os.Parcel;

import androidx.loader.content.Loader;

/**
 * abstract list for building list of touits in memory
 * 
 * @param <C> the class of the loader config
 * @param <N> the class of the network
 */
public abstract class TouitListThreadedInMemory<C, N> extends TouitListThreaded<LoadedTouits.Builder, C, N> implements InMemoryList {

	public TouitListThreadedInMemory(SortOrder order, C config, WaitType waitType) {
		super(order, config, waitType);
	}

	public TouitListThreadedInMemory(Parcel p) {
		super(p);
	}

    @Override
    public Loader<LoadedTouits.Builder> onCreateLoader(int id, Bundle args) {
        // Each loader created reads back into this same list.
        return new MemoryTouitLoader(this);
    }

	@Override
	protected void onDeliverResult(LoadedTouits.Builder touits) {
		// Duplicates are always filtered, but uniqueness is not forced.
		useNewResult(touits, false, true);
	}

	@Override
	public void onLoaderReset(Loader<LoadedTouits.Builder> loader) {
	}

}
