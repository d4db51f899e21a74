/*
 * Holds a Twitter account's credentials and its connection limits: the rate-limit reset value and
 * an exponential stream backoff. Each limit change is reported to an optional
 * ConnectionLimitsMonitor. The account also owns a TwitterClient and a request signer, both built
 * from this account. A one-shot flag lets the rate limit be shown once until it is re-armed.
 */
package com.bridatra.socialapi.twitter;

import co.tophe.signed.AbstractOAuthSigner;

import com.bridatra.http.twitter.TwitterSigner;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.TwitterClient;

import java.util.concurrent.atomic.AtomicBoolean;

public class TwitterAccount extends Account<TwitterNetwork> {

    private long rateResetTimestamp;
    private int backoffMultiplier;
    private long endBackOffPeriod;
    private static final long STREAM_BACKOFF_IN_MS = 60000; //a minute

    public interface ConnectionLimitsMonitor {
        void onRatelimitChanged(TwitterAccount account);
        void onBackoffChanged(TwitterAccount account);
    }
    private ConnectionLimitsMonitor limitsMonitor;

    private final AtomicBoolean canShowRateLimit = new AtomicBoolean(true);
    private TwitterClient mTwitterClient;
    private final TwitterSigner requestSigner;

    public TwitterAccount(User<TwitterNetwork> user, String token, String secret, boolean isEnabled, boolean isJustAdded) {
        super(user, token, secret, isEnabled, isJustAdded);
        mTwitterClient = new TwitterClient(this);
        this.backoffMultiplier = 0;
        requestSigner = new TwitterSigner(this);
    }

    public TwitterAccount(User<TwitterNetwork> user, String token, String secret) {
        this(user, token, secret, false, false);
    }

    public ConnectionLimitsMonitor getLimitsMonitor() {
        return limitsMonitor;
    }

    public void setLimitsMonitor(ConnectionLimitsMonitor limitsMonitor) {
        this.limitsMonitor = limitsMonitor;
    }

    public long getUserId() {
        // The user id is the part of the token before the first '-'; for example, "1234-abc" gives
        // 1234, and a token with no '-' is parsed whole.
        int pos = getToken().indexOf('-');
        if (pos != -1)
            return Long.parseLong(getToken().substring(0, pos));
        return Long.parseLong(getToken());
    }

    @Override
    public String getAccountName() {
        return getUser().getScreenName();
    }

    public boolean canShowRateLimit() {
        // Reads and clears the flag in one atomic step, so only one caller gets true until
        // setCanShowRateLimit re-arms it.
        return canShowRateLimit.getAndSet(false);
    }

    @Override
    public void setCanShowRateLimit() {
        canShowRateLimit.set(true);
    }

    public TwitterClient getClient() {
        if (mTwitterClient==null)
            mTwitterClient = new TwitterClient(this);
        return mTwitterClient;
    }

    public void setRateLimitResetInSeconds(long reset) {
        rateResetTimestamp = reset;

        if (limitsMonitor!=null)
            limitsMonitor.onRatelimitChanged(this);
    }

    public long getRateResetInSeconds() {
        return rateResetTimestamp;
    }

    public void increaseBackoffDuration() {
        // The multiplier doubles on each call, so successive backoffs last 1, 2, 4, 8 minutes and
        // so on, counted from now.
        if (backoffMultiplier == 0)
            backoffMultiplier = 1;
        else
            backoffMultiplier*=2;

        endBackOffPeriod = System.currentTimeMillis()+ (backoffMultiplier * STREAM_BACKOFF_IN_MS);

        if (limitsMonitor!=null)
            limitsMonitor.onBackoffChanged(this);
    }

    public void resetBackoffTimeout() {
        backoffMultiplier = 0;
        endBackOffPeriod = 0;

        if (limitsMonitor!=null)
            limitsMonitor.onBackoffChanged(this);
    }

    public long getBackoffDuration() {
        if (backoffMultiplier==0)
            return 0;
        // Once the period has passed, the multiplier is reset, so the next increase starts again
        // at one minute.
        long delay = endBackOffPeriod - System.currentTimeMillis();
        if (delay<=0) {
            backoffMultiplier=0;
            return 0;
        }
        return delay;
    }

    /**
     * Set the end of the backoff period
     * @param time epoch time in milliseconds
     */
    public void setBackoffEndPeriod(long time) {
        // Only the end time changes here; the multiplier is kept, and getBackoffDuration still
        // returns 0 while it is zero.
        endBackOffPeriod = time;

        if (limitsMonitor!=null)
            limitsMonitor.onBackoffChanged(this);
    }

    @Override
    public AbstractOAuthSigner getRequestSigner() {
        return requestSigner;
    }
}
