/*
 * Wraps another loaded list and attaches two paging markers to it: the page to resume loading from
 * and the page for loading more. The Builder carries both markers next to the wrapped list's
 * builder and parcels them after the wrapped state. It builds the paged list by passing both
 * markers to the constructor along with a given wrapped list and its builder. toBuilder and
 * toParcelable copy the markers back into a new Builder. Either marker may be null, and the
 * equality checks treat two nulls as the same page.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

public class LoadedTouitsPaged<P extends ListPaging<P>, B extends LoadedTouitsPaged.Builder<P, ? extends LoadedTouitsPaged<P, ? extends B, N>, N>, N extends Object> extends LoadedTouitsWrapper<B, N> {

    public static class Builder<P extends ListPaging<P>, L extends LoadedTouitsPaged<P, ? extends Builder<P, ? extends L, N>, N>, N extends Object> extends LoadedTouitsWrapper.Builder<L, N> {

        private P resumeLoadingPage;
        private P loadMorePage;

        /**
         * Both pages start null and are filled in later through the setters.
         */
        public Builder(LoadedTouits.Builder wrappedBuilder) {
            super(wrappedBuilder);
        }
        /**
         * Copies the pages of an existing paged list; used by toBuilder.
         */
        private Builder(LoadedTouitsPaged<P, ?, N> loadedTweets) {
            super(loadedTweets);
            this.resumeLoadingPage = loadedTweets.resumePage;
            this.loadMorePage = loadedTweets.loadMorePage;
        }
        /**
         * Reads the resume page before the load-more page, the same order writeToParcel writes
         * them.
         */
        protected Builder(Parcel in) {
            super(in);
            this.resumeLoadingPage = in.readParcelable(ListPaging.class.getClassLoader());
            this.loadMorePage = in.readParcelable(ListPaging.class.getClassLoader());
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(resumeLoadingPage, 0);
            dest.writeParcelable(loadMorePage, 0);
        }
        @Override
        protected L buildFromWrappedBuilder(LoadedTouits<?,N> wrapped, LoadedTouits.Builder<?,N> wrappedBuilder) {
            return (L) new LoadedTouitsPaged(wrapped, wrappedBuilder, resumeLoadingPage, loadMorePage);
        }
        /**
         * Null against null counts as the same page; null against a non-null page never does.
         */
        private boolean samePages(P p1, P p2) {
            return p1 != null && p1.equals(p2) || (p1 == null && p2 == null);
        }
        @Override
        public boolean equals(Object o) {
            // Apart from the base comparison, only the load-more page is compared here.
            return super.equals(o) && samePages(((Builder<P,L,N>)o).loadMorePage, loadMorePage);
        }
        /**
         * Logs the previous and new page, then returns the builder so calls can be chained.
         */
        public LoadedTouitsPaged.Builder setResumePage(P page) {
            AppLogger.logger.v("PlumeSocial", "set resumePage to "+page+" from "+this.resumeLoadingPage);
            this.resumeLoadingPage = page;
            return this;
        }
        public P getResumePage() {
            return resumeLoadingPage;
        }
        /**
         * Returns the builder for chaining; passing null clears the load-more page.
         */
        public LoadedTouitsPaged.Builder setLoadMorePage(P page) {
            this.loadMorePage = page;
            return this;
        }
        public P getLoadMorePage() {
            return loadMorePage;
        }
        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }

    /**
     * Fixed at construction; either page may be null.
     */
    private final P resumePage;
    final P loadMorePage;
    private LoadedTouitsPaged(LoadedTouits<?,N> wrapped, LoadedTouits.Builder wrappedBuilder, P resumePage, P loadMorePage) {
        super(wrapped, wrappedBuilder);
        this.resumePage = resumePage;
        this.loadMorePage = loadMorePage;
    }

    /**
     * Equal when the wrapped state matches and both pages match, with nulls included.
     */
    @Override
    public boolean equals(Object o) {
        if (!(super.equals(o)))
            return false;
        LoadedTouitsPaged<P,?, ?> other = (LoadedTouitsPaged<P,?, ?>) o;
        return samePages(other.resumePage, resumePage) && samePages(other.loadMorePage, loadMorePage);
    }

    private static boolean samePages(ListPaging p1, ListPaging p2) {
        return p1 == null && p2 == null || p1 != null && p1.equals(p2);
    }

    @Override
    public B toParcelable() {
        // The new builder starts from the wrapped state and then carries over the resume and
        // load-more pages.
        Builder builder = new Builder(wrapped.toParcelable());
        builder.resumeLoadingPage = resumePage;
        builder.loadMorePage = loadMorePage;
        return (B) builder;
    }

    /**
     * Copies both pages through the private Builder constructor.
     */
    @Override
    public B toBuilder() {
        return (B) new Builder(this);
    }
}
