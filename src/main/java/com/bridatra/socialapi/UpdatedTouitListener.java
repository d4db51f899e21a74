/*
 * Callback that receives each new item as a stream delivers it.
 */
package com.bridatra.socialapi;

public interface UpdatedTouitListener {
    void onNewTouit(Touit touit);
}
