/*
 * Adapts item rows to the generic key/value mapper: keys are Item ids and values are Blob
 * payloads, read from an ItemCursor or written as ContentValues through ItemContentValues.
 */
package com.bridatra.touiteur.itemstore;

import android.content.ContentValues;

import com.bridatra.touiteur.database.ColumnCachingCursor;
import com.bridatra.touiteur.database.KeyValueMapper;

public final class ItemMapper implements KeyValueMapper {

    public static final ItemMapper INSTANCE = new ItemMapper();

    private ItemMapper() {
        // do not instantiate
    }

    /**
     * Callers must pass an ItemId and a HasBlob, or the casts throw ClassCastException; a null
     * blob string makes ItemContentValues throw IllegalArgumentException.
     */
    @Override
    public ContentValues toValues(Object id, Object t, boolean excludeId) {
        return buildContentValues((ItemId) id, (HasBlob) t, excludeId);
    }

    @Override
    public Object readValue(ColumnCachingCursor cursor) {
        return readBlob((ItemCursor) cursor);
    }

    /**
     * The cursor must be an ItemCursor; the key copies only its id column.
     */
    @Override
    public Object readKey(ColumnCachingCursor cursor) {
        ItemCursor c = (ItemCursor) cursor;
        return new Item.ItemBuilder(c).build();
    }

    public static HasBlob readBlob(ItemCursor model) {
        return new Blob.BlobBuilder(model).build();
    }

    public static ContentValues buildContentValues(ItemId id, HasBlob blob, boolean excludeId) {
        return new ItemContentValues(id, blob, excludeId).getValues();
    }
}
