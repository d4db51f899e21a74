package com.bridatra.socialapi;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads the touits of an {@link InMemoryList} in a background thread, into a new in-memory builder
 * wrapped the way the list wraps its builders.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MemoryTouitLoader extends AsyncTaskLoader<LoadedTouits.Builder> implements TouitListThreaded.CancelCheck {

	private final TouitList list;
	/** From the start of a load until its touits are delivered or dropped (see TouitList#isStillLoading). */
	private volatile boolean loading;

	public <L extends TouitList & InMemoryList> MemoryTouitLoader(L list) {
		super(SocialApi.getContext());
		this.list = list;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public boolean isCancelled() {
		return loading;
	}

	@Override
	protected void onForceLoad() {
		loading = true;
		super.onForceLoad();
	}

	@Override
	public void deliverResult(LoadedTouits.Builder data) {
		loading = false;
		super.deliverResult(data);
	}

	@Override
	public void onCanceled(LoadedTouits.Builder data) {
		loading = false;
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public LoadedTouits.Builder loadInBackground() {
		LoadedTouits.Builder builder = list.createTouitBuilder(new LoadedTouitsInMemory.Builder(list.getSortOrder()));
		list.builderPostCreate(builder, null);
		try {
			((InMemoryList) list).loadInBuilder(builder);
		} catch (final Exception e) {
			AppLogger.getInstance().w("PlumeSocial", list + " failed to load touits", e);
			if (list instanceof TouitListThreaded) {
				final TouitListThreaded.ProgressHandler handler = ((TouitListThreaded) list).mProgressHandler;
				if (handler != null)
					SocialApi.getHandler().runOnMain(new Runnable() {
						@Override
						public void run() {
							handler.onError(e);
						}
					});
			}
		}
		return builder;
	}
}
