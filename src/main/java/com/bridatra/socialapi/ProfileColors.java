/*
 * Exposes a profile's background, link and text colours as int values.
 */
package com.bridatra.socialapi;

public interface ProfileColors {
	int getProfileBackgroundColor();
    int getProfileLinkColor();
    int getProfileTextColor();
}
