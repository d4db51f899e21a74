/*
 * Presents a wrapped touit list with one extra touit shown at a fixed virtual position, without
 * changing the wrapped data. The Builder finds that position by asking the wrapped list where the
 * new touit's id would sit. It passes the id and index to the LoadedTouitsVirtual base, which
 * exposes them as touitId and index. Every lookup then translates between virtual positions, which
 * include the inserted row, and wrapped positions, shifting by one around the insertion index.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

public final class LoadedTouitsInserted<N extends Object> extends LoadedTouitsVirtual {

    public static class Builder<N extends Object> extends LoadedTouitsVirtual.Builder {

        private final TimeStampedTouit<N> insertedTouit;

        /**
         * The position comes from the wrapped list's getTouitIndex with EmptyPositionStrategy, and
         * the touit itself is passed along to that lookup.
         */
        public Builder(LoadedTouits<?, N> wrapped, TimeStampedTouit<N> insertedTouit) throws LoadedTouitsVirtual.LoadedTouitsException {
            super(wrapped, insertedTouit.getId(), wrapped.getTouitIndex(insertedTouit.getId(), EmptyPositionStrategy.INSTANCE, insertedTouit));
            this.insertedTouit = insertedTouit;
        }
        /**
         * Pairs a separately parcelled wrapped builder with this instance's state and inserted
         * touit; used by toParcelable.
         */
        private Builder(LoadedTouits.Builder<?, N> wrappedBuilder, LoadedTouitsInserted<N> loadedTouits) {
            super(wrappedBuilder, loadedTouits);
            this.insertedTouit = loadedTouits.insertedTouit;
        }
        private Builder(LoadedTouitsInserted<N> source) {
            super(source);
            this.insertedTouit = source.insertedTouit;
        }
        /**
         * Reads the base fields and then the inserted touit, the same order writeToParcel writes
         * them.
         */
        private Builder(Parcel in) {
            super(in);
            this.insertedTouit = in.readParcelable(TimeStampedTouit.class.getClassLoader());
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(insertedTouit, 0);
        }
        @Override
        protected LoadedTouitsWrapper buildFromWrappedBuilder(LoadedTouits wrapped, LoadedTouits.Builder builder) {
            return new LoadedTouitsInserted(wrapped, builder, this);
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

    final TimeStampedTouit<N> insertedTouit;

    private LoadedTouitsInserted(LoadedTouits<?, N> wrapped, LoadedTouits.Builder<?, N> wrappedBuilder, Builder<N> builder) {
        super(wrapped, wrappedBuilder, builder);
        this.insertedTouit = builder.insertedTouit;
    }
    /**
     * Example with index 2: positions 0 and 1 read wrapped rows 0 and 1, position 2 is the
     * inserted touit, and position 3 reads wrapped row 2.
     */
    @Override
    public final TouitRow get(int position) {
        if (position < index) {
            return super.get(position);
        } else if (position == index) {
            return insertedTouit;
        } else {
            return super.get(position-1);
        }
    }
    @Override
    public final int size() {
        return super.size()+1;
    }
    /**
     * The inserted id always maps to the insertion index. For other ids the wrapped index is
     * shifted past the extra row: with index 2, a wrapped result of 2 becomes 3. Under
     * EmptyPositionStrategy with NEWER_FIRST, only results strictly above 2 are shifted, so 2
     * stays 2.
     */
    @Override
    public final int getTouitIndex(TouitId touitId, LoadedTouits.TouitIndexFinder locator, TimeStampedTouit afterDeletedTouit) {
        if (touitId.equals(this.touitId)) {
            return index;
        } else {
            int touitIndex = super.getTouitIndex(touitId, locator, afterDeletedTouit);
            if (locator instanceof EmptyPositionStrategy && getSortOrder() == TouitList.SortOrder.NEWER_FIRST) {
                // verify if the row is before the virtual row
                if (touitIndex > index)
                    touitIndex+=1;
                return touitIndex;
            } else if (touitIndex >= index) {
                // offset with virtual row, non existent means the location of the virtual row if it was included here
                return touitIndex+1;
            } else {
                return touitIndex;
            }
        }
    }
    /**
     * The inserted row reports its own index. Virtual indexes above it are mapped down one before
     * asking the wrapped list and shifted back up afterwards: with index 2, vIndex 4 gives the
     * wrapped storage index of 3, plus one.
     */
    @Override
    public final int getStorageIndex(int vIndex) {
        if (vIndex == index) {
            return index;
        } else {
            int storageIndex = super.getStorageIndex(vIndex > index ? vIndex-1 : vIndex);
            return vIndex > index ? storageIndex+1 : storageIndex;
        }
    }
    /**
     * Delegates straight to the wrapped list, with no special case for the inserted id.
     */
    @Override public final boolean isTouitPositionRestorable(TouitId touitId) {
        return wrapped.isTouitPositionRestorable(touitId);
    }
    /**
     * The insertion index yields the inserted touit itself. If a row returned for any other index
     * carries the inserted id, an IllegalStateException is thrown.
     */
    @Override public final TimeStampedTouit getRestorableTouit(int vIndex, Account account) {
        if (vIndex == index)
            return insertedTouit;
        else {
            TimeStampedTouit touit = super.getRestorableTouit(vIndex, account);
            if (touit != null && touit.getId().equals(touitId))
                throw new IllegalStateException("Not supported yet");
            return touit;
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
