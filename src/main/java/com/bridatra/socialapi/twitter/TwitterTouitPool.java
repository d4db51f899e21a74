/*
 * Hands out one reused Twitter tweet builder: each newBuilder call resets it and fills in account,
 * type, id and creation date, and freeBuilder does nothing. Callers must therefore finish with one
 * builder before asking for the next.
 */
package com.bridatra.socialapi.twitter;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitBuilderFactory;

public class TwitterTouitPool extends TouitBuilderFactory<TwitterNetwork> {
    private final TouitTweet.Builder builder = new TouitTweet.Builder();

    @Override
    public TimeStampedTouit.Builder<TwitterNetwork> newBuilder(String accountName, int accountType, String userId, long date) {
        builder.reset();
        builder.setAccount(SocialApi.createUser(TwitterNetwork.class, accountName, null, null, null, date));
        builder.setType(accountType);
        // Long.parseLong throws NumberFormatException when userId is not a decimal number.
        builder.setId(TweetId.fromId(Long.parseLong(userId)));
        builder.setCreateDate(date);
        return builder;
    }

    @Override
    public void freeBuilder(TimeStampedTouit.Builder<TwitterNetwork> builder) {
    }
}
