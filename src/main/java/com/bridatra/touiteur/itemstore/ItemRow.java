package com.bridatra.touiteur.itemstore;

/**
 * Interface that is used for cursors from {@link Item}, decouples cursor from model.
 * @see Item
 */
public interface ItemRow extends ItemId, HasBlob {
}
