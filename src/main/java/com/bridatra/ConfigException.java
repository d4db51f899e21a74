/*
 * Final checked exception with a no-argument and a message constructor.
 */
package com.bridatra;

public final class ConfigException extends Exception {

    public ConfigException() {

    }

    public ConfigException(String message) {
        super(message);
    }
}
