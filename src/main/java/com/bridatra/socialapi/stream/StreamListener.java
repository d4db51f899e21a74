package com.bridatra.socialapi.stream;

/**
 * Interface to listen to Stream status
 */
public interface StreamListener<N> {

    void onStreamStop(StreamItem<N> streamItem);
    
    void onStreamUpdate(StreamItem<N> streamItem, boolean locked);
}
