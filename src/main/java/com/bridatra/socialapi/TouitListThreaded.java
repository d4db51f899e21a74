package com.bridatra.socialapi;

import android.os.Parcel;

import androidx.loader.content.Loader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Touit list whose loading and delivery can be held back until they are allowed.
 *
 * @param <R> the result type delivered by the loader
 * @param <N> the Network Class
 */
public abstract class TouitListThreaded<R, C, N> extends TouitList<R, C, N> {

	public interface ProgressHandler<N> {

		public static enum ProgressState {
			LOAD_STARTING,
			LOAD_FINISHED
		}

		void onLoadStatus(TouitListThreaded<?, ?, N> listener, ProgressState state);

		void onError(Throwable e);
	}

	/**
	 * Used for checking if the thread must finish earlier.
	 *
	 */
	public interface CancelCheck {
		/**
		 * @return true if the loading must end immediately
		 */
		boolean isCancelled();
	}

	public static enum WaitType {
		/**
		 * Loading is postponed until allowed with {@link TouitListThreaded#setCanLoad(boolean)}
		 */
		LOADING,
		/**
		 * Loaded results are kept pending while {@link TouitListThreaded#setCanDeliver(boolean)} does not allow delivering them
		 */
		DELIVER,
		/**
		 * Loaded results are delivered as soon as they are available
		 */
		NO_WAIT
	}

	/**
	 * Both flags are also used as locks: mWaitToLoad guards pendingLoadIsForced and mWaitToDeliver
	 * guards mPendingResult.
	 */
	private final AtomicBoolean mWaitToLoad = new AtomicBoolean();
	/**
	 * Null means no load is postponed; otherwise it says whether the postponed load must be
	 * forced.
	 */
	private Boolean pendingLoadIsForced;
	private final AtomicBoolean mWaitToDeliver = new AtomicBoolean();
	private final WaitType mWaitType;
	private R mPendingResult;
	protected ProgressHandler<N> mProgressHandler;

	protected TouitListThreaded(Parcel p) {
		super(p);
		// Read in the order writeToParcel writes it: the ordinal of the wait type. Reordering the
		// enum breaks parcels already written.
		this.mWaitType = WaitType.values()[p.readInt()];
		mWaitToLoad.set(this.mWaitType == WaitType.LOADING);
		mWaitToDeliver.set(this.mWaitType == WaitType.DELIVER);
	}

	protected TouitListThreaded(SortOrder order, C config, WaitType waitType) {
		super(order, config);
		mWaitType = waitType;
		mWaitToLoad.set(mWaitType == WaitType.LOADING);
		mWaitToDeliver.set(mWaitType == WaitType.DELIVER);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <B extends LoadedTouits.Builder<?, N>> B createTouitBuilder(LoadedTouits.Builder<?, N> builder) {
		// Every builder is wrapped in a has-more builder; builderPostCreate casts to it and
		// unwraps it.
		B result = super.createTouitBuilder(builder);
		return (B) new LoadedTouitsHasMore.Builder<>(result);
	}

	@Override
	protected void builderPostCreate(LoadedTouits.Builder<?, N> builder, C config) {
		LoadedTouitsHasMore.Builder hasMore = (LoadedTouitsHasMore.Builder) builder;
		super.builderPostCreate(hasMore.getWrappedBuilder(), config);
		hasMore.threaded = this;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mWaitType.ordinal());
	}

	public void setProgressHandler(ProgressHandler<N> handler) {
		this.mProgressHandler = handler;
	}

	/*
	 * If the method can load a {@link TouitListThreaded} then the loading starts immediately<br/>
	 * Otherwise, the loading will be postponed until canLoad is marked as true.<br/>
	 */
	public void setCanLoad(boolean canLoad) {
		// Only used with WaitType.LOADING. A postponed load starts when loading becomes allowed
		// and is not postponed again.
		if (this.mWaitType == WaitType.LOADING) {
			synchronized (mWaitToLoad) {
				if (mWaitToLoad.get() && canLoad && pendingLoadIsForced!=null) {
					AppLogger.getLogger().d("PlumeSocial", "start pending reload "+this+" forced:"+pendingLoadIsForced);
					super.startLoader(pendingLoadIsForced);
					pendingLoadIsForced = null;
				}
				mWaitToLoad.set(!canLoad);
			}
		}
	}

	public boolean canLoad() {
		return !mWaitToLoad.get();
	}

	/**
	 * Mark whether this {@link TouitListThreaded} may deliver its results.
	 * <p>
	 * A pending result is delivered once delivering is allowed.
	 * 
	 * @param canDeliver true if results may be delivered
	 */
	public void setCanDeliver(boolean canDeliver) {
		// Only used with WaitType.DELIVER. The held result is delivered once delivering
		// is allowed.
		if (mWaitType == WaitType.DELIVER) {
			synchronized (mWaitToDeliver) {
				if (mWaitToDeliver.get() && canDeliver && mPendingResult != null) {
					R result = mPendingResult;
					discardPendingResult();
					onDeliverResult(result);
				}
				mWaitToDeliver.set(!canDeliver);
			}
		}
	}

	protected void onKeepPendingResult(R result) {
	}

	protected void onDiscardPendingResult(R result) {
	}

	protected abstract void onDeliverResult(R touits);

	@Override
	public final void onLoadFinished(Loader<R> loader, R touits) {
		synchronized (mWaitToDeliver) {
			if (mWaitToDeliver.get()) {
				discardPendingResult();
				mPendingResult = touits;
				onKeepPendingResult(touits);
			} else {
				discardPendingResult();
				if (touits==null) {
					AppLogger.logger.i("AsyncTaskLoader", this+" onLoadFinished with null result");
				} else
					onDeliverResult(touits);
			}
		}
		if (mProgressHandler != null)
			mProgressHandler.onLoadStatus(this, ProgressHandler.ProgressState.LOAD_FINISHED);
	}

	final void discardPendingResult() {
		if (mPendingResult != null) {
			onDiscardPendingResult(mPendingResult);
			mPendingResult = null;
		}
	}

	@Override
	boolean startLoader(boolean force) {
		synchronized (mWaitToLoad) {
			if (mWaitToLoad.get()) {
				pendingLoadIsForced = force | (pendingLoadIsForced==null ? false : pendingLoadIsForced);
				return false;
			}
		}
		final boolean started = super.startLoader(force);
		if (started && mProgressHandler != null)
			mProgressHandler.onLoadStatus(this, ProgressHandler.ProgressState.LOAD_STARTING);
		return started;
	}

}
