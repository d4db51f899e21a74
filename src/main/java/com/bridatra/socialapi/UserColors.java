package com.bridatra.socialapi;

/**
 * List of colors defined to customize render of a user widget
 */
public interface UserColors {
    int getProfileBackgroundColor();

    int getProfileLinkColor();

    int getProfileTextColor();
}
