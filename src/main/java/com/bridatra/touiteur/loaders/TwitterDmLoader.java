/*
 * Twitter implementation of the direct-message loader: it finds the registered Twitter account
 * whose user id matches the given string, requests one page of up to 50 events from
 * direct_messages/events/list, and records the request's rate-limit values in RateLimitWall.
 * Fetched messages are stored for that same account through a shared TouitCounterListener batch.
 * An HTTP 429 wrapped in a ServerError surfaces as RateLimitException, and the other errors
 * propagate unchanged.
 */
package com.bridatra.touiteur.loaders;

import co.tophe.HttpException;
import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.android.volley.ServerError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.TouitCounterListener;
import com.bridatra.touiteur.loaders.dmbgloader.RateLimitException;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;
import com.galdenix.twitter.core.RateLimitWall;

import java.util.ArrayList;
import java.util.List;

public final class TwitterDmLoader extends DirectMessageLoader<TouitTweet> {
    /**
     * Shared by all calls to storeResults; each call starts and ends its own batch on it.
     */
    private static final TouitCounterListener tweetStore = new TouitCounterListener();
    /**
     * Returns null when no registered Twitter account has a user id equal to accountId; otherwise
     * the first match's page is returned and later accounts are not checked. Long.valueOf throws
     * NumberFormatException for a non-numeric accountId once any account is registered.
     */
    @Override
    public LoadResult fetchDirectMessages(String accountId, String cursor) throws RateLimitException, HttpException, TwitterException {
        ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
        LoadResult<TouitTweet> result = null;
        if (!accounts.isEmpty()) {
            for (TwitterAccount account : accounts) {
                if (account.getUserId() == Long.valueOf(accountId)) {
                    try {
                        TwitterClient client = account.getClient();
                        HttpUriParameters params = new UriParams();
                        params.add("count", 50);
                        // Left out when empty, so the request then carries only count.
                        if (!android.text.TextUtils.isEmpty(cursor)) {
                            params.add("cursor", cursor);
                        }
                        HttpTwitterRequest request = client.buildRequest("direct_messages/events/list", TwitterClient.EndpointKind.apiKind, params, null, new TwitterResponseHandler(client.new DirectMessageLoaderTransform<>(client.account)));
                        result = (LoadResult<TouitTweet>) TwitterClient.execute(request);
                        // Runs only after execute succeeds, so a failed request leaves the DM
                        // rate-limit state as it was.
                        RateLimitWall.getInstance().dmConfig().update(request.rateLimit, request.rateRemaining, request.rateResetTime);
                        return result;
                    } catch (Exception e_) {
                        if (e_ instanceof HttpException) {
                            HttpException e = (HttpException) e_;
                            Throwable cause = e.getCause();
                            // HTTP 429 from the wrapped network error becomes RateLimitException
                            // so callers can back off. Every other failure is rethrown unchanged.
                            if (cause instanceof ServerError) {
                                ServerError error = (ServerError) cause;
                                // HTTP 429: too many requests
                                if (error.networkResponse.statusCode == 429) {
                                    throw new RateLimitException();
                                } else {
                                    throw e;
                                }
                            } else {
                                throw e;
                            }

                        } else {
                            throw e_;
                        }

                    }



                }
            }
        }
        return result;
    }

    /**
     * Adds all messages inside one startBatch/endBatch pair tied to the matching account and stops
     * at the first match; null or empty lists and unknown ids store nothing.
     */
    @Override
    public void storeResults(String accountId, List<TouitTweet> messages) {
        if (messages != null && !messages.isEmpty()) {
            ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
            if (!accounts.isEmpty()) {
                for (TwitterAccount account : accounts) {
                    if (account.getUserId() == Long.valueOf(accountId)) {
                        tweetStore.startBatch(3);
                        for (TouitTweet message : messages) {
                            tweetStore.addTouit(message);
                        }
                        tweetStore.endBatch(true, account, 3);
                        break;
                    }

                }
            }
        }
    }

    /**
     * Returns null, not an empty list, when no Twitter account is registered; otherwise returns
     * each account's numeric user id as a string, in registry order.
     */
    @Override
    public List<String> getAccountIds() {
        ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
        List<String> ids = null;
        if (!accounts.isEmpty()) {
            ids = new ArrayList<>();
            for (TwitterAccount account : accounts) {
                ids.add(String.valueOf(account.getUserId()));
            }
        }
        return ids;
    }

    /**
     * Creates a loader only when none has been constructed yet; if another subclass set the shared
     * instance first, the unchecked cast hands back that object.
     */
    public final static DirectMessageLoader<TouitTweet> getInstance() {
        if (instance == null) {
            instance = new TwitterDmLoader();
        }
        return (DirectMessageLoader<TouitTweet>) instance;
    }
}
