/*
 * Presents a wrapped touit list with one touit swapped for another version, without changing the
 * wrapped storage. The Builder looks up the original touit's position in the wrapped list once,
 * and that fixed virtual index then drives get(), getTouitIndex() and getRestorableTouit(). Those
 * methods answer with the replacement at that index and delegate to the wrapped list everywhere
 * else. Builders carry the replacement through parcels and rebuilds, so the same view can be
 * recreated around a rebuilt wrapped list.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.DebugUtils;

/**
 * Change one touit in the TouitList
 */
public final class LoadedTouitsReplaced<N> extends LoadedTouitsVirtual<N> {
    /**
     * The touit shown in place of the original at the virtual index; lookups by the original id or
     * by this touit's own id both resolve to that index.
     */
    final TimeStampedTouit<N> replacedTouit;

    public static class Builder<N> extends LoadedTouitsVirtual.Builder<N> {
        private final TimeStampedTouit<N> replacedTouit;
        /**
         * The wrapped list must already hold touitId, since its index becomes the virtual
         * position that later lookups and get() answer with the new touit.
         */
        public Builder(LoadedTouits<?, N> wrapped, TouitId<N> touitId, TimeStampedTouit<N> replacedTouit) throws LoadedTouitsVirtual.LoadedTouitsException {
            super(wrapped,  touitId, wrapped.getTouitIndex(touitId, ExactPositionStrategy.EXACT, replacedTouit));
            this.replacedTouit = replacedTouit;
        }

        private Builder(Parcel source) {
            super(source);
            // Read after the parent state, matching the order writeToParcel writes them; the touit
            // class's own loader is passed so it can be unparcelled.
            replacedTouit = source.readParcelable(TimeStampedTouit.class.getClassLoader());
        }

        private Builder(LoadedTouits.Builder<?, N> wrapped, LoadedTouitsReplaced<N> loadedTouits) {
            super(wrapped, loadedTouits);
            this.replacedTouit = loadedTouits.replacedTouit;
        }

        private Builder(LoadedTouitsReplaced<N> loadedTouits) {
            super(loadedTouits);
            this.replacedTouit = loadedTouits.replacedTouit;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Must stay after the parent fields so the Parcel constructor reads them back in the
            // same order.
            dest.writeParcelable(replacedTouit, 0);
        }

        @Override
        protected LoadedTouitsVirtual<N> buildFromWrappedBuilder(LoadedTouits<?, N> wrapped, LoadedTouits.Builder<?, N> wrappedBuilder) {
            return new LoadedTouitsReplaced<>(wrapped, wrappedBuilder, this);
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
    }

    private LoadedTouitsReplaced(LoadedTouits<?, N> wrapped, LoadedTouits.Builder<?, N> wrappedBuilder, Builder<N> builder) {
        super(wrapped, wrappedBuilder, builder);
        replacedTouit = builder.replacedTouit;
    }

    @Override
    public boolean isValidRestorableChecker() {
        return replacedTouit != null;
    }

    @Override
    public boolean isTouitPositionRestorable(TouitId<N> restorableId) {
        // An id equal to the replacement's id is never reported restorable; any other id is
        // decided by the wrapped chain.
        return (replacementActive && restorableId.equals(replacedTouit.getId())) || restorableId.equals(replacedTouit.getId()) ? false : super.isTouitPositionRestorable(restorableId);
    }

    @Override
    public TouitRow get(int position) {
        // Only the single virtual index gets the replacement: with index 3, get(3) returns it,
        // while get(4) comes from the wrapped list.
        return index == position ? replacedTouit : super.get(position);
    }

    @Override
    public int getTouitIndex(TouitId<N> touitId, LoadedTouits.TouitIndexFinder positionStrategy, TimeStampedTouit<N> updateParameter) {
        // Both the original id and the replacement's id return the virtual index, so callers
        // holding either id land on the swapped row; the strategy and update parameter are not
        // used in those cases.
        if (touitId.equals(this.touitId))
            return index;
        if (touitId.equals(replacedTouit.getId()) || touitId.equals(replacedTouit.getId()))
            return index;
        return super.getTouitIndex(touitId, positionStrategy, updateParameter);
    }

    @Override
    public TimeStampedTouit<N> getRestorableTouit(int position, Account<N> restorableChecker) {
        if (position == index)
            return replacedTouit;
        TimeStampedTouit<N> touit = super.getRestorableTouit(position, restorableChecker);
        // If the wrapped list returns the original touit from some other position, the replacement
        // is substituted so the older version is not handed out.
        return (touit != null && touit.getId().equals(touitId)) ? replacedTouit : touit;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, sb);
        sb.append(" index=").append(index)
                .append(" replaced=").append(replacedTouit)
                .append(' ').append(wrapped.toString()).append('}');
        return sb.toString();
    }

    @Override
    public LoadedTouitsVirtual.Builder<N> toParcelable() {
        // Parcels the wrapped list in its parcelable form while keeping this view's index and
        // replacement.
        return new Builder<>(wrapped.toParcelable(), this);
    }

    @Override
    public LoadedTouitsVirtual.Builder<N> toBuilder() {
        return new Builder<>(this);
    }
}
