/*
 * Database access contract for stored touits of one network. It reads a touit from a cursor row or
 * by id, and builds id readers for cursors. It binds a CursorLoader to an account, flavour types,
 * sort order and an optional user filter. It also registers listeners that are told when stored
 * touit data changes or a touit is removed.
 */
package com.bridatra.socialapi;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;

public interface TouitDbAccessor<N> {

    public interface IdReader<T extends TouitId> {
        @Nullable
        T readId(final @NonNull Cursor cursor);
    }

    public interface DbListener {
        void onDbTouitDataChanged();
        void onDbTouitRemoved(@NonNull TouitId touitId);
    }

    @NonNull
    TimeStampedTouit<N> loadTouit(@NonNull Cursor cursor, @NonNull TouitBuilderFactory<N> builderFactory, boolean useDefaultAccount);

    @Nullable
    public TimeStampedTouit<N> getTouit(@NonNull TouitId<N> touitId);

    @NonNull
    IdReader<TouitId<N>> createIdReader(Class<N> network, @NonNull Cursor c);

    void bindLoader(@NonNull CursorLoader cursorLoader, @NonNull int[] flavorTypes, @NonNull Account<N> account, @NonNull TouitList.SortOrder sortOrder, boolean wait, @Nullable User<N> userFilter);

    void addListener(@NonNull DbListener listener);

    void removeListener(@NonNull DbListener listener);
}
