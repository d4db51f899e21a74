/*
 * Holds only a log tag taken from the class name.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

public class DMsLog {
    private static final String TAG = DMsLog.class.getSimpleName();
}
