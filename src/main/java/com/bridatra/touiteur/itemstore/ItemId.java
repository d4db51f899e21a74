package com.bridatra.touiteur.itemstore;

import com.bridatra.touiteur.database.Model;

/**
 * Interface that is used for table {@link Item}, provides the common
 * fields <code>ID</code>.
 * @see Item
 */
public interface ItemId extends Model {
    
    /**
     * Get the {@code ID_COLUMN} value.
     */
    int getId();
}
