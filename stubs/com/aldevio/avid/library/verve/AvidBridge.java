/*
 * Stand-in for the AVID viewability library's (partner build) holder of the downloaded AVID script, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve;

public class AvidBridge {

    private static String avidJs;

    public static boolean isAvidJsReady() {
        return avidJs != null;
    }

    public static void setAvidJs(String avidJs) {
        AvidBridge.avidJs = avidJs;
    }

    public static String getAvidJs() {
        return avidJs;
    }
}
