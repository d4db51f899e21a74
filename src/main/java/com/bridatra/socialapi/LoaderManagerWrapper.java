package com.bridatra.socialapi;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * The {@link LoaderManager} a {@link TouitList} starts its loader with.
 */
public class LoaderManagerWrapper {

	private final LoaderManager loaderManager;

	public LoaderManagerWrapper(LoaderManager loaderManager) {
		this.loaderManager = loaderManager;
	}

	public <D> Loader<D> getLoader(int id) {
		return loaderManager.getLoader(id);
	}

	public <D> Loader<D> initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
		return loaderManager.initLoader(id, args, callback);
	}

	public <D> Loader<D> restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callback) {
		return loaderManager.restartLoader(id, args, callback);
	}

	public void destroyLoader(int id) {
		loaderManager.destroyLoader(id);
	}
}
