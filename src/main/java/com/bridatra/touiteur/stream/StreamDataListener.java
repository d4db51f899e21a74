package com.bridatra.touiteur.stream;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.StreamException;

public interface StreamDataListener<N extends SocialNetwork> {
    /**
     * Receives only StreamException failures; HTTP 420 failures arrive as onStreamBackoff.
     */
    void onStreamException(final StreamException caught);

    /** streams stopped being in a catching up mode (up to date) */
    void onStreamAddingDone();

    /** stream connection or catchup has been rate limited */
    void onStreamBackoff(Account<N> account);

    /** a new touit has been received */
    void onStreamNewTouit(TimeStampedTouit<N> touit);
}
