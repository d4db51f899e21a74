package org.calrevio.asyncdb.source;

import org.calrevio.asyncdb.source.typed.TypedDatabaseElementHandler;

/**
 * Turns rows of a {@link SqliteDataSource} into items and finds the row of an item.
 */
public interface DatabaseElementHandler<E> extends TypedDatabaseElementHandler<E> {
}
