/*
 * Wraps an already loaded touit list and, when a stream callback is registered, adds one extra
 * entry holding a TouitSaveList built from a search list source. The extra entry sits after the
 * wrapped items for NEWER_LAST_REFRESH_END and before them for any other sort order. Positions are
 * shifted by one so that touit lookups, restorable touits and storage indices still land on the
 * wrapped list. The Builder needs a source from setSaveListSource before it builds, or building
 * throws.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.ListPaging;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsWrapper;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;

public class LoadedTouitListSaveSearch<P extends ListPaging<P>> extends LoadedTouitsWrapper<LoadedTouitListSaveSearch.Builder<P>, TwitterNetwork> {

    /**
     * Stays null when no stream callback was registered at construction; the extra entry exists
     * only when this is non-null.
     */
    private final TouitSaveList<P> mSaveList;

    private LoadedTouitListSaveSearch(LoadedTouits<?, TwitterNetwork> wrapped, LoadedTouits.Builder<?, TwitterNetwork> wrappedBuilder, TouitListSearch<P> saveListSource) {
        super(wrapped, wrappedBuilder);
        if (SocialApi.getStreamCallback()!=null) {
            mSaveList = new TouitSaveList<>(saveListSource);
        } else {
            mSaveList = null;
        }
    }

    @Override
    public Builder<P> toBuilder() {
        return new Builder<P>(this);
    }

    @Override
    public Builder<P> toParcelable() {
        // The returned builder has no save list source set, so setSaveListSource must be called
        // before it can build.
        return new Builder<P>(wrapped.toParcelable());
    }

    @Override
    public boolean equals(Object o) {
        // The save lists are compared by identity, not by content.
        return super.equals(o) && ((LoadedTouitListSaveSearch<?>) o).mSaveList==mSaveList;
    }

    @Override
    public int size() {
        // Counts one extra slot for the save list, so with 5 wrapped items and a save list the
        // size is 6.
        return super.size() + (mSaveList==null ? 0 : 1);
    }

    @Override
    public HasMoreMarker get(int position) {
        if (getSortOrder()==TouitList.SortOrder.NEWER_LAST_REFRESH_END) {
            // The save slot is last here: with 5 wrapped items, positions 0 to 4 map straight
            // through and position 5 returns the save list.
            return position < super.size() ? super.get(position) : mSaveList;
        }

        if (mSaveList==null)
            return super.get(position);

        // The save slot is first here: position 0 is the save list and position 3 maps to wrapped
        // item 2.
        return position==0 ? mSaveList : super.get(position-1);
    }

    @Override
    public int getTouitIndex(TouitId<TwitterNetwork> touitId, LoadedTouits.TouitIndexFinder lookupMode, TimeStampedTouit<TwitterNetwork> uncertainTouit) {
        int p = super.getTouitIndex(touitId, lookupMode, uncertainTouit);
        // A negative result means not found and is passed through without shifting.
        if (p<0)
            return p;

        if (getSortOrder()==TouitList.SortOrder.NEWER_LAST_REFRESH_END || mSaveList==null)
            return p;

        // Shifts past the leading save slot, so wrapped index 4 becomes 5.
        return p+1;
    }

    @Override
    public TimeStampedTouit<TwitterNetwork> getRestorableTouit(int pos, Account<TwitterNetwork> viewer) {
        if (getSortOrder()==TouitList.SortOrder.NEWER_LAST_REFRESH_END || mSaveList==null)
            return super.getRestorableTouit(pos, viewer);

        // Reverses the shift done in get: position 1 here is wrapped position 0.
        return super.getRestorableTouit(pos-1, viewer);
    }

    @Override
    public int getStorageIndex(int pos) {
        if (getSortOrder()==TouitList.SortOrder.NEWER_LAST_REFRESH_END || mSaveList==null)
            return super.getStorageIndex(pos);

        // Uses the same pos-1 mapping as getRestorableTouit, for the same leading save slot.
        return super.getStorageIndex(pos-1);
    }

    public static class Builder<P extends ListPaging<P>> extends LoadedTouitsWrapper.Builder<LoadedTouitListSaveSearch<P>, TwitterNetwork> {

        protected Builder(Parcel in) {
            super(in);
        }

        public Builder(LoadedTouits.Builder<?, TwitterNetwork> wrapped) {
            super(wrapped);
        }

        /**
         * Source for the save list; it must be set before buildFromWrappedBuilder runs.
         */
        private TouitListSearch<P> touitList;

        /**
         * touitList is not copied from the built list here, so it stays null until
         * setSaveListSource is called.
         */
        private Builder(LoadedTouitListSaveSearch<P> built) {
            super(built);
        }

        @Override
        protected LoadedTouitListSaveSearch<P> buildFromWrappedBuilder(LoadedTouits<?, TwitterNetwork> loadedTouits, LoadedTouits.Builder<?,TwitterNetwork> loadedBuilder) {
            // Building without a source is refused with a NullPointerException.
            if (touitList==null) {
                throw new NullPointerException("We need a touitList for the search storage");
            }
            return new LoadedTouitListSaveSearch<>(loadedTouits, loadedBuilder, touitList);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ((Builder)o).touitList==touitList;
        }

        public Builder<P> setSaveListSource(TouitListSearch<P> touitList) {
            this.touitList = touitList;
            return this;
        }

        @Override
        public int size() {
            // Adds the extra slot based on whether a stream callback is registered now, matching
            // the test the list constructor makes.
            return super.size()+(SocialApi.getStreamCallback() !=null ? 1 : 0);
        }

        public static final Creator<Builder<?>> CREATOR = new Creator<Builder<?>>() {
            @Override
            public Builder<?> createFromParcel(Parcel source) {
                return new Builder<>(source);
            }

            @Override
            public Builder<?>[] newArray(int size) {
                return new Builder[size];
            }
        };
    }
}
