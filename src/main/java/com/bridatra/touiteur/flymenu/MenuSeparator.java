/*
 * Holds a separator's title text, fixed at construction and returned as given by its getter.
 */
package com.bridatra.touiteur.flymenu;

public class MenuSeparator {

    private final CharSequence title;

    public MenuSeparator(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }
}
