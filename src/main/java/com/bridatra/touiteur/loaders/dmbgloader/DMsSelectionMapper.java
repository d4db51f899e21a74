/*
 * Supplies the table's item handler, which pairs a row mapper with a rule that finds an entry's
 * row by its id.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import com.bridatra.touiteur.database.IdListBase;
import com.bridatra.touiteur.database.ItemHandler;
import com.bridatra.touiteur.database.ItemMapper;
import com.bridatra.touiteur.database.Model;

public final class DMsSelectionMapper extends ItemHandler {
    @Override
    public final IdListBase toSelection(Model model) {
        DMQueueEntry entry = (DMQueueEntry) model;
        // Matches the single row whose _id equals the entry's id.
        return new DMsSelection(entry.getId());
    }

    public DMsSelectionMapper() {
        // Uses DMEntityConverter as the default for row conversion.
        this(new DMEntityConverter());
    }

    public DMsSelectionMapper(ItemMapper mapper) {
        super(mapper);
    }
}
