package com.bridatra.socialapi;

/**
 * A {@link Logger} the host app hands to the social layer.
 */
public interface SocialLogger extends Logger {
}
