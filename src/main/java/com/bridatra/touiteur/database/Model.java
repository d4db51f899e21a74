package com.bridatra.touiteur.database;

/**
 * Has no methods; it only bounds the generic types of the data sources and mappers.
 */
public interface Model {
	// marker interface for database models
}
