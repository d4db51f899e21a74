/*
 * Callback with a cursor count and whether a load is in progress.
 */
package com.bridatra.socialapi.stream.twitter;

public interface StreamCursorListener {

    void onStreamCursorLoading(int cursorCount, boolean loadInProgress);

}
