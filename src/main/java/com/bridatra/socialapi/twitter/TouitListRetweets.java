/*
 * Loads the signed-in account's tweets that others have retweeted, from statuses/retweets_of_me,
 * in pages of up to 100. Each request takes its screen name from the account of the client passed
 * in, and FavoritesTransform adds tweets to the builder and yields the next page.
 * reloadFromScratch refuses to start, and cancels any running load, when there is no network
 * connection or the superclass declines the reload. Parcelling adds nothing beyond the superclass
 * state.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.touiteur.AppUtils;
import com.galdenix.twitter.ListPagingTwitterPage;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

public class TouitListRetweets extends TouitListForUser<TwitterNetwork, TwitterAccount, ListPagingTwitterPage> implements Parcelable {

    public static final Creator<TouitListRetweets> CREATOR = new Creator<TouitListRetweets>() {
        @Override
        public TouitListRetweets createFromParcel(Parcel source) {
            return new TouitListRetweets(source);
        }

        @Override
        public TouitListRetweets[] newArray(int size) {
            return new TouitListRetweets[size];
        }
    };

    public TouitListRetweets(TwitterAccount mAccount) {
        // The account itself isn't stored; only its user becomes the list's user, and the account
        // used for requests arrives with each load.
        super(mAccount.getUser());
    }

    @Override
    protected ListPagingTwitterPage getFirstPage() {
        return ListPagingTwitterPage.builder()
                .setAmountPerPage(100)
                .build();
    }

    @Override
    public ListPagingTwitterPage loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> builder, ListPagingTwitterPage memoryPage, TwitterAccount searchAccount) throws Exception {
        final TwitterClient client = searchAccount.getClient();

        HttpUriParameters params = new UriParams();
        // The screen name comes through the client's account, so the request concerns whichever
        // account performs the load.
        params.add("screen_name", client.account.getUser().getScreenName());
        params.add("include_entities", true);
        params.add("trim_user", false);

        return (ListPagingTwitterPage) TwitterClient.execute(client.buildRequest("statuses/retweets_of_me", TwitterClient.EndpointKind.apiKind, params,
                memoryPage,
                new TwitterResponseHandler(client.new FavoritesTransform<>(memoryPage, builder))));
    }

    @Override
    public boolean canLoadNewer() {
        return super.canLoadNewer();
    }

    @Override
    public boolean reloadFromScratch() {
        // With no connection the superclass is never asked; either failure cancels loading and
        // returns false.
        if (!AppUtils.hasNetworkConnection() || !super.reloadFromScratch()) {
            cancelLoading();
            return false;
        }
        return true;
    }

    private TouitListRetweets(Parcel in) {
        super(in);
    }

}
