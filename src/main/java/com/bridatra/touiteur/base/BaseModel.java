/*
 * Empty marker type that bounds the MODEL parameter of AbstractSqliteDataSource.
 */
package com.bridatra.touiteur.base;

public interface BaseModel {
}
