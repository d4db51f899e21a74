/*
 * Base for loaded touit sets. It keeps the parent set it came from, fixed at construction, and
 * makes clearing the touit cache a no-op unless a subclass overrides it.
 */
package com.bridatra.socialapi;

public abstract class AbstractLoadedTouits<B extends LoadedTouits.Builder<? extends AbstractLoadedTouits<? extends B, N>, N>, N extends SocialNetwork> implements LoadedTouits<B, N> {

    protected AbstractLoadedTouits(LoadedTouits<?, N> parent) {
        this.parent = parent;
    }

    private final LoadedTouits<?, N> parent;

    @Override
    public final LoadedTouits<?, N> getParent() {
        return parent;
    }

    @Override
    public void clearTouitCache() {
        // do nothing by default
    }
}
