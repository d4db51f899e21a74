package com.bridatra.socialapi.stream;

/**
 * Receives errors raised while a stream is running.
 */
public interface StreamErrorListener<N> {

    /**
     * A streaming error was thrown
     * @param streamItem stream which threw the error
     * @param throwable error that was thrown
     */
    void onError(StreamItem<N> streamItem, Throwable throwable);
}
