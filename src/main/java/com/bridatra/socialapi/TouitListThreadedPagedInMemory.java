package com.bridatra.socialapi;

import android.os.Bundle;
import android.os.Parcel;

import androidx.loader.content.Loader;

/**
 * abstract list for building list of touits in memory, with pagination
 *
 * @param <P> the class of the pagination info
 * @param <C> the class of the loader config
 * @param <N> the class of the network
 */
public abstract class TouitListThreadedPagedInMemory<P extends ListPaging<P>, C, N>
		extends TouitListThreadedPaged<P, LoadedTouits.Builder, Void, N>
		implements InMemoryList {

	final class MemoryPageLoader extends PageLoader<P, C> {

		MemoryPageLoader() {
		}

		MemoryPageLoader(Parcel p) {
			super(p);
		}

		@Override
		public final P loadPage(LoadedTouits.Builder builder, P page, C config) throws Exception {
			return loadMemoryPage((LoadedTouits.Builder<?, N>) builder, page, config);
		}

	}

	private final PageLoader<P, C> mPageLoader;

	/**
	 * Loading mode for the next loadInBuilder: starting from scratch takes priority, then loading
	 * newer touits, otherwise loading further.
	 */
	private boolean reloadFromScratch = true;
	private boolean loadNewerTouits = false;

	public TouitListThreadedPagedInMemory(SortOrder order, WaitType waitType) {
		super(order, waitType);
		mPageLoader = new MemoryPageLoader();
	}

	public TouitListThreadedPagedInMemory(Parcel p) {
		super(p);
		mPageLoader = new MemoryPageLoader(p);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the superclass state; the Parcel constructor reads it back in that same
		// order.
		mPageLoader.writeToParcel(dest, flags);
	}

	protected PageLoader<P, C> getPageLoader() {
		return mPageLoader;
	}

	@Override
	public boolean reloadFromScratch() {
		reloadFromScratch = true;
		return super.reloadFromScratch();
	}

	@Override
	public boolean loadFurtherTouits() {
		loadNewerTouits = false;
		reloadFromScratch = false;
		return super.loadFurtherTouits();
	}

	@Override
	public boolean loadNewerTouits() {
		// Without a sort order or a first page that supports newer paging, loading newer touits
		// falls back to a full reload.
		if (canLoadNewer()) {
			loadNewerTouits = true;
			return super.loadNewerTouits();
		}
		return reloadFromScratch();
	}

	@Override
	public boolean loadNewerTouits(boolean total) {
		if (canLoadNewer()) {
			loadNewerTouits = true;
			return super.loadNewerTouits(total);
		}
		return reloadFromScratch();
	}

	public boolean canLoadNewer() {
		return  mSortOrder != SortOrder.SORT_NONE && getFirstPage() instanceof NewerPaging;
	}

	@Override
	public Loader<LoadedTouits.Builder> onCreateLoader(int id, Bundle args) {
		return new MemoryTouitLoader(this);
	}

    @Override
    protected void onDeliverResult(LoadedTouits.Builder touits) {
		// After a delivery, the next load continues further down the list unless another mode is
		// asked for.
		reloadFromScratch = false;
		loadNewerTouits = false;
		useNewResult(touits, false, true);
    }

	@Override
	protected void cancelLoading() {
		super.cancelLoading();
	}

	/**
	 * Finds the in-memory builder in the wrapper chain. If there is none, the chain is logged and
	 * a NullPointerException is thrown.
	 */
	public static LoadedTouitsInMemory.Builder getInMemoryBuilder(LoadedTouits.Builder builderTouits) {
		LoadedTouitsInMemory.Builder builder = (LoadedTouitsInMemory.Builder) builderTouits.findLoadedTouitsBuilderByClass(LoadedTouitsInMemory.Builder.class);
		if (builder != null)
			return builder;

		StringBuilder sb = new StringBuilder(64);
		sb.append("bad builder wrapping: ");
		LoadedTouits.Builder lastBuilder = builderTouits;
		while (lastBuilder instanceof LoadedTouitsWrapper.Builder) {
			sb.append(lastBuilder).append('>');
			lastBuilder = ((LoadedTouitsWrapper.Builder) lastBuilder).getWrappedBuilder();
		}
		sb.append(lastBuilder);
		AppLogger.getLogger().w("AsyncTaskLoader", sb.toString());
		StorageLoadedTouits.Builder storageBuilder = (StorageLoadedTouits.Builder) lastBuilder.findLoadedTouitsBuilderByClass(StorageLoadedTouits.Builder.class);
		throw new NullPointerException("bad storage type:" + storageBuilder);

	}

	@Override
	public void loadInBuilder(LoadedTouits.Builder builderTouits) throws Exception {
		LoadedTouitsPaged.Builder<P, ?, N> pageBuilder = (LoadedTouitsPaged.Builder) builderTouits.findLoadedTouitsBuilderByClass(LoadedTouitsPaged.Builder.class);

		if (reloadFromScratch) {
			pageBuilder.setResumePage(getFirstPage());
			pageBuilder.setLoadMorePage(null);
			onLoadFromScratch();
		} else {
			// Builds on what is already loaded: it keeps the touits, the has-more flag and the
			// next page.
			LoadedTouitsInMemory<N> previousTouits = getLoadedTouitsWithType(LoadedTouitsInMemory.class);
			if (previousTouits!=null) {
				LoadedTouitsInMemory.Builder<N> memoryBuilder = getInMemoryBuilder(builderTouits);
				// keep the touits that are already loaded
				memoryBuilder.addTouits(previousTouits.touits);
			}

			LoadedTouitsHasMore previousHasMore = getLoadedTouitsWithType(LoadedTouitsHasMore.class);
			if (previousHasMore!=null)
				pageBuilder.setHasMore(previousHasMore.isHasMore());

			LoadedTouitsPaged<P, ?, N> previousPaged = getLoadedTouitsWithType(LoadedTouitsPaged.class);
			P previousPageMore = previousPaged != null ? previousPaged.loadMorePage : null;
			if (previousPageMore != null) {
				pageBuilder.setLoadMorePage(previousPageMore);
			}

			if (loadNewerTouits) {
				// The newest touit is at index 0 for NEWER_FIRST and at the end otherwise; its id
				// becomes the since id.
				TimeStampedTouit last;
				if (previousTouits == null || previousTouits.size() == 0)
					last = null;
				else if (mSortOrder == SortOrder.NEWER_FIRST)
					last = previousTouits.getTouit(0);
				else
					last = previousTouits.getTouit(previousTouits.size()-1);
				if (last != null)
					this.setSinceId(last.getId());
				pageBuilder.setResumePage(getFirstPage());
				onLoadNewer();
			} else {
				if (previousPageMore != null)
					pageBuilder.setResumePage(previousPageMore);
				else if (pageBuilder.hasMore()) {
					// no saved page: start again from the first one
					pageBuilder.setResumePage(getFirstPage());
				} else
					pageBuilder.setResumePage(null);
				onLoadFurther();
			}
		}

		loadPages(builderTouits);

		// A next page equal to the page just resumed made no progress, so it is dropped; this
		// prevents loading the same page again and again.
		if (pageBuilder.getLoadMorePage()!=null && pageBuilder.getLoadMorePage().equals(pageBuilder.getResumePage()))
			pageBuilder.setLoadMorePage(null);

		// Loading further with no next page left ends pagination.
		if (!reloadFromScratch && !loadNewerTouits && pageBuilder.getLoadMorePage()==null)
			builderTouits.setHasMore(false);
	}

	/**
	 * Called to load all touits page by page<br/>
	 * Touits are added to the builder returned by {@link TouitListThreadedPagedInMemory#getInMemoryBuilder(LoadedTouits.Builder)}<br>
	 *
	 * @throws Exception if the loading fails
	 */
	protected abstract void loadPages(LoadedTouits.Builder<?, N> builderTouits) throws Exception;

	protected abstract P loadMemoryPage(LoadedTouits.Builder<?, N> builderTouits, P page, C config) throws Exception;


	/**
	 * Called when all the touits will be loaded from scratch<br/>
	 * This means all touits will be lost and reloaded
	 */
	public void onLoadFromScratch() {
		// do nothing
	}

	/**
	 * Called when touits further than the ones already in the list will be loaded
	 */
	protected void onLoadFurther() {
		// do nothing
	}

	/**
	 * Called when new Touits will be loaded<br/>
	 * This means that reloaded touits will update the head of the list
	 */
	public void onLoadNewer() {
		// do nothing
	}

	@Override
	public void onLoaderReset(Loader<LoadedTouits.Builder> loader) {
	}

}
