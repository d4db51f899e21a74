/*
 * Declares an empty final class with no fields or methods.
 */
package com.bridatra.touiteur.drawer;

public final class Holder {
}
