/*
 * Direct-message update task. The inbound loader pages through direct_messages/events/list 50
 * events at a time by cursor, parsing each page into the shared builder and recording rate-limit
 * values after each success. When a page is rate limited, either as RateLimitException or as an
 * underlying HTTP 429, it may show a toast and queues the account's user id with the cursor that
 * request used on TwitterDmLoader. It then rethrows so the base class still reports the error. The
 * outbound loader makes no request.
 */
package com.bridatra.socialapi.twitter;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import co.tophe.HttpException;
import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.android.volley.VolleyError;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.PageLoader;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.loaders.TwitterDmLoader;
import com.galdenix.twitter.ListPagingTwitterPage;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.core.RateLimitException;
import com.galdenix.twitter.core.RateLimitWall;
import com.galdenix.twitter.TwitterResponseHandler;

import java.util.ArrayList;
import java.util.List;

class UpdateTwitterDM extends UpdateThreadTwitter {
    final PageLoader<ListPagingTwitterPage, Object> inboundPagesLoader = new PageLoader<ListPagingTwitterPage, Object>() {
        @Override
        protected ListPagingTwitterPage loadPage(LoadedTouits.Builder touitsBuilder, ListPagingTwitterPage currentPage, Object callbackExtra) throws Exception {
            try {
                TwitterClient twitterClient = ((TwitterAccount) UpdateTwitterDM.this.getAccount()).getClient();
                HttpUriParameters params = new UriParams();
                params.add("count", 50);
                // A current page without a next cursor means the first page is requested.
                if (currentPage != null && currentPage.getNextCursor() != null)
                    params.add("cursor", currentPage.getNextCursor());
                String endpoint = "direct_messages/events/list";

                final HttpTwitterRequest apiRequest = twitterClient.buildRequest(endpoint, TwitterClient.EndpointKind.apiKind, params, null,
                        new TwitterResponseHandler<>(twitterClient.new DirectMessagePageTransform<>(twitterClient.account, currentPage, touitsBuilder)));
                ListPagingTwitterPage newPage = (ListPagingTwitterPage) TwitterClient.execute(apiRequest);
                // Records the request's rate-limit values in the DM rate-limit tracker after each
                // successful page.
                RateLimitWall.getInstance().dmConfig().update(apiRequest.rateLimit, apiRequest.rateRemaining, apiRequest.rateResetTime);
                return newPage;
            } catch (Exception e) {
                // on rate limiting, warn the user and queue the remaining pages for later
                if (e instanceof RateLimitException) {
                    // The toast appears only for a forced update whose current page has no next
                    // cursor. It is posted to the main looper because this code runs on the update
                    // thread, not the UI thread.
                    if (UpdateTwitterDM.this.getUpdateFlavor().forceUpdate && currentPage.getNextCursor() == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Touiteur.appContext, Touiteur.appContext.getText(R.string.toast_rate_limit), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Only a rate limit on the events list queues a resume. The saved cursor is
                    // the one this failed request sent, or null for the first page.
                    if (((RateLimitException) e).getHttpRequest().getUri().toString().contains("direct_messages/events/list")) {
                        TwitterDmLoader.getInstance().enqueue(String.valueOf(((TwitterAccount) UpdateTwitterDM.this.getAccount()).getUserId()),
                                currentPage.getNextCursor());
                    }
                } else if (e instanceof HttpException && e.getCause() instanceof VolleyError && ((VolleyError)e.getCause()).networkResponse != null && ((VolleyError)e.getCause()).networkResponse.statusCode==429) {
                    if (UpdateTwitterDM.this.getUpdateFlavor().forceUpdate && currentPage.getNextCursor() == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Touiteur.appContext, Touiteur.appContext.getText(R.string.toast_rate_limit), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if (((HttpException) e).getHttpRequest().getUri().toString().contains("direct_messages/events/list")) {
                        TwitterDmLoader.getInstance().enqueue(String.valueOf(((TwitterAccount) UpdateTwitterDM.this.getAccount()).getUserId()),
                                currentPage.getNextCursor());
                    }
                }
                // Rethrown in every case so runUpdate logs it and reports it through
                // onUpdateExceptionOccured.
                throw e;
            }
        }
    };

    private final PageLoader<ListPagingTwitterPage, Object> outboundPagesLoader = new PageLoader<ListPagingTwitterPage, Object>() {
        @Override
        protected ListPagingTwitterPage loadPage(LoadedTouits.Builder touitsBuilder, ListPagingTwitterPage currentPage, Object callbackExtra) throws Exception {
            TwitterClient twitterClient = ((TwitterAccount) UpdateTwitterDM.this.getAccount()).getClient();
            // outbound messages are not loaded
            return null;
        }
    };

    protected UpdateTwitterDM(UpdateFlavor<TwitterNetwork> flavor, UpdateListener<TwitterNetwork> listener) {
        super(flavor, listener);
        // Only main type 3 is accepted, the same type the factory maps to this class.
        if (flavor.mainType != 3)
            throw new IllegalArgumentException();
    }

    @Override
    protected List<PageLoader<ListPagingTwitterPage, Object>> getPageLoaders() {
        List<PageLoader<ListPagingTwitterPage, Object>> pageLoaders = new ArrayList<>(1);
        pageLoaders.add(inboundPagesLoader);
        pageLoaders.add(outboundPagesLoader);
        return pageLoaders;
    }
}
