/*
 * Holds a fully loaded list of timestamped touits in memory and serves it through the LoadedTouits
 * interface, sorted once at construction according to the sort order. The nested Builder collects
 * rows, optionally dropping those the global filter helper accepts, and can be written to and read
 * from a Parcel. buildWith hands the builder's own list to the constructor, which sorts it in
 * place. toBuilder and toParcelable go the other way, copying the rows back into a fresh Builder,
 * while ids are exposed through TouitIdView, a view backed by the same list.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LoadedTouitsInMemory<N extends Object> extends WriterLoadedTouits implements Iterable<TimeStampedTouit<N>> {

    public static class Builder<N extends Object> extends WriterLoadedTouits.Builder {

        /**
         * Zero-length array passed to toArray only to fix the element type of the parcelled array;
         * it is never filled.
         */
        private final TimeStampedTouit[] arrayTemplate = new TimeStampedTouit[0];

        public final List<TimeStampedTouit<N>> touits;

        /**
         * Copies the rows of an existing list into a new ArrayList, so later additions to the
         * builder leave the source list untouched.
         */
        private Builder(LoadedTouitsInMemory<N> loadedTweets) {
            super(loadedTweets.getSortOrder());
            touits = new ArrayList<TimeStampedTouit<N>>(loadedTweets.touits);
        }
        public Builder(TouitList.SortOrder sortOrder, int capacity) {
            super(sortOrder);
            touits = new ArrayList<TimeStampedTouit<N>>(capacity);
        }
        public Builder(TouitList.SortOrder sortOrder) {
            this(sortOrder, 0);
        }
        /**
         * Reads the superclass state first and then the row array, the same order writeToParcel
         * writes them; reading in another order would misread the parcel.
         */
        protected Builder(Parcel in) {
            super(in);
            Parcelable[] parcelables = in.readParcelableArray(TimeStampedTouit.class.getClassLoader());
            touits = new ArrayList<TimeStampedTouit<N>>(parcelables.length);
            for (Parcelable p : parcelables) {
                touits.add((TimeStampedTouit<N>) p);
            }
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelableArray(touits.toArray(arrayTemplate), 0);
        }
        /**
         * Equal only when the superclass fields match and both builders hold equal rows in the
         * same order.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof LoadedTouitsInMemory.Builder))
                return false;
            if ( ! super.equals(o) )
                return false;
            Builder other = (Builder) o;
            return other.touits.equals(touits);
        }

        /**
         * Delegates to buildWith, so building through the generic interface yields the same
         * in-memory list.
         */
        @Override
        public LoadedTouits build(LoadedTouits wrapped) {
            return buildWith(wrapped);
        }

        /**
         * The builder's own list becomes the new object's list without a copy, and the constructor
         * sorts it in place, so the builder's rows are reordered as well.
         */
        public final LoadedTouitsInMemory<N> buildWith(LoadedTouits<?, N> wrapped) {
            return new LoadedTouitsInMemory<N>(wrapped, touits, getSortOrder());
        }
        @Override
        public int size() {
            return touits.size();
        }
        @Override
        public boolean hasMore() {
            return false;
        }
        /**
         * Only pre-sizes the list to the hint; no row is added and size stays unchanged.
         */
        @Override
        public final void setIndex(int hintIndexSize) {
            if (touits instanceof ArrayList<?>) {
                ((ArrayList<TimeStampedTouit<N>>)touits).ensureCapacity(hintIndexSize);
            }
        }
        /**
         * Off by default, so addTouit and addTouits keep every row unless a caller turns filtering
         * on.
         */
        public boolean filterEnabled = false;
        /**
         * A row is dropped only when filtering is on, a filter helper is set and that helper
         * accepts the row; in every other case it is appended.
         */
        @Override
        public final void addTouit(TimeStampedTouit row) {
            if (!filterEnabled || SocialApi.getFilterHelper() == null || !SocialApi.getFilterHelper().accept(row)) {
                touits.add(row);
            }
        }
        /**
         * Applies the addTouit rule to a whole batch: when filtering is active, rows the helper
         * accepts are left out of a copied list, and the rest are appended in their original
         * order.
         */
        public final void addTouits(List<TimeStampedTouit<N>> rows) {
            if (filterEnabled && SocialApi.getFilterHelper() != null) {
                SocialApi.TouitFilter filterHelper = SocialApi.getFilterHelper();
                List<TimeStampedTouit<N>> filteredTouits = new ArrayList<TimeStampedTouit<N>>(rows.size());
                for (TimeStampedTouit<N> row : rows) {
                    if (!filterHelper.accept(row)) {
                        filteredTouits.add(row);
                    }
                }
                rows = filteredTouits;
            }
            touits.addAll(rows);
        }
        @Override
        public void setHasMore(boolean hasMore) {
            // unsupported
        }
        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            public Builder createFromParcel(Parcel source) {
                return new Builder(source);
            }
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        } ;
    }

    /**
     * Row order follows the sort applied in the constructor; position lookups index straight into
     * this list.
     */
    public final List<TimeStampedTouit<N>> touits;

    @Override
    public TouitRow get(int index) {
        return getTouit(index);
    }
    /**
     * Sorts the given list in place, not a copy. NEWER_FIRST reverses the rows' natural ordering,
     * NEWER_LAST_REFRESH_START orders by id, NEWER_LAST_REFRESH_END uses natural ordering, and any
     * other order keeps the list as given.
     */
    private LoadedTouitsInMemory(LoadedTouits<?, N> wrapped, final List<TimeStampedTouit<N>> touits, TouitList.SortOrder sortOrder) {
        super(sortOrder, wrapped);
        this.touits = touits;
        switch (sortOrder) {
        case NEWER_FIRST:
            Collections.sort(this.touits, Collections.reverseOrder());
            break;
        case NEWER_LAST_REFRESH_START:
            Collections.sort(this.touits, new Comparator<TimeStampedTouit<N>>() {
                @Override
                public int compare(TimeStampedTouit<N> object1, TimeStampedTouit<N> object2) {
                    return object1.getId().compareTo(object2.getId());
                }
            });
            break;
        case NEWER_LAST_REFRESH_END:
            Collections.sort(this.touits);
            break;
        }
    }
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof LoadedTouitsInMemory))
            return false;
        if ( ! super.equals(o) )
            return false;
        LoadedTouitsInMemory other = (LoadedTouitsInMemory) o;
        return other.touits.equals(touits);
    }
    @Override
    public int size() {
        return touits.size();
    }

    @Override
    public final TimeStampedTouit<N> getTouit(int position) {
        return touits.get(position);
    }

    @Override
    public boolean hasContentTouits() {
        return touits.isEmpty() == false;
    }

    public Iterator<TimeStampedTouit<N>> iterator() {
        return touits.iterator();
    }

    /**
     * Presents each row as its id, reading the backing list on every call, so later changes to
     * that list show through.
     */
    public static final class TouitIdView<N extends Object> extends StorageLoadedTouits.UnimplementedTouitList {
        private final List<TimeStampedTouit<N>> touits;

        public TouitIdView(List<TimeStampedTouit<N>> touits) {
            this.touits = touits;
        }

        @Override public int size() {
            return touits.size();
        }

        @Override public boolean isEmpty() {
            return touits.isEmpty();
        }

        @Override public Object get(int index) {
            return touits.get(index).getId();
        }
    }

    /**
     * An empty list yields the shared empty list; otherwise a TouitIdView over the rows is
     * returned instead of a copied id list.
     */
    @Override
    protected final List getTouitIds(TouitId limit) {
        if (touits.isEmpty()) {
            return Collections.emptyList();
        } else {
            return new TouitIdView<N>(touits);
        }
    }

    /**
     * Builds a new builder sized to the current rows and adds them through addTouits; filtering is
     * off in a new builder, so every row is carried over.
     */
    @Override
    public LoadedTouits.Builder toParcelable() {
        Builder<N> builder = new Builder<N>(getSortOrder(), touits.size());
        builder.addTouits(touits);
        return builder;
    }

    /**
     * Copies the rows through the private Builder constructor and keeps the current sort order.
     */
    @Override
    public LoadedTouits.Builder toBuilder() {
        return new Builder<N>(this);
    }
}
