/*
 * Two backend environments the SDK can be pointed at.
 */
package com.elnezo.cuebiqsdk.api;

/**
 * Backend environments.
 */
public enum Environment {
    PRODUCTION,
    STAGING
}
