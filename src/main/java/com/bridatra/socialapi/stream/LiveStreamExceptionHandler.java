package com.bridatra.socialapi.stream;

import com.bridatra.socialapi.SocialNetwork;

/**
 * Handler to deal with any exception arriving in a {@link LiveStream}
 * @param <N>
 */
public interface LiveStreamExceptionHandler<N extends SocialNetwork> {

    /**
     * Method called by the stream when an exception occurs
     * @param stream Stream generating the exception
     * @param streamException Exception
     */
    void onStreamException(final LiveStream<N> stream, final Throwable streamException);

}
