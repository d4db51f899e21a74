/*
 * Declares an empty public class with no fields or methods.
 */
package com.bridatra.touiteur.flymenu;

public class MenuLists {
}
