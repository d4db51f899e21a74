/*
 * Represents an ordered list of touits read from storage, keeping only a sort order and a parent
 * on top of ParentedTouits. Subclasses supply getTouit and getTouitIds, and both are read by the
 * same index. getTouitIndex finds where an id sits, either by binary search over the ids or by a
 * linear scan when unsorted. When there is no exact hit, it scans for the nearest restorable
 * neighbours on each side and lets the lookup strategy turn them into a guess. getRestorableTouit
 * walks from a position in the sort direction to the first restorable touit. The nested Builder
 * carries the sort order through a Parcel as its ordinal.
 */
package com.bridatra.socialapi;

import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.os.Parcel;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.TouitList.SortOrder;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * The self-referencing generics tie each list type to its own Builder type, so
 * findLoadedTouitsByClass and the builder lookups can return the concrete class without extra
 * casts at the call site.
 */
public abstract class StorageLoadedTouits<B extends StorageLoadedTouits.Builder<? extends StorageLoadedTouits<? extends B, N>, N>, N extends Object> extends ParentedTouits<B, N> {

    /**
     * Sort order, used to decide which currentTouit is before the other
     */
    private final SortOrder sortOrder;

    /**
     * The parent goes to ParentedTouits. The sort order is stored unchecked here; only the Builder
     * constructors map a null order to SORT_NONE.
     */
    protected StorageLoadedTouits(SortOrder sortOrder, LoadedTouits<?, N> parent) {
        super(parent);
        this.sortOrder = sortOrder;
    }

    @Override
    public HasMoreMarker get(int i) {
        // Position i is used directly as the storage position, so get and getTouit always return
        // the same element.
        return getTouit(i);
    }

    @Override
    @CallSuper
    public boolean equals(Object o) {
        // Only the runtime type check and the sort order are compared here. Subclasses marked by
        // @CallSuper are expected to call this and add their own content checks.
        if (o == this) return true;
        if (!(o instanceof StorageLoadedTouits)) return false;
        return ((StorageLoadedTouits) o).sortOrder == this.sortOrder;
    }

    @Override
    public final SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public final <L extends LoadedTouits<?, N>> L findLoadedTouitsByClass(Class<? extends L> klass) {
        // Answers only for this object: it returns itself when the requested class is a supertype
        // of its runtime class, otherwise null, without asking the parent.
        return klass.isAssignableFrom(getClass()) ? (L) this : null;
    }

    /**
     * Returns the index of findTouitId, or -1 when it can't be placed. It returns 0 for an empty
     * list under EmptyPositionStrategy. Otherwise it returns a position guessed by
     * lookupMode.resolve from the nearest restorable neighbours. nearbyTouit, when it has a known
     * date, is used instead of the id for the neighbour comparisons.
     */
    @Override
    public int getTouitIndex(TouitId<N> findTouitId, LoadedTouits.TouitIndexFinder lookupMode, TimeStampedTouit<N> nearbyTouit) {
        // Keeps the caller's value for logging, because nearbyTouit may be set to null further
        // down.
        final TimeStampedTouit<N> originalTouit = nearbyTouit;
        final List<? extends TouitId<N>> touitIds = getTouitIds(findTouitId);
        if (touitIds.isEmpty()) {
            // An empty list has only one possible place, the start, so only EmptyPositionStrategy
            // gets a position.
            if (lookupMode instanceof EmptyPositionStrategy) {
                return 0;
            }
            return -1;
        }

        try {
            TouitId<N> firstId = touitIds.get(0);

            // The first id stands for the whole list's id type. An id of another class cannot be
            // compared against these ids, so the lookup gives up early.
            if (firstId == null || !firstId.getClass().isInstance(findTouitId)) {
                AppLogger.getInstance().v("PlumeSocial", StorageLoadedTouits.this + " trying to find the position for another type " + findTouitId + " vs " + firstId);
                return -1;
            }

            final RestorableChecker restorableChecker = RestorableCheckers.forTouits(this);
            // Without a sort order binary search is meaningless, so every id is checked in turn.
            // The first restorable match by id equality, or by an equal nearbyTouit, wins.
            if (sortOrder == SortOrder.SORT_NONE) {
                // A date of 0 means the timestamp is unknown, and comparing on it would match the
                // wrong touits, so only id equality is used then.
                if (nearbyTouit != null && nearbyTouit.getDate() == 0) {
                    AppLogger.getInstance().i("PlumeSocial", StorageLoadedTouits.this + " trying to find the position with unknown date " + nearbyTouit.getId());
                    nearbyTouit = null;
                }
                for (int i = 0; i < touitIds.size(); i++) {
                    TouitId<N> currentTouitId = touitIds.get(i);
                    if (currentTouitId != null && restorableChecker.isTouitPositionRestorable(currentTouitId)) {
                        if (currentTouitId.equals(findTouitId) || (nearbyTouit != null && nearbyTouit.compareTo(getTouit(i)) == 0)) {
                            AppLogger.getInstance().d("PlumeSocial", StorageLoadedTouits.this + " getTouitIndex found " + findTouitId + " manually at " + i);
                            return i;
                        }
                    }
                }
                AppLogger.getInstance().i("AsyncTaskLoader", "couldn't find unsorted position for " + findTouitId + " around:" + nearbyTouit);
                return -1;
            }

            int exactPosition = -1;
            try {
                // A NEWER_FIRST list is descending, so the natural order is reversed. A null
                // comparator makes Collections.binarySearch use natural ascending order. The ids
                // must already be sorted this way or the result is undefined.
                Comparator<TouitId<N>> comparator = sortOrder == SortOrder.NEWER_FIRST ? Collections.reverseOrder() : null;
                // When the id is absent the search returns minus the insertion point minus one.
                // For example, an id belonging before index 3 gives -4.
                exactPosition = Collections.binarySearch(touitIds, findTouitId, comparator);
            } catch (CursorIndexOutOfBoundsException e) {
                PlumeLog.logError(StorageLoadedTouits.class, "Cant find exact touit position", e);
            }

            // A hit counts only if its position is restorable; otherwise the code goes on to look
            // for neighbours.
            if (exactPosition >= 0 && restorableChecker.isTouitPositionRestorable(findTouitId)) { // success
                return exactPosition;
            }

            int olderPosition = -1;
            int newerPosition = -1;

            // Negating gives the insertion point plus one: -4 becomes 4 for insertion point 3. A
            // failed search turns -1 into 1. A found but unrestorable index keeps its value.
            if (exactPosition < 0) exactPosition = -exactPosition; // convert the negative position into the positive one

            // This strategy accepts only an exact restorable hit, so no neighbour search is done.
            if (lookupMode instanceof ExactPositionStrategy) {
                return -1;
            }

            if (nearbyTouit != null && nearbyTouit.getDate() == 0) {
                AppLogger.getInstance().i("PlumeSocial", StorageLoadedTouits.this + " trying to find the position with unknown date " + nearbyTouit.getId() + " almost:" + exactPosition);
                nearbyTouit = null;
            }

            // If the slot at exactPosition holds an unrestorable id, nearby indices are not
            // usable. The whole list is then scanned from index 0, and each restorable item is
            // recorded as newer (comparison below 0) or older (above 0).
            if (exactPosition < touitIds.size() && !restorableChecker.isTouitPositionRestorable(touitIds.get(exactPosition))) {
                // if the exact location is not current restored, try to find a current near touit
                for (int i = 0; i < size(); i++) {
                    TouitId<N> currentTouitId = touitIds.get(i);
                    if (currentTouitId == null || !restorableChecker.isTouitPositionRestorable(currentTouitId)) {
                        continue;
                    }

                    int itemComparison;
                    if (nearbyTouit == null) {
                        // I can't compare by time stamp so use the most precise comparison
                        itemComparison = findTouitId.compareTo(currentTouitId);
                    } else {
                        // I have a time stamp that can be closer than the id so use that instead
                        itemComparison = nearbyTouit.compareTo(getTouit(i));
                    }

                    // Equality here means the item is present even though the binary search missed
                    // it. That can happen when comparing by nearbyTouit's timestamp rather than by
                    // id.
                    if (itemComparison == 0) {
                        // Without conversion I found this elem in the current list, somehow it's not referenced anymore... but returning a valid value so I don't break the whole view
                        AppLogger.getInstance().i("AsyncTaskLoader", StorageLoadedTouits.this + " found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit);
                        return i;
                    } else if (itemComparison < 0) {
                        newerPosition = i;
                    } else if (itemComparison > 0) {
                        olderPosition = i;
                    }

                    // Later matches overwrite earlier ones. The scan stops at the first older item
                    // for NEWER_FIRST and at the first newer item otherwise, since past that point
                    // the neighbours are already bracketed.
                    if (sortOrder == SortOrder.NEWER_FIRST ? -1 != olderPosition : -1 != newerPosition) {
                        // found both we can quit
                        break;
                    }
                }
            } else {

                // For a descending list, the scan starts just after exactPosition, clamped to the
                // last index, and walks toward index 0 until an item compares as newer. For
                // example, with size 5 and exactPosition 4 it starts at 4; with exactPosition 2 it
                // starts at 3.
                if (sortOrder == SortOrder.NEWER_FIRST) {
                    // scan up to find the first newer
                    int i = (exactPosition + 1 >= touitIds.size()) ? touitIds.size() - 1 : exactPosition + 1;
                    for (; i >= 0; --i) {
                        TouitId<N> currentTouitId = touitIds.get(i);
                        // A null id is logged with an exception that is built but not thrown, and
                        // is then skipped, so one bad row does not stop the scan.
                        if (currentTouitId == null) {
                            NullPointerException npe = new NullPointerException("null id at " + i + " size:" + size());
                            AppLogger.getInstance().e("AsyncTaskLoader", StorageLoadedTouits.this + " failed to load data " + findTouitId + " around:" + originalTouit, npe);
                            continue;
                        } else if (!restorableChecker.isTouitPositionRestorable(currentTouitId)) {
                            continue;
                        }

                        int itemComparison;
                        if (nearbyTouit == null) {
                            itemComparison = findTouitId.compareTo(currentTouitId);
                        } else {
                            itemComparison = nearbyTouit.compareTo(getTouit(i));
                        }
                        if (itemComparison == 0) {
                            // Without conversion I found this elem in the current list, somehow it's not referenced anymore... but returning a valid value so I don't break the whole view
                            AppLogger.getInstance().w("AsyncTaskLoader", StorageLoadedTouits.this + " found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit + " sort:" + sortOrder, new IllegalStateException("found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit + " sort:" + sortOrder));
                            return i;
                        } else if (itemComparison < 0) {
                            newerPosition = i;
                            break;
                        }
                    }
                    // scan down to find the first older
                    for (++i; i < size(); i++) {
                        TouitId<N> currentTouitId = touitIds.get(i);
                        if (currentTouitId == null) {
                            NullPointerException npe = new NullPointerException("null id at " + i + " size:" + size());
                            AppLogger.getInstance().e("AsyncTaskLoader", StorageLoadedTouits.this + " couldn't read " + findTouitId + " around:" + nearbyTouit + " sort:" + sortOrder, npe);
                            continue;
                        } else if (!restorableChecker.isTouitPositionRestorable(currentTouitId)) {
                            continue;
                        }

                        int itemComparison;
                        if (nearbyTouit == null) {
                            itemComparison = findTouitId.compareTo(currentTouitId);
                        } else {
                            itemComparison = nearbyTouit.compareTo(getTouit(i));
                        }
                        if (itemComparison == 0) {
                            // Without conversion I found this elem in the current list, somehow it's not referenced anymore... but returning a valid value so I don't break the whole view
                            AppLogger.getInstance().w("AsyncTaskLoader", StorageLoadedTouits.this + " found " + findTouitId + " manually when we shouldn't at " + i + " around:" + nearbyTouit + " sort:" + sortOrder, new IllegalStateException("found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit + " sort:" + sortOrder));
                            return i;
                        } else if (itemComparison > 0) {
                            olderPosition = i;
                            break;
                        }
                    }
                } else {
                    // scan down to find the first newer
                    int i = (exactPosition - 1 < 0) ? 0 : exactPosition - 1;
                    for (; i < size(); i++) {
                        TouitId<N> currentTouitId = touitIds.get(i);
                        if (currentTouitId == null) continue;
                        if (!restorableChecker.isTouitPositionRestorable(currentTouitId)) {
                            continue;
                        }

                        int itemComparison;
                        if (nearbyTouit == null) {
                            itemComparison = findTouitId.compareTo(currentTouitId);
                        } else {
                            itemComparison = nearbyTouit.compareTo(getTouit(i));
                        }
                        if (itemComparison == 0) {
                            // Without conversion I found this elem in the current list, somehow it's not referenced anymore... but returning a valid value so I don't break the whole view
                            AppLogger.getInstance().w("AsyncTaskLoader", StorageLoadedTouits.this + " found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit, new IllegalStateException("found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit));
                            return i;
                        } else if (itemComparison < 0) {
                            newerPosition = i;
                            break;
                        }
                    }
                    // scan up to find the first older
                    for (--i; i >= 0; --i) {
                        TouitId<N> currentTouitId = touitIds.get(i);
                        if (currentTouitId == null) continue;
                        if (!restorableChecker.isTouitPositionRestorable(currentTouitId)) {
                            continue;
                        }

                        int itemComparison;
                        if (nearbyTouit == null) {
                            itemComparison = findTouitId.compareTo(currentTouitId);
                        } else {
                            itemComparison = nearbyTouit.compareTo(getTouit(i));
                        }
                        if (itemComparison == 0) {
                            // Without conversion I found this elem in the current list, somehow it's not referenced anymore... but returning a valid value so I don't break the whole view
                            AppLogger.getInstance().w("AsyncTaskLoader", StorageLoadedTouits.this + " found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit, new IllegalStateException("found " + findTouitId + " manually when we shouldn't at " + i + " exact:" + exactPosition + " around:" + nearbyTouit));
                            return i;
                        } else if (itemComparison > 0) {
                            olderPosition = i;
                            break;
                        }
                    }
                }
            }

            size();
            // couldn't find the new location but give an educated guess on where it should be
            int inexactPosition = lookupMode.resolve(olderPosition,
                    newerPosition,
                    exactPosition,
                    sortOrder);
            AppLogger.getInstance().i("PlumeSocial", "use inexact touit position=" + inexactPosition + " oldExact:" + exactPosition + " older:" + olderPosition + " newer:" + newerPosition + " size:" + size() + " in " + StorageLoadedTouits.this + " around:" + nearbyTouit + " " + sortOrder);
            // olderPosition and newerPosition stay -1 when no restorable neighbour was found on
            // that side. The value from lookupMode.resolve is returned without any range check.
            return inexactPosition;

        } catch (IllegalStateException | NullPointerException e) {
            // Read failures from storage (illegal state, null data, a stale cursor) are logged
            // only at debug level and end in the -1 "not found" result below.
            AppLogger.getInstance().d("PlumeSocial", this + " failed to read data from storage", e);
        } catch (StaleDataException e) {
            AppLogger.getInstance().d("PlumeSocial", this + " failed to read data from storage", e);
        }
        return -1;
    }

    @Override
    public int getStorageIndex(int requestedPosition) {
        // Storage positions map one-to-one to list positions; a negative request is clamped to 0.
        return requestedPosition < 0 ? 0 : requestedPosition;
    }

    @Override
    public TimeStampedTouit<N> getRestorableTouit(int aroundPos, Account<N> forAccount) {
        // A negative start is a caller error. A start at or past size() is not rejected and simply
        // returns null, because the loop never runs.
        if (aroundPos < 0) throw new IllegalArgumentException("aroundPosition is invalid:" + aroundPos);
        if (!hasContentTouits()) return null;
        final RestorableChecker restorableChecker = RestorableCheckers.forTouits(this);
        // The first touit's id is passed only to select the id list for this kind of touit.
        final List<? extends TouitId<N>> touitIds = getTouitIds(getTouit(0).getId());

        // Walks toward higher indices for NEWER_FIRST and toward lower ones otherwise, and stops
        // on leaving the range. For example, aroundPos 3 with size 10 and NEWER_FIRST tries 3, 4,
        // …, 9.
        for (int i = aroundPos; i >= 0 && i < size(); ) {
            TouitId<N> touitId = touitIds.get(i);
            if (touitId == null) {
                // Unlike getTouitIndex, which skips null ids, a null id here aborts the lookup.
                throw new NullPointerException("found a null id at " + i + " size " + size());

            } else if (restorableChecker.isTouitPositionRestorable(touitId)) {

                // With no account every restorable touit qualifies. Otherwise the touit's receiver
                // account must equal the account's user, and the walk goes on past touits meant
                // for others.
                if (forAccount == null || forAccount.getUser().equals(getTouit(i).getReceiverAccount())) {
                    return getTouit(i);
                }
                // try next
                if (sortOrder == SortOrder.NEWER_FIRST) {
                    ++i;
                } else {
                    --i;
                }

            } else if (sortOrder == SortOrder.NEWER_FIRST) {
                ++i;
            } else {
                --i;
            }
        }
        return null;
    }

    @Override
    public boolean isValidRestorableChecker() {
        // This base list is always a valid checker and treats every id as restorable. Subclasses
        // may override either method to narrow that.
        return true;
    }

    @Override
    public boolean isTouitPositionRestorable(TouitId<N> touitId) {
        return true;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(64);
        // buildShortClassTag writes the class name and an identity hash with an opening brace, so
        // the closing brace is appended by hand after the size.
        DebugUtils.buildShortClassTag(this, result);
        result.append(" size=").append(size());
        result.append('}');
        return result.toString();
    }

    /**
     * Must accept any position from 0 up to size() - 1, indexed the same way as the list from
     * getTouitIds.
     */
    public abstract TimeStampedTouit<N> getTouit(int position);

    /**
     * The returned list must share indices with getTouit. Unless the order is SORT_NONE, it must
     * also be sorted to match the sort order, since getTouitIndex runs a binary search on it.
     */
    protected abstract List<? extends TouitId<N>> getTouitIds(TouitId<N> touitId);

    /**
     * A read-only List base for id lists. Every operation shown throws IllegalAccessError, while
     * get and size stay abstract for subclasses. The four mutators route to overridable hooks.
     * RandomAccess makes Collections.binarySearch use indexed access instead of iterators, which
     * this class does not provide.
     */
    protected abstract static class UnimplementedTouitList<N extends Object> implements List<TouitId<N>>, RandomAccess {

        @Override
        public void add(int location, TouitId<N> object) {
            insertTouitId(location, object);
        }

        @Override
        public boolean add(TouitId<N> object) {
            return appendTouitId(object);
        }

        @Override
        public TouitId<N> remove(int location) {
            return removeTouitId(location);
        }

        @Override
        public TouitId<N> set(int location, TouitId<N> object) {
            return setTouitId(location, object);
        }

        /**
         * Hook for add(int, TouitId); a subclass overrides this one, not add, to support
         * insertion.
         */
        public void insertTouitId(int location, TouitId<N> object) {
            throw new IllegalAccessError("Not implemented");
        }

        public boolean appendTouitId(TouitId<N> object) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public boolean addAll(int location, Collection<? extends TouitId<N>> collection) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public boolean addAll(Collection<? extends TouitId<N>> collection) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public void clear() {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public boolean contains(Object object) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public int indexOf(Object object) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public Iterator<TouitId<N>> iterator() {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public int lastIndexOf(Object object) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public ListIterator<TouitId<N>> listIterator() {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public ListIterator<TouitId<N>> listIterator(int location) {
            throw new IllegalAccessError("Not implemented");
        }

        public TouitId<N> removeTouitId(int location) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public boolean remove(Object object) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            throw new IllegalAccessError("Not implemented");
        }

        public TouitId<N> setTouitId(int location, TouitId<N> object) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public List<TouitId<N>> subList(int start, int end) {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public Object[] toArray() {
            throw new IllegalAccessError("Not implemented");
        }

        @Override
        public <T> T[] toArray(T[] array) {
            throw new IllegalAccessError("Not implemented");
        }
    }

    /**
     * Holds the sort order that every StorageLoadedTouits is built with. That order is the only
     * state this base writes to a Parcel.
     */
    public static abstract class Builder<L extends StorageLoadedTouits<? extends Builder<? extends L, N>, N>, N extends Object> implements LoadedTouits.Builder<L, N> {

        @NonNull
        private final SortOrder sortOrder;

        protected Builder(@Nullable SortOrder sortOrder) {
            // A missing order becomes SORT_NONE, so the field is never null.
            this.sortOrder = sortOrder != null ? sortOrder : SortOrder.SORT_NONE;
        }

        /**
         * Copies the order of an existing list so a rebuilt list keeps the same sorting.
         */
        protected Builder(StorageLoadedTouits<?, N> touits) {
            this.sortOrder = touits.sortOrder;
        }

        protected Builder(Parcel source) {
            // Reads the ordinal written first by writeToParcel. Subclasses must read their own
            // fields after this and write them after calling super. Reordering the SortOrder
            // constants would change what stored ordinals mean.
            this.sortOrder = SortOrder.values()[source.readInt()];
        }

        @Override
        @CallSuper
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.sortOrder.ordinal());
        }

        public final SortOrder getSortOrder() {
            return sortOrder;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        @CallSuper
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof Builder)) return false;
            // Like the list's equals, this compares only the sort order; subclasses add their own
            // fields under @CallSuper.
            return sortOrder == ((Builder) obj).sortOrder;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(64);
            DebugUtils.buildShortClassTag(this, result);
            result.append('}');
            return result.toString();
        }

        @Override
        public final <W extends LoadedTouits.Builder<?, N>> W findLoadedTouitsBuilderByClass(Class<? extends W> klass) {
            // Returns this builder when the requested class is a supertype of its runtime class,
            // otherwise null.
            return klass.isAssignableFrom(getClass()) ? (W) this : null;
        }


    }
}
