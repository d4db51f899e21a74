/*
 * Base for Twitter update tasks. runUpdate asks the subclass for its page loaders and runs each
 * one synchronously. Each run starts from a page of 200 items, bounded by the id of the newest
 * known tweet when that id is usable, and everything gathered is merged into one unsorted list. A
 * loader's error is logged, passed through checkError and reported with onUpdateExceptionOccured.
 * The loop then goes on to the next loader, keeping whatever tweets that loader had already
 * parsed.
 */
package com.bridatra.socialapi.twitter;

import co.tophe.HttpException;
import co.tophe.HttpMimeException;

import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsHasMore;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.LoadedTouitsPaged;
import com.bridatra.socialapi.PageLoader;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.socialapi.UpdateTask;
import com.galdenix.twitter.ListPagingTwitterPage;

import java.util.Collection;
import java.util.List;

public abstract class UpdateThreadTwitter extends UpdateTask<TwitterNetwork> {

    protected static final String SSL_ERROR_MSG = "SSL error\n";

    /**
     * Paged wrapper whose resume page is a ListPagingTwitterPage. runUpdate wraps an in-memory
     * builder in a has-more builder inside it, then pulls the in-memory builder back out by class.
     */
    static class PagedJSONTweetBuilder extends LoadedTouitsPaged.Builder<ListPagingTwitterPage, LoadedTouitsPaged<ListPagingTwitterPage, ? extends PagedJSONTweetBuilder, TwitterNetwork>, TwitterNetwork> {

        public PagedJSONTweetBuilder(LoadedTouits.Builder<?, TwitterNetwork> resultTouits) {
            super(resultTouits);
        }
    }

    /**
     * Get a list of loaders to gather data from Twitter.
     * @return list of {@link PageLoader} instances to gather data
     * @see UpdateTwitterDM ; more than 1 instance if it we need to gather both inbound and outbound DMs
     */
    protected abstract List<PageLoader<ListPagingTwitterPage, Object>> getPageLoaders();

    @Override
    public Collection<?> runUpdate() {
        // The newest touit already held for this flavor; its id becomes the since id so that only
        // newer tweets are requested.
        TimeStampedTouit lastTouit = getLastTouit();
        AppLogger.getInstance().debug("PlumeSocial", "Getting tweets for "+getUpdateFlavor()+" last "+lastTouit);

        LoadedTouitsInMemory.Builder<TwitterNetwork> tweetListBuilder = new LoadedTouitsInMemory.Builder<>(TouitList.SortOrder.SORT_NONE);

        // gather the tweets of each page loader
        for (PageLoader<ListPagingTwitterPage, Object> pageLoader : getPageLoaders()) {
            PagedJSONTweetBuilder pagedTouitsBuilder = new PagedJSONTweetBuilder(
                    new LoadedTouitsHasMore.Builder<>(new LoadedTouitsInMemory.Builder<TwitterNetwork>(TouitList.SortOrder.SORT_NONE)));

            final ListPagingTwitterPage.Builder listPagingTwitterPageBuilder = new ListPagingTwitterPage.Builder();
            listPagingTwitterPageBuilder.setAmountPerPage(200);
            // A null or invalid id gives no since id, so the load starts from the newest tweets
            // and gets the smaller page budget.
            if (lastTouit!=null && lastTouit.getId()!=null && !lastTouit.getId().isInvalid())
                listPagingTwitterPageBuilder.setSinceId(lastTouit.getId()).setStopsAtSinceId(true);

            pagedTouitsBuilder.setResumePage(listPagingTwitterPageBuilder.create());

            try {
                // load all pages synchronously
                pageLoader.loadAllNeededPages(pagedTouitsBuilder, null, getPageCount(pagedTouitsBuilder.getResumePage().getSinceId()));

            } catch (TwitterException tw) {
                // simple error af any kind : Twitter error
                TwitterError twitterError = tw.getTwitterError();
                // These four codes are expected account, rate or clock conditions, so they are
                // logged at info level without a stack trace; any other code is logged as an
                // error.
                if (twitterError.errorCode == TwitterError.ERROR_INVALID_TOKEN
                        || twitterError.errorCode == TwitterError.ERROR_RATE_LIMIT
                        || twitterError.errorCode == TwitterError.ERROR_NOT_AUTHORIZED
                        || twitterError.errorCode == TwitterError.ERROR_BAD_TIMESTAMP)
                    AppLogger.getInstance().info("PlumeSocial", "UpdateTwitter Exception for "+getAccount()+" in "+this+" "+twitterError);
                else
                    AppLogger.getInstance().error("PlumeSocial", "UpdateTwitter Exception for "+getAccount()+" in "+this, tw);
                onUpdateExceptionOccured(checkError(tw));

            } catch (HttpException httpCause) {
                // Temporary failures log only the message at info level; other HTTP failures log
                // the full exception.
                if (httpCause.isTemporaryFailure())
                    AppLogger.getInstance().info("PlumeSocial", "UpdateTwitter Exception for "+getAccount()+" in "+this+" "+(httpCause.getMessage()));
                else
                    AppLogger.getInstance().error("PlumeSocial", "UpdateTwitter Exception for "+getAccount()+" in "+this, httpCause);
                if (httpCause.getHttpRequest()!=null && httpCause.getHttpRequest()!=null && httpCause.getHttpRequest().getUri()!=null)
                    httpCause.getHttpRequest().getUri();
                onUpdateExceptionOccured(checkError(httpCause));

            } catch (Throwable t) {
                AppLogger.getInstance().error("PlumeSocial", "UpdateTwitter Exception for "+getAccount()+" in "+this, t);
                onUpdateExceptionOccured(checkError(t));

            } finally {
                // Runs after every loader, whether its load succeeded or failed.
                getAccount().setCanShowRateLimit();
            }

            // The innermost in-memory builder holds every tweet parsed before any failure, so
            // partial results are still merged.
            LoadedTouitsInMemory.Builder pagedTouitsDataBuilder = pagedTouitsBuilder.findLoadedTouitsBuilderByClass(LoadedTouitsInMemory.Builder.class);
            AppLogger.getInstance().debug("PlumeSocial", pagedTouitsDataBuilder.size()+" tweets acquired for "+getUpdateFlavor());
            //noinspection unchecked
            tweetListBuilder.addTouits(pagedTouitsDataBuilder.touits);
        }

        // Builds with no previous list and returns the merged touits, in loader order because
        // SORT_NONE is used.
        return tweetListBuilder.buildWith((LoadedTouits) null).touits;
    }

    /**
     * Page budget for loadAllNeededPages: DM updates always get 30; other flavors get 8 when a
     * since id bounds the load and 3 otherwise. For example, a timeline with a known newest tweet
     * gets 8 pages of 200, at most 1600 tweets if every page is full.
     */
    private int getPageCount(final TouitId<TwitterNetwork> firstTouitId) {
        return this instanceof UpdateTwitterDM ? 30 : (firstTouitId!=null ? 8 : 3);
    }

    UpdateThreadTwitter(UpdateFlavor<TwitterNetwork> flavor, UpdateListener<TwitterNetwork> listener) {
        super(flavor, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected TouitTweet getTouit(Collection<?> touitList, int index) {
        // Assumes the collection returned by runUpdate is a List of TouitTweet; index must be
        // within its size.
        return ((List<TouitTweet>)touitList).get(index);
    }

    @Override
    public Throwable checkError(Throwable cause) {
        // MIME errors are also reported to the app settings; the cause is returned unchanged in
        // every case.
        if (cause instanceof HttpMimeException)
            SocialApi.instance.appSettings.onHttpMimeError((HttpMimeException) cause);

        return cause;
    }
}
