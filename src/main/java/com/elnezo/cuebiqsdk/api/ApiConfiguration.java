package com.elnezo.cuebiqsdk.api;

/**
 * Which backend environment the SDK talks to.
 */
public class ApiConfiguration {
    /**
     * Static and mutable, so one setting holds for the whole process.
     */
    public static Environment workingEnvironment = Environment.PRODUCTION;
}
