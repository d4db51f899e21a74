package com.bridatra.socialapi;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * The {@link LoaderManager} a {@link TouitList} starts its loader with. A list can be asked to load
 * from any thread (streams, updates) but loaders are started and stopped on the main thread only:
 * a call from another thread is posted to the main thread.
 */
public class LoaderManagerWrapper {

	private final LoaderManager loaderManager;

	public LoaderManagerWrapper(LoaderManager loaderManager) {
		this.loaderManager = loaderManager;
	}

	public <D> Loader<D> getLoader(int id) {
		return loaderManager.getLoader(id);
	}

	/**
	 * @return the loader, or null when the call was posted to the main thread
	 */
	public <D> Loader<D> initLoader(final int id, final Bundle args, final LoaderManager.LoaderCallbacks<D> callback) {
		// On the main thread the loader is returned at once. From any other thread the call is
		// posted and the caller gets null, so it must not rely on the result.
		if (MainThreadHandler.isMainThread())
			return loaderManager.initLoader(id, args, callback);
		// args and callback are used later on the main thread, so the caller must not change them
		// meanwhile.
		SocialApi.getHandler().post(new Runnable() {
			@Override
			public void run() {
				loaderManager.initLoader(id, args, callback);
			}
		});
		return null;
	}

	/**
	 * @return the loader, or null when the call was posted to the main thread
	 */
	public <D> Loader<D> restartLoader(final int id, final Bundle args, final LoaderManager.LoaderCallbacks<D> callback) {
		if (MainThreadHandler.isMainThread())
			return loaderManager.restartLoader(id, args, callback);
		SocialApi.getHandler().post(new Runnable() {
			@Override
			public void run() {
				loaderManager.restartLoader(id, args, callback);
			}
		});
		return null;
	}

	public void destroyLoader(final int id) {
		// Unlike init and restart, this leaves the choice of thread to the handler's runOnMain and
		// returns nothing.
		SocialApi.getHandler().runOnMain(new Runnable() {
			@Override
			public void run() {
				loaderManager.destroyLoader(id);
			}
		});
	}
}
