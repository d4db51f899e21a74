/*
 * Holds the paging state for one Twitter timeline request: page size, since/max tweet ids, whether
 * to stop at the since id, two cursors and a search "next results" string. A page is built from a
 * PageBuilder or rebuilt from a Parcel, and writeToParcel writes fields in the same order the
 * Parcel constructor reads them. fillHttpParams turns the state into count, since_id and max_id
 * request parameters. getNextPageForFilling decides whether loading should go on. Subclasses
 * supply getPageBuilder, which the protected next-page helpers use to build the following page
 * from an id, search metadata or a cursor.
 */
package com.galdenix.twitter;

import android.os.Parcel;

import co.tophe.HttpParameters;

import com.bridatra.socialapi.ListPaging;
import com.bridatra.socialapi.NewerPaging;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.twitter.SearchMetadata;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import android.text.TextUtils;

public abstract class AbstractListPagingTwitterPage<P extends AbstractListPagingTwitterPage<P>>
        implements ListPaging<P>, NewerPaging<TouitId<TwitterNetwork>>, HttpParamsProvider {

    private TouitId<TwitterNetwork> sinceId;
    private final TouitId<TwitterNetwork> maxId;
    private int amount;
    private final boolean stopAtSinceId;
    private String nextCursor;
    private String prevCursor;
    private String nextResults;

    public AbstractListPagingTwitterPage(final PageBuilder<?> builder) {
        this.sinceId = builder.getSinceId();
        this.maxId = builder.getMaxId();
        this.amount = builder.getTouitAmount();
        this.stopAtSinceId = builder.stopsAtSinceId();
        this.nextCursor = builder.getNextCursor();
        this.prevCursor = builder.getPrevCursor();
        this.nextResults = builder.getNextResults();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a subclass must read its own
     * extra fields after calling this constructor.
     */
    public AbstractListPagingTwitterPage(final Parcel in) {
        this.sinceId = in.readParcelable(getClass().getClassLoader());
        this.maxId = in.readParcelable(getClass().getClassLoader());
        this.amount = in.readInt();
        this.stopAtSinceId = in.readByte() != 0;
        this.nextCursor = in.readString();
        this.prevCursor = in.readString();
        this.nextResults = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(this.sinceId, 0);
        dest.writeParcelable(this.maxId, 0);
        dest.writeInt(this.amount);
        dest.writeByte((byte) (this.stopAtSinceId ? 1 : 0));
        // Null cursors are written as "", so after a parcel round trip a null becomes an empty
        // string. The TextUtils.isEmpty checks treat both the same way.
        dest.writeString(this.nextCursor == null ? "" : this.nextCursor);
        dest.writeString(this.prevCursor == null ? "" : this.prevCursor);
        dest.writeString(this.nextResults == null ? "" : this.nextResults);
    }

    public int getTouitAmount() {
        // Any non-positive amount falls back to 20, so an amount of 0 or -5 still requests 20
        // items.
        return (amount > 0) ? amount : 20;
    }

    /**
     * Unlike PageBuilder.setAmountPerPage, this setter applies no 200 cap.
     */
    public void setAmount(final int amount) {
        this.amount = amount;
    }

    @Override
    public TouitId<TwitterNetwork> getSinceId() {
        return sinceId;
    }

    public void setSinceId(final TouitId<TwitterNetwork> sinceId) {
        this.sinceId = sinceId;
    }

    public TouitId<TwitterNetwork> getMaxId() {
        return maxId;
    }

    public boolean stopsAtSinceId() {
        return stopAtSinceId;
    }

    @Override
    public P getNextPageForFilling(final P currentPage) {
        // A page with a next cursor is always filled further, whatever its ids.
        if  (!TextUtils.isEmpty(currentPage.getNextCursor())) {
            return currentPage;
        }
        if (!TextUtils.isEmpty(currentPage.getNextResults())) {
            // For a search page that has a max id but no since id, this page's since id is
            // replaced by a TweetId built from -1, which mutates this instance.
            if (this.sinceId == null && currentPage.getMaxId() != null) {
                this.sinceId = new TweetId(-1);
            }
            return currentPage;
        }
        // For id-based paging, filling continues while the current page has no max id or its max
        // id is above the since id. Example: since id 100 and max id 150 returns the page; max id
        // 100 returns null. With no since id the result is always null.
        if (this.sinceId != null) {
            final TouitId<TwitterNetwork> currentPageMaxId = currentPage.getMaxId();
            if (currentPageMaxId == null || currentPageMaxId.compareTo(this.sinceId) > 0) {
                return currentPage;
            }
        }
        return null;
    }

    @Override
    public void fillHttpParams(final HttpParameters params) {
        // A page carrying a next-results string gets no count, since_id or max_id parameters at
        // all.
        if (!TextUtils.isEmpty(this.getNextResults())) {
            return;
        }
        params.add("count", String.valueOf(this.getTouitAmount()));
        // since_id is sent only when the page is set to stop there and the id is valid; the cast
        // requires the since id to be a TweetId.
        if (stopsAtSinceId() && getSinceId() != null && !getSinceId().isInvalid()) {
            params.add("since_id", String.valueOf(((TweetId) getSinceId()).id));
        }
        if (getMaxId() != null && !getMaxId().isInvalid()) {
            params.add("max_id", getMaxId().getString());
        }
    }

    @Override
    public int compareTo(final P another) {
        // Pages with a max id sort before pages without one, and among them the higher max id
        // sorts first. Example: this max 200 and another max 100 gives a negative result.
        if (this.getMaxId() != null) {
            if (another.getMaxId() != null) {
                return another.getMaxId().compareTo(this.getMaxId());
            }
            // only this one has a max id
            return 1;
        }
        else if (another.getMaxId() != null) {
            // only the other one has a max id
            return -1;
        }
        // neither has a max id, go with since id
        if (this.getSinceId() != null) {
            // Since ids are compared the same reversed way, but a page with a since id ties (0)
            // with one that has none.
            if (another.getSinceId() != null) {
                // both have a since id, compare them
                return another.getSinceId().compareTo(this.getSinceId());
            }
            // only this one has a since id
            return 0;
        }
        // this page has no since id or max id
        if (another.getSinceId() != null) {
            // The reversed call lands in the "only this one has a since id" branch, so this also
            // evaluates to 0.
            return -another.compareTo((P) this);
        }
        return 0;
    }

    /**
     * Always null; following pages are built through getNextPageAfterId or getNextPageForCursor
     * instead.
     */
    public final P getNextPage() {
        return null;
    }

    /**
     * The new page's max id is the given id. Page size and stop flag are carried over, and the
     * since id is kept only when plusMax is true. The raw amount is copied, so a non-positive
     * value still reads back as 20 through getTouitAmount.
     */
    protected P getNextPageAfterId(final TweetId id, boolean plusMax) {
        PageBuilder<P> builder = getPageBuilder();
        builder.setAmountPerPage(this.amount);
        builder.setMaxId(TweetId.fromId(id.id));
        builder.setSinceId(plusMax ? this.sinceId : null);
        builder.setStopsAtSinceId(this.stopAtSinceId);
        return builder.build();
    }

    protected abstract PageBuilder<P> getPageBuilder();

    /**
     * Also copies the metadata's next-results string, so the built page will skip count, since_id
     * and max_id in fillHttpParams.
     */
    protected P getNextPageAfterId(final SearchMetadata meta, boolean plusMax) {
        PageBuilder<P> builder = getPageBuilder();
        builder.setAmountPerPage(this.amount);
        builder.setMaxId(TweetId.fromId(meta.getMaxId()));
        builder.setNextResults(meta.getNextResults());
        builder.setSinceId(plusMax ? this.sinceId : null);
        builder.setStopsAtSinceId(this.stopAtSinceId);
        return builder.build();
    }

    /**
     * A null max leaves the new page without a max id, so no max_id parameter is sent for it.
     */
    protected P getNextPageForCursor(final String cursor, final TweetId max, boolean plusMax) {
        PageBuilder<P> builder = getPageBuilder();
        builder.setAmountPerPage(this.amount);
        builder.setMaxId(max != null ? TweetId.fromId(max.id) : null);
        builder.setSinceId(plusMax ? this.sinceId : null);
        builder.setStopsAtSinceId(this.stopAtSinceId);
        builder.setNextCursor(cursor);
        return builder.build();
    }

    @Override
    public String toString() {
        return "TwitterPage:"+getTouitAmount()+
                "/since:"+getSinceId()+
                "/max:"+getMaxId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum PageType {
        CLASSIC, CURSOR
    }

    public PageType getType() {
        // CLASSIC only when both cursors are empty according to TextUtils.isEmpty; either cursor alone makes
        // it a CURSOR page.
        return TextUtils.isEmpty(this.nextCursor) && TextUtils.isEmpty(this.prevCursor) ? PageType.CLASSIC : PageType.CURSOR;
    }

    public String getNextCursor() {
        return this.nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public String getNextResults() {
        return this.nextResults;
    }

    public String getPrevCursor() {
        return this.prevCursor;
    }

    public void setPrevCursor(String prevCursor) {
        this.prevCursor = prevCursor;
    }

    /**
     * Mutable builder shared by all page types. The id, amount and stop setters return the builder
     * for chaining, while the cursor and next-results setters return void.
     */
    public static abstract class PageBuilder<P extends AbstractListPagingTwitterPage<P>> implements ListPagingBuilder<P> {

        private int amount = 20;
        private TouitId<TwitterNetwork> sinceId;
        private TouitId<TwitterNetwork> maxId;
        private boolean stopAtSinceId;
        private String nextCursor;
        private String prevCursor;
        private String nextResults;

        public PageBuilder() {
        }

        /**
         * Copies every field as stored, including the raw, unclamped amount.
         */
        public PageBuilder(final AbstractListPagingTwitterPage<P> pageBase) {
            super();
            this.amount = pageBase.amount;
            this.sinceId = pageBase.sinceId;
            this.maxId = pageBase.maxId;
            this.stopAtSinceId = pageBase.stopAtSinceId;
            this.nextCursor = pageBase.nextCursor;
            this.prevCursor = pageBase.prevCursor;
            this.nextResults = pageBase.nextResults;
        }

        /**
         * Caps the page size at 200, so 500 becomes 200. Zero or negative values are stored
         * unchanged and later read as 20 by the page's getTouitAmount.
         */
        public final PageBuilder<P> setAmountPerPage(final int amountPerPage) {
            if (amountPerPage>200)
                this.amount = 200;
            else
                this.amount = amountPerPage;
            return this;
        }

        public final PageBuilder<P> setSinceId(final TouitId<TwitterNetwork> sinceIdIsolated) {
            this.sinceId = sinceIdIsolated;
            return this;
        }

        public final PageBuilder<P> setMaxId(final TouitId<TwitterNetwork> maxIdIsolated) {
            this.maxId = maxIdIsolated;
            return this;
        }

        public final PageBuilder<P> setStopsAtSinceId(final boolean stopsAtSinceId) {
            this.stopAtSinceId = stopsAtSinceId;
            return this;
        }

        public TouitId<TwitterNetwork> getSinceId() {
            return sinceId;
        }

        public void setNextCursor(String nextCursor) {
            this.nextCursor = nextCursor;
        }

        public void setPrevCursor(String prevCursor) {
            this.prevCursor = prevCursor;
        }

        public String getNextCursor() {
            return this.nextCursor;
        }

        public String getPrevCursor() {
            return this.prevCursor;
        }

        public TouitId<TwitterNetwork> getMaxId() {
            return maxId;
        }

        public int getTouitAmount() {
            return amount;
        }

        public boolean stopsAtSinceId() {
            return stopAtSinceId;
        }

        public void setNextResults(String nextResults) {
            this.nextResults = nextResults;
        }

        public String getNextResults() {
            return nextResults;
        }
    }

}
