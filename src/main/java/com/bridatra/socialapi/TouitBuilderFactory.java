/*
 * Abstract source of per-network touit builders, with a matching call to hand a builder back after
 * use.
 */
package com.bridatra.socialapi;

import androidx.annotation.NonNull;

public abstract class TouitBuilderFactory<N extends Object> {

    @NonNull
    public abstract TimeStampedTouit.Builder<N> newBuilder(@NonNull String account, final int service, @NonNull String Id, long timestamp);
    public abstract void freeBuilder(TimeStampedTouit.Builder<N> builder);
}
