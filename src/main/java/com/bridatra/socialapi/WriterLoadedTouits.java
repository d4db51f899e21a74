/*
 * Storage for loaded touits whose builder receives touits one at a time through addTouit, while
 * any index given to setIndex is ignored.
 */
package com.bridatra.socialapi;

import android.os.Parcel;

public abstract class WriterLoadedTouits<B extends WriterLoadedTouits.Builder<? extends WriterLoadedTouits<? extends B, N>, N>, N> extends StorageLoadedTouits<B, N> {

	protected WriterLoadedTouits(TouitList.SortOrder order, LoadedTouits<?, N> touits) {
		super(order, touits);
	}

	public static abstract class Builder<L extends WriterLoadedTouits<? extends Builder<? extends L, N>, N>, N>
		extends StorageLoadedTouits.Builder<L, N> {

		protected Builder(TouitList.SortOrder order) {
			super(order);
		}

		protected Builder(Parcel p) {
			super(p);
		}

		public abstract void addTouit(TimeStampedTouit<N> touit);

		/**
		 * Ignored!!
		 */
		public void setIndex(int index) {
            // ignored
		}
	}

}
