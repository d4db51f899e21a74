/*
 * Declares a factory that creates a named thread running a given runnable.
 */
package com.bridatra.touiteur;

public interface ThreadCreator {
    Thread newThread(Runnable r, String name);
}
