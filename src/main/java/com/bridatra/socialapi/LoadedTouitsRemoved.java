/*
 * Presents a wrapped touit list with one touit hidden, without changing the wrapped data. The
 * Builder locates that touit with ExactPositionStrategy and passes its id and index to the
 * LoadedTouitsVirtual base. Each lookup then maps virtual positions onto wrapped ones by skipping
 * the hidden row, so positions at or after the index read one row further on.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class LoadedTouitsRemoved<N extends Object> extends LoadedTouitsVirtual {

    public static class Builder<N extends Object> extends LoadedTouitsVirtual.Builder {

        /**
         * The removed touit is looked up at its exact position in the wrapped list, and no touit
         * is supplied as context for that lookup.
         */
        public Builder(LoadedTouits<?, N> wrapped, TouitId<N> removedTouitId) throws LoadedTouitsVirtual.LoadedTouitsException {
            super(wrapped, removedTouitId, wrapped.getTouitIndex(removedTouitId, ExactPositionStrategy.INSTANCE, null));
        }
        private Builder(LoadedTouits.Builder<?, N> wrappedBuilder, LoadedTouitsRemoved<N> loadedTouits) {
            super(wrappedBuilder, loadedTouits);
        }
        private Builder(LoadedTouitsRemoved<N> source) {
            super(source);
        }
        private Builder(Parcel in) {
            super(in);
        }

        @Override
        protected LoadedTouitsWrapper buildFromWrappedBuilder(LoadedTouits wrapped, LoadedTouits.Builder builder) {
            return new LoadedTouitsRemoved(wrapped, builder, this);
        }

        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }

    private LoadedTouitsRemoved(LoadedTouits<?, N> wrapped, LoadedTouits.Builder<?, N> wrappedBuilder, Builder<N> builder) {
        super(wrapped, wrappedBuilder, builder);
    }
    /**
     * With index 2, position 2 reads wrapped row 3, so the removed row is never returned.
     */
    @Override
    public final TouitRow get(int position) {
        if (position >= index) {
            return super.get(position+1);
        } else {
            return super.get(position);
        }
    }
    /**
     * Never below zero: a wrapped list of size 0 still reports 0.
     */
    @Override
    public final int size() {
        return Math.max(super.size()-1, 0);
    }
    /**
     * The removed id reports -1 as absent. Other ids at or past the index move up one, so with
     * index 2 a wrapped result of 5 becomes 4.
     */
    @Override
    public final int getTouitIndex(TouitId touitId, LoadedTouits.TouitIndexFinder locator, TimeStampedTouit afterDeletedTouit) {
        if (touitId.equals(this.touitId)) {
            return -1;
        } else {
            int touitIndex = super.getTouitIndex(touitId, locator, afterDeletedTouit);
            return (touitIndex >= index) ? touitIndex-1 : touitIndex;
        }
    }
    /**
     * Shifts vIndex past the hidden row before asking the wrapped list, and throws
     * IllegalStateException if the row found still carries the removed id.
     */
    @Override
    public final TimeStampedTouit getRestorableTouit(int vIndex, Account account) {
        TimeStampedTouit touit = super.getRestorableTouit(vIndex < index ? vIndex : vIndex + 1, account);
        if (touit != null && touit.getId().equals(touitId))
            throw new IllegalStateException("Not supported yet");
        return touit;
    }
    /**
     * Uses the same mapping as get: with index 2, vIndex 2 reads wrapped storage index 3.
     */
    @Override
    public final int getStorageIndex(int vIndex) {
        if (vIndex >= index) {
            return super.getStorageIndex(vIndex + 1);
        } else {
            return super.getStorageIndex(vIndex);
        }
    }

    /**
     * Parcels the wrapped list separately and combines that builder with this instance's state.
     */
    @Override
    public final LoadedTouits.Builder toParcelable() {
        return new Builder<N>(wrapped.toParcelable(), this);
    }

    @Override
    public final LoadedTouits.Builder toBuilder() {
        return new Builder<N>(this);
    }
}
