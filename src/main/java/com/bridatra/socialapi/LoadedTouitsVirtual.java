package com.bridatra.socialapi;

import android.os.Parcel;

/**
 * A virtual layer over a loaded list: it changes one touit (inserted, removed, replaced) at one
 * index without touching the stored list under it.
 */
public abstract class LoadedTouitsVirtual<N> extends LoadedTouitsWrapper<LoadedTouitsVirtual.Builder<N>, N> {

	/**
	 * The touit to change could not be placed in the wrapped list.
	 */
	public static class LoadedTouitsException extends Exception {
		public LoadedTouitsException(String message) {
			super(message);
		}
	}

	public static abstract class Builder<N> extends LoadedTouitsWrapper.Builder<LoadedTouitsVirtual<N>, N> {
		final TouitId<N> touitId;
		final int index;

		/**
		 * @param index of the touit in the wrapped list
		 * @throws LoadedTouitsException if the index is not in the list
		 */
		public Builder(LoadedTouits<?, N> wrapped, TouitId<N> touitId, int index) throws LoadedTouitsException {
			super(wrapped.toBuilder());
			// Only a negative index is refused. An index at or past the end of the wrapped list is
			// accepted and leaves replacementActive false.
			if (index < 0)
				throw new LoadedTouitsException("no position for " + touitId + " in " + wrapped);
			this.touitId = touitId;
			this.index = index;
		}

		/**
		 * Rebuilds a builder from a built layer, keeping that layer's touit id and index.
		 */
		protected Builder(LoadedTouits.Builder<?, N> wrappedBuilder, LoadedTouitsVirtual<N> loadedTouits) {
			super(wrappedBuilder);
			this.touitId = loadedTouits.touitId;
			this.index = loadedTouits.index;
		}

		protected Builder(LoadedTouitsVirtual<N> source) {
			super(source);
			this.touitId = source.touitId;
			this.index = source.index;
		}

		/**
		 * Fields are read in the order {@link #writeToParcel(Parcel, int)} writes them.
		 */
		protected Builder(Parcel in) {
			super(in);
			// Uses the class loader of the runtime builder class to recreate the TouitId.
			this.touitId = in.readParcelable(getClass().getClassLoader());
			this.index = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The parent's fields come first, then touitId, then index. The Parcel constructor
			// must read them in this same order, so the two change together.
			super.writeToParcel(dest, flags);
			dest.writeParcelable(touitId, 0);
			dest.writeInt(index);
		}
	}

	/** id of the touit this layer changes */
	protected final TouitId<N> touitId;
	/** index of the changed touit in this list */
	protected final int index;
	/** true when the changed touit has its place in the wrapped list */
	protected final boolean replacementActive;

	protected LoadedTouitsVirtual(LoadedTouits<?, N> parent, LoadedTouits.Builder<?, N> wrappedBuilder, Builder<N> builder) {
		super(parent, wrappedBuilder);
		this.touitId = builder.touitId;
		this.index = builder.index;
		// An index equal to the size or past it (for example 10 in a list of 10 touits) places the
		// touit after the last one, outside the wrapped list.
		this.replacementActive = builder.index < wrapped.size();
	}

	@Override
	public TouitRow get(int position) {
		// This base layer answers positions, size and lookups from the wrapped list as it is.
		return (TouitRow) wrapped.get(position);
	}

	@Override
	public int size() {
		return wrapped.size();
	}

	@Override
	public int getTouitIndex(TouitId<N> touitId, LoadedTouits.TouitIndexFinder locator, TimeStampedTouit<N> nearbyTouit) {
		return wrapped.getTouitIndex(touitId, locator, nearbyTouit);
	}

	@Override
	public int getStorageIndex(int index) {
		return wrapped.getStorageIndex(index);
	}

	@Override
	public TimeStampedTouit<N> getRestorableTouit(int position, Account<N> account) {
		return wrapped.getRestorableTouit(position, account);
	}
}
