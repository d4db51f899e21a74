/*
 * Holds a single public constant whose value is always null.
 */
package com.bridatra.touiteur;

public final class Defaults {
    public final static String value = null;
}
