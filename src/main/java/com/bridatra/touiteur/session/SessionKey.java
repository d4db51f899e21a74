/*
 * Declares the key half of a session, its integer idColumn.
 */
package com.bridatra.touiteur.session;

import com.bridatra.touiteur.base.BaseModel;

public interface SessionKey extends BaseModel {
    int getIdColumn();
}
