/*
 * Base for list views that delegate to another touit list and build that inner list with
 * themselves as its parent. Each query, such as size, get, index lookup or restore, passes
 * straight through to the wrapped list unless a subclass overrides it. findLoadedTouitsByClass
 * walks down the chain of layers to reach a particular one. The Builder mirrors this: it holds the
 * inner list's builder, forwards size and hasMore to it and parcels it, then at build time hands
 * it to the subclass so the wrapper and its inner list are recreated together.
 */
package com.bridatra.socialapi;

import android.os.Parcel;

import androidx.core.util.DebugUtils;

/**
 * A {@link LoadedTouits} that wrap another {@link LoadedTouits}
 *
 */
public abstract class LoadedTouitsWrapper<B extends LoadedTouitsWrapper.Builder<? extends LoadedTouitsWrapper<? extends B, N>, N>, N> extends ParentedTouits<B, N> {
    public static abstract class Builder<L extends LoadedTouitsWrapper<? extends Builder<? extends L, N>, N>, N> implements LoadedTouits.Builder<L, N> {
        /**
         * Both the direct and the Parcel constructors reject a null value here.
         */
        private final LoadedTouits.Builder<?, N> wrappedBuilder;

        public Builder(LoadedTouits.Builder<?, N> wrappedBuilder) {
            if (wrappedBuilder == null)
                throw new NullPointerException("Can't wrap a null LoadedTouits.Builder");
            this.wrappedBuilder = wrappedBuilder;
        }

        public Builder(LoadedTouitsWrapper<?, N> loadedTouits) {
            // Captures the current inner list as a builder so the whole chain can be rebuilt
            // later.
            this.wrappedBuilder = loadedTouits.wrapped.toBuilder();
        }

        @SuppressWarnings("unchecked")
        public Builder(Parcel in) {
            // Uses the concrete subclass's class loader to unparcel the inner builder; a missing
            // builder throws instead of producing a wrapper around nothing.
            wrappedBuilder = in.readParcelable(getClass().getClassLoader());
            if (wrappedBuilder == null)
                throw new NullPointerException("Can't wrap a null LoadedTouits.Builder");
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(wrappedBuilder, 0);
        }

        @Override
        public final L build(LoadedTouits<?, N> parent) {
            // Final so every subclass goes through buildFromWrappedBuilder, which receives the
            // stored inner builder along with the parent of the list being built.
            return buildFromWrappedBuilder(parent, wrappedBuilder);
        }

        protected abstract L buildFromWrappedBuilder(LoadedTouits<?, N> parent, LoadedTouits.Builder<?, N> wrappedBuilder);

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Builder)) {
                return false;
            }
            return wrappedBuilder.equals(((Builder<?, ?>) o).wrappedBuilder);
        }

        @Override
        public <W extends LoadedTouits.Builder<?, N>> W findLoadedTouitsBuilderByClass(Class<? extends W> clazz) {
            // Checks this builder first and then asks the inner builder, so the outermost matching
            // layer wins; asking for LoadedTouitsWrapper.Builder returns this builder itself.
            if (clazz.isAssignableFrom(getClass()))
                return (W) this;
            return wrappedBuilder.findLoadedTouitsBuilderByClass(clazz);
        }

        @SuppressWarnings("unchecked")
        public LoadedTouits.Builder<?, N> getWrappedBuilder() {
            return (LoadedTouits.Builder<?, N>) wrappedBuilder;
        }

        @Override
        public int size() {
            // Size and hasMore belong to the innermost storage, so the wrapper forwards them
            // unchanged.
            return wrappedBuilder.size();
        }

        @Override
        public void setHasMore(boolean hasMore) {
            wrappedBuilder.setHasMore(hasMore);
        }

        @Override
        public boolean hasMore() {
            return wrappedBuilder.hasMore();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(64);
            DebugUtils.buildShortClassTag(this, sb);
            // Closes the brace opened by buildShortClassTag; the inner builder is not printed.
            sb.append('}');
            return sb.toString();
        }
    }

    protected final LoadedTouits<?, N> wrapped;

    @SuppressWarnings("unchecked")
    public LoadedTouitsWrapper(LoadedTouits<?, N> parent, LoadedTouits.Builder<?, N> builder) {
        super(parent);
        // The inner list is built with this wrapper as its parent while the subclass constructor
        // body has not yet run, so subclass fields are still unset while the inner list is being
        // built.
        this.wrapped = builder.build(this);
    }

    @Override
    public boolean isTouitPositionRestorable(TouitId<N> restorableId) {
        return wrapped.isTouitPositionRestorable(restorableId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LoadedTouitsWrapper)) {
            return false;
        }

        // Only the inner lists are compared.
        return ((LoadedTouitsWrapper<?, N>) o).wrapped.equals(wrapped);
    }

    @Override
    public <W extends LoadedTouits<?, N>> W findLoadedTouitsByClass(Class<? extends W> clazz) {
        // Returns the first layer, from this one inward, whose class is assignable to clazz; the
        // cast to W is unchecked.
        if (clazz.isAssignableFrom(getClass()))
            return (W) this;
        return wrapped.findLoadedTouitsByClass(clazz);
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public boolean hasContentTouits() {
        return wrapped.hasContentTouits();
    }

    @Override
    public boolean isValidRestorableChecker() {
        return wrapped != null;
    }

    @Override
    public int getTouitIndex(TouitId<N> touitId, LoadedTouits.TouitIndexFinder positionStrategy, TimeStampedTouit<N> updateParameter) {
        return wrapped.getTouitIndex(touitId, positionStrategy, updateParameter);
    }

    @Override
    public TimeStampedTouit<N> getRestorableTouit(int position, Account<N> restorableChecker) {
        return wrapped.getRestorableTouit(position, restorableChecker);
    }

    @Override
    public HasMoreMarker get(int position) {
        return wrapped.get(position);
    }

    @Override
    public TouitList.SortOrder getSortOrder() {
        return wrapped.getSortOrder();
    }

    @Override
    public int getStorageIndex(int index) {
        return wrapped.getStorageIndex(index);
    }

    @Override
    public void clearTouitCache() {
        wrapped.clearTouitCache();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, sb);
        // The trailing brace closes the tag that buildShortClassTag opened.
        sb.append(' ').append(wrapped.toString()).append('}');
        return sb.toString();
    }
}
