/*
 * Twitter request whose server errors are TwitterException, and which also carries rate-limit
 * figures for its account. setRateRemaining and setRateLimit store the figures. The getters read
 * back the remaining count and the reset duration, while rateLimit and rateResetTime are read
 * directly as public fields.
 */
package com.bridatra.http.twitter;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TwitterNetwork;

public class HttpTwitterRequest<T> extends AbstractHttpTwitterRequest<T, TwitterException> {

    public static final class Builder<T> extends AbstractBuilder<T, HttpTwitterRequest<T>, Builder<T>> {

        public Builder(Account<TwitterNetwork> account) {
            super(account);
        }

        @Override
        protected HttpTwitterRequest<T> build(Builder<T> builder) {
            return new HttpTwitterRequest<T>(builder);
        }
    }

    public abstract static class AbstractBuilder<T, R extends HttpTwitterRequest<T>, BUILDER extends AbstractBuilder<T, R, BUILDER>>
            extends AbstractHttpTwitterRequest.AbstractBuilder<T, TwitterException, R, BUILDER> {

        public AbstractBuilder(Account<TwitterNetwork> account) {
            super(account);
        }
    }

    protected HttpTwitterRequest(AbstractBuilder<T, ?, ?> builder) {
        super(builder);
    }

    /**
     * Stores the calls left and the time until the window resets in milliseconds, unlike
     * setRateLimit, whose reset is in seconds since the epoch.
     */
    public void setRateRemaining(int remainingCount, long timeToResetInMs) {
        rateRemaining = remainingCount;
        rateLimitResetDurationInMs = timeToResetInMs;
    }

    /**
     * The number of calls allowed in the window and the end of the window, in seconds since the
     * epoch, as the answer tells them.
     */
    public void setRateLimit(int limit, long resetTimeInSeconds) {
        rateLimit = limit;
        rateResetTime = resetTimeInSeconds;
    }

    public int getRateLimitRemainCount() {
        return rateRemaining;
    }

    public long getRateLimitResetDuration() {
        return rateLimitResetDurationInMs;
    }

    /**
     * These four fields stay at 0 until the matching setter runs.
     */
    public int rateRemaining;
    public int rateLimit;
    public long rateResetTime;
    private long rateLimitResetDurationInMs;
}
