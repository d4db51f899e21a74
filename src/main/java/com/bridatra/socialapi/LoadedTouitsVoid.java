/*
 * Represents a touit list with no rows: its size is zero, it never has more to load, no position
 * holds a touit and no id can be restored. The Builder keeps only the sort order, and building it
 * or turning the list back into a builder gives another empty list with that same order.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * An empty TouitList
 */
public final class LoadedTouitsVoid<N> extends StorageLoadedTouits<LoadedTouitsVoid.Builder<N>, N> {
    @Override
    public HasMoreMarker get(int position) {
        // Every position maps to getTouit(), so this returns null for any index rather than
        // throwing.
        return getTouit(position);
    }

    @Override
    protected List<? extends TouitId<N>> getTouitIds(TouitId<N> restorableId) {
        // No ids at all, so a restore for any id finds nothing to match.
        return Collections.emptyList();
    }

    public static class Builder<N> extends StorageLoadedTouits.Builder<LoadedTouitsVoid<N>, N> {
        public Builder(TouitList.SortOrder sortOrder) {
            super(sortOrder);
        }

        private Builder(LoadedTouitsVoid<N> loadedTouits) {
            super(loadedTouits);
        }

        @Override
        public LoadedTouitsVoid<N> build(LoadedTouits<?, N> wrapped) {
            // Only the sort order captured in this builder carries over to the new list.
            return createLoadedTouits(wrapped);
        }

        public final LoadedTouitsVoid<N> createLoadedTouits(LoadedTouits<?, N> wrapped) {
            return new LoadedTouitsVoid<>(wrapped, getSortOrder());
        }

        protected Builder(Parcel in) {
            super(in);
        }

        @Override
        public boolean hasMore() {
            // Always false for an empty list; the setter below does nothing, so this answer cannot
            // change.
            return false;
        }

        @Override
        public void setHasMore(boolean hasMore) {
        }

        @Override
        public int size() {
            return 0;
        }

        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }

            @Override
            public Builder createFromParcel(Parcel source) {
                return new Builder<>(source);
            }
        };

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Builder)) {
                return false;
            }

            // Once the type matches, equality falls to the parent builder's comparison.
            return super.equals(o);
        }
    }

    private LoadedTouitsVoid(LoadedTouits<?, N> wrapped, TouitList.SortOrder sortOrder) {
        super(sortOrder, wrapped);
    }

    @Override
    public TimeStampedTouit<N> getTouit(int position) {
        return null;
    }

    @Override
    public boolean hasContentTouits() {
        return false;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LoadedTouitsVoid)) {
            return false;
        }

        return super.equals(o);
    }

    @Override
    public Builder<N> toParcelable() {
        return new Builder<>(this);
    }

    @Override
    public Builder<N> toBuilder() {
        return new Builder<>(this);
    }
}
