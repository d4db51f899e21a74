/*
 * Enumerates three network kinds, with UNKNOWN first at ordinal zero.
 */
package com.bridatra.touiteur.peertable;

public enum NetworkType {
	UNKNOWN,
	TWITTER,
	FACEBOOK;
}
