/*
 * Marker type, with no members, that tags TouitId, builder and user types as Facebook ones.
 */
package com.bridatra.socialapi.facebook;

public interface FacebookNetwork extends com.bridatra.socialapi.SocialNetwork {
}
