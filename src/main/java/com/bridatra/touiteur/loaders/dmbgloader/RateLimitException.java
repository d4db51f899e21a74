/*
 * A checked exception that the job service catches to requeue a task and schedule a retry.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

public final class RateLimitException extends Exception {
    public RateLimitException() {
    }
}
