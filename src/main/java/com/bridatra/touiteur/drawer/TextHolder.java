/*
 * Wraps one CharSequence, fixed at construction and readable within the package.
 */
package com.bridatra.touiteur.drawer;

public final class TextHolder {
    final CharSequence text;

    public TextHolder(CharSequence text) {
        this.text = text;
    }
}
