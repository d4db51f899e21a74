package com.bridatra.socialapi;

/**
 * Marker type of a social network (Twitter, Facebook); the generic social classes are typed by it.
 */
public interface SocialNetwork {
}
