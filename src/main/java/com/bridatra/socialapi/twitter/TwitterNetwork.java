/*
 * Marker type that ties the Twitter classes to the generic social-network API.
 */
package com.bridatra.socialapi.twitter;

public interface TwitterNetwork extends com.bridatra.socialapi.SocialNetwork {
}
