/*
 * Mentions update task with a single loader. Each call requests one page of
 * statuses/mentions_timeline with entities, full user objects, retweets and extended text, and a
 * FavoritesTransform parses the response into the shared builder and returns the following page.
 * The base class supplies the starting page of 200 items with an optional since id.
 */
package com.bridatra.socialapi.twitter;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.PageLoader;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateListener;
import com.galdenix.twitter.ListPagingTwitterPage;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

import java.util.ArrayList;
import java.util.List;

class UpdateTwitterMentions extends UpdateThreadTwitter {
    private final PageLoader<ListPagingTwitterPage, Object> touitPagesLoader = new PageLoader<ListPagingTwitterPage, Object>() {
        @Override
        protected ListPagingTwitterPage loadPage(LoadedTouits.Builder touitsBuilder, ListPagingTwitterPage currentPage, Object callbackExtra) throws Exception {
            TwitterClient twitterClient = ((TwitterAccount) UpdateTwitterMentions.this.getAccount()).getClient();

            HttpUriParameters params = new UriParams();
            // Full user objects are kept because trim_user is false, and retweets are included.
            params.add("include_entities", true);
            params.add("contributor_details", false);
            params.add("trim_user", false);
            params.add("include_rts", true);
            // Extended mode makes the API return untruncated text.
            params.add("tweet_mode", "extended");

            String endpoint = "statuses/mentions_timeline";
            // The current page is passed to buildRequest with the parameters, so paging values
            // come from that page, not from this method.
            return TwitterClient.execute(twitterClient.buildRequest(endpoint, TwitterClient.EndpointKind.apiKind, params, currentPage,
                    new TwitterResponseHandler<>(twitterClient.new FavoritesTransform<>(currentPage, touitsBuilder))));
        }

    };

    protected UpdateTwitterMentions(UpdateFlavor<TwitterNetwork> flavor, UpdateListener<TwitterNetwork> listener) {
        super(flavor, listener);
        // Only main type 2 is accepted, the same type the factory maps to this class.
        if (flavor.mainType != 2)
            throw new IllegalArgumentException();
    }

    @Override
    protected List<PageLoader<ListPagingTwitterPage, Object>> getPageLoaders() {
        List<PageLoader<ListPagingTwitterPage, Object>> pageLoaders = new ArrayList<>(1);
        pageLoaders.add(touitPagesLoader);
        return pageLoaders;
    }
}
