/*
 * Declares an empty final class that has no members at all.
 */
package com.bridatra.touiteur;

public final class Placeholder {}
