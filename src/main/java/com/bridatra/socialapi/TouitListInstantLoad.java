/*
 * Runs a list's loading through a minimal LoaderManager that keeps a single loader. When that
 * loader reports completion, its builder goes to deliverResult, which installs it with
 * useNewResult while forcing uniqueness and duplicate filtering. Null results are logged and
 * dropped.
 */
package com.bridatra.socialapi;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * This class does load the touit instantly, without delegating to any thread.
 */
public abstract class TouitListInstantLoad<E extends LoadedTouits<?, N>, N> extends TouitList {

	/**
	 * Holds one loader for every id: getLoader and destroyLoader ignore the id they receive.
	 */
	static final class InstantLoaderManager<E extends LoadedTouits<?, N>, N> extends LoaderManager implements Loader.OnLoadCompleteListener {
		private final TouitListInstantLoad<E, N> owner;
		private Loader<LoadedTouits.Builder<E, N>> currentLoader;

		public InstantLoaderManager(TouitListInstantLoad<E, N> owner) {
			this.owner = owner;
		}

		@Override
		public void destroyLoader(int id) {
			currentLoader = null;
		}

		@Override
		public Loader getLoader(int id) {
			return currentLoader;
		}

		@Override
		public void markForRedelivery() {
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		}

		@Override
		public Loader initLoader(int id, Bundle args, LoaderCallbacks callback) {
			// The loader is created and registered only on the first call. Later calls just start
			// the same loader again and ignore the new arguments and callback.
			if (currentLoader==null) {
				currentLoader = callback.onCreateLoader(id, args);
				currentLoader.registerListener(id, this);
			}
			currentLoader.startLoading();
			return currentLoader;
		}

		@Override
		public Loader restartLoader(int id, Bundle args, LoaderCallbacks callback) {
			// Reports a reset for the existing loader but keeps it, so initLoader reuses it
			// instead of creating a new one.
			if (currentLoader!=null)
				callback.onLoaderReset(currentLoader);
			return initLoader(id, args, callback);
		}

		@Override
		public void onLoadComplete(Loader loader, Object data) {
			LoadedTouits.Builder builder = (LoadedTouits.Builder) data;
			owner.deliverResult(builder);
		}
	}

	public TouitListInstantLoad(SortOrder pOrder) {
		super(pOrder, null);
		setLoaderManager(new InstantLoaderManager<E, N>(this), 0);
	}

	public final void deliverResult(LoadedTouits.Builder<E, N> touits) {
		if (touits == null) {
			AppLogger.getLogger().e("PlumeSocial", "Loaded a null result in " + toString());
			return;
		}

		useNewResult(touits, true, true);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		deliverResult((LoadedTouits.Builder) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

}
