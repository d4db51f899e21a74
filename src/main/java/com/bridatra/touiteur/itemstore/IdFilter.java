/*
 * Id-list filter for item rows; the ItemId constructor adds that single id under the ID_COLUMN
 * key.
 */
package com.bridatra.touiteur.itemstore;

import com.bridatra.touiteur.database.IdListBase;

/**
 * Filter of item rows by id.
 */
public final class IdFilter extends IdListBase<IdFilter> {
    public IdFilter() {
        super();
    }

    public IdFilter(ItemId id) {
        super();
        add("ID_COLUMN", toValues(new int[]{id.getId()}));
    }

}
