/*
 * Callback that receives a stream item together with a timestamped touit, both sharing the type
 * parameter N.
 */
package com.galdenix.twitter.stream;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.StreamItem;

public interface TouitListener<N> {
    void onTouit(StreamItem<N> streamItem, TimeStampedTouit<N> timeStampedTouit);
}
