/*
 * Combines the storable model type with the DM task accessors.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import com.bridatra.touiteur.database.Model;

public interface DMQueueEntry extends Model, DMQueueItem {
}
