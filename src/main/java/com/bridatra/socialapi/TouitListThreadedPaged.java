package com.bridatra.socialapi;

import android.os.Parcel;

/**
 * Abstract list with pagination
 *
 * @param <P> the class of the pagination info
 * @param <R> the class of the results
 * @param <N> the network class
 * @param <C> the config class
 */
public abstract class TouitListThreadedPaged<P extends ListPaging<P>, R, C, N> extends TouitListThreaded<R, C, N> {

	private TouitId<N> mSinceId;

	protected TouitListThreadedPaged(SortOrder order, WaitType waitType) {
		super(order, null, waitType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <B extends LoadedTouits.Builder<?, N>> B createTouitBuilder(LoadedTouits.Builder<?, N> builder) {
		B result = super.createTouitBuilder(builder);
		return (B) new LoadedTouitsPaged.Builder<>(result);
	}

	@Override
	protected void builderPostCreate(LoadedTouits.Builder<?, N> builder, C config) {
		super.builderPostCreate(((LoadedTouitsPaged.Builder) builder).getWrappedBuilder(), config);
	}

	protected TouitListThreadedPaged(Parcel p) {
		super(p);
	}

	protected abstract P getFirstPage();

	protected TouitId<N> getSinceId() {
		return mSinceId;
	}

	public void setSinceId(TouitId<N> sinceId) {
		// An invalid id counts as none, so no lower bound is applied to the next load.
		if (sinceId == null || sinceId.isInvalid())
			mSinceId = null;
		else
			mSinceId = sinceId;
	}


}
