package com.bridatra.touiteur.itemstore;

import com.bridatra.touiteur.database.RowValues;

/**
 * ContentValues type safe wrapper class for {@link Item} model.
 * @see Item
 */
public final class ItemContentValues extends RowValues {
    
    /**
     * Empty container; values are added by the caller.
     */
    public ItemContentValues() {
        super();
    }

    /**
     * Construct a <code>ItemContentValues</code> container with the specified values.
     * 
     * @param id An object implementing the <code>ItemId</code> interface.
     * @param blob An object implementing the <code>HasBlob</code> interface.
     * @param excludeId If <code>true</code> the id is excluded from the query values.
     */
    public ItemContentValues(ItemId id, HasBlob blob, boolean excludeId) {
        // Builds the row values for one item. The id column is left out when excludeId is set, for
        // example to let the database assign it on insert. The blob must not be null, otherwise
        // IllegalArgumentException is thrown.
        super();
        if (!excludeId) {
            int idId = id.getId();
            values.put("ID_COLUMN", idId);
        }
        String colblob = blob.getBlob();
        if (null != colblob) {
            values.put("COLBLOB", colblob);
        } else {
            throw new IllegalArgumentException("colblob must not be null");
        }
    }
    
}
