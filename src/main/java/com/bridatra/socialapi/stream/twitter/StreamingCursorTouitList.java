/*
 * Marker interface that declares no members.
 */
package com.bridatra.socialapi.stream.twitter;

public interface StreamingCursorTouitList {

}
