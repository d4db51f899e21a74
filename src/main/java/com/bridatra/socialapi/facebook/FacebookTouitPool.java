/*
 * Hands out one reused TouitFacebook.Builder, which each newBuilder call resets and refills with
 * the account, type, id and dates.
 */
package com.bridatra.socialapi.facebook;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitBuilderFactory;

public class FacebookTouitPool extends TouitBuilderFactory<FacebookNetwork> {

    /**
     * Shared across calls, so the next newBuilder call overwrites the builder from an earlier
     * call, which must be finished first. For the same reason freeBuilder has nothing to release.
     */
    private final TouitFacebook.Builder builder = new TouitFacebook.Builder();

    public FacebookTouitPool() {
    }

    @Override
    public TimeStampedTouit.Builder<FacebookNetwork> newBuilder(String accountId, int type, String touitId, long parseStartTime) {
        builder.reset();
        builder.setAccount(SocialApi.createUser(FacebookNetwork.class, accountId, null, null,
                null, parseStartTime));
        builder.setType(type);
        builder.setId(FacebookId.fromString(touitId, parseStartTime));
        builder.setCreateDate(parseStartTime);
        return builder;
    }

    @Override
    public void freeBuilder(TimeStampedTouit.Builder<FacebookNetwork> touitBuilder) {
    }
}
