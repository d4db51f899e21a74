package com.bridatra.socialapi;

import androidx.annotation.Nullable;

/**
 * The class can be parented to other {@code LoadedTouits}
 *
 * @param <B> a subclass of {@link LoadedTouits.Builder Builder}
 */
public abstract class ParentedTouits<B extends LoadedTouits.Builder<? extends ParentedTouits<? extends B, N>, N>, N extends Object> implements LoadedTouits<B,N> {

    /**
     * Null when these touits have no parent.
     */
    @Nullable
    private final LoadedTouits<?,N> mParent;

    protected ParentedTouits(LoadedTouits<?,N> parent) {
        mParent = parent;
    }

    @Nullable
    @Override
    public final LoadedTouits<?,N> getParent() {
        return mParent;
    }

    /**
     * Nothing is cached at this level, so clearing does nothing. Subclasses that cache override
     * it.
     */
    @Override
    public void clearTouitCache() {
        /* Empty */
    }
}
