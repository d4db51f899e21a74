package com.bridatra.socialapi;

import android.os.Parcel;

/**
 * Loads pages of type P in a loop. C is caller data passed unchanged to every loadPage call.
 */
public abstract class AbstractPageLoader<P extends ListPaging<P>, C> {

    /**
     * Easy way to load as many pages as needed until we find data we already received
     *
     * @param touitsBuilder
     *            the data we want to load more
     * @param cookie
     *            optional data provided by the caller that will be provided to {@link #loadPage(LoadedTouits.Builder, ListPaging, Object)
     *            loadPage} for each page loaded
     * @param maxPagesToLoad
     *            maximum number of pages to load
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void loadAllNeededPages(LoadedTouits.Builder<?,?> touitsBuilder, C cookie, Integer maxPagesToLoad) throws Exception {
        // Requires a LoadedTouitsPaged builder inside touitsBuilder. The result is used without a
        // null check.
        final LoadedTouitsPaged.Builder pagedBuilder = touitsBuilder.findLoadedTouitsBuilderByClass(LoadedTouitsPaged.Builder.class);
        P resumePage = (P) pagedBuilder.getResumePage();
        P nextResumePage = null;
        int pageCount = 0;
        // A null maxPagesToLoad means no page limit. A limit of 0 loads nothing and leaves paging
        // state untouched.
        while (resumePage != null && (maxPagesToLoad == null || pageCount<maxPagesToLoad)) {
            nextResumePage = loadPage(touitsBuilder, resumePage, cookie);
            // A null next page means the source is exhausted, so the loop stops.
            if (nextResumePage == null)
                break;

            // while we have a previousPage or if we don't want touits already loaded
            resumePage = resumePage.getNextPageForFilling(nextResumePage);
            pageCount++;
        }

        // A non-null page exists after hitting the page limit or after the paging rule stops the
        // loop. It is kept as the load-more point.
        if (nextResumePage != null) {
            // we leave the next page to continue the load
            pagedBuilder.setLoadMorePage(nextResumePage);
            touitsBuilder.setHasMore(true);
        } else if (maxPagesToLoad == null) {
            // we load all possible pages, disable the load more button
            pagedBuilder.setLoadMorePage(null);
            touitsBuilder.setHasMore(false);
        }
    }

    /**
     * Load a single page if needed
     *
     * @param touitsBuilder
     *            must contain the LoadedTouitsPaged.Builder that is used to restored the Touits. If your Touits are not {@link LoadedTouitsPaged}, you
     *            shouldn't be using this method
     * @param resumePage
     *            current page that we need to load to fill the data
     * @param cookie
     *            optional data provided by the caller
     * @return next page to load or null if no more pages
     * @throws Exception
     */
    protected abstract P loadPage(LoadedTouits.Builder touitsBuilder, P resumePage, C cookie) throws Exception;

    public AbstractPageLoader() {
    }

    /**
     * Parcel constructor and writeToParcel store nothing here; subclasses with state must override
     * both.
     */
    protected AbstractPageLoader(Parcel in) {
    }

    public void writeToParcel(Parcel dest, int flags) {
    }
}
