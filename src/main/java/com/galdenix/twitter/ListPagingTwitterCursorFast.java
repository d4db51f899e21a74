/*
 * Extends the id-based page with an optional starting cursor and a "fast" mode. A fast page always
 * starts from cursor -1, so it sends no cursor parameter, and it reports a page size of 30.
 * buildNextPage turns the package-visible cursor field into the initial cursor of a new non-fast
 * page. Extra fields are parceled after the base fields in the same order they are read back.
 */
package com.galdenix.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import co.tophe.HttpParameters;

import com.bridatra.socialapi.twitter.TweetId;

public class ListPagingTwitterCursorFast extends AbstractListPagingTwitterPage<ListPagingTwitterCursorFast> {

    public static final Parcelable.Creator<ListPagingTwitterCursorFast> CREATOR = new Parcelable.Creator<ListPagingTwitterCursorFast>() {
        @Override
        public ListPagingTwitterCursorFast createFromParcel(final Parcel in) {
            return new ListPagingTwitterCursorFast(in);
        }

        @Override
        public ListPagingTwitterCursorFast[] newArray(final int size) {
            return new ListPagingTwitterCursorFast[size];
        }
    };
    private final boolean fast;
    private final long initialCursor;
    /**
     * Starts at -1; buildNextPage copies it into the next page unless it is 0.
     */
    long cursor = -1;

    public ListPagingTwitterCursorFast(final Builder builder) {
        super(builder);
        this.fast = builder.fast;
        this.initialCursor = this.fast ? -1 : builder.initialCursor; // always start with -1 if fast page
    }

    /**
     * The base constructor consumes its fields first; fast and initialCursor follow, matching
     * writeToParcel.
     */
    public ListPagingTwitterCursorFast(final Parcel in) {
        super(in);
        this.fast = in.readByte() != 0;
        this.initialCursor = in.readLong();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.fast ? 1 : 0));
        dest.writeLong(this.initialCursor);
    }

    @Override
    public void fillHttpParams(HttpParameters params) {
        super.fillHttpParams(params);

        // A negative initial cursor such as -1 adds nothing, while 0 or any positive value is
        // sent.
        if (initialCursor >= 0) {
            params.add("cursor", this.initialCursor);
        }
    }

    @Override
    public int getTouitAmount() {
        // A fast page reports 30 even though fastBuilder stores 200. The stored value is still
        // what buildNextPage passes on.
        return fast ? 30 : super.getTouitAmount();
    }

    @Override
    protected ListPagingTwitterCursorFast getNextPageAfterId(final TweetId id, boolean plusMax) {
        // Both arguments are ignored, so the next page carries no max or since id.
        return buildNextPage(id, plusMax);
    }

    protected Builder newBuilder() {
        return new Builder();
    }

    @Override
    protected PageBuilder<ListPagingTwitterCursorFast> getPageBuilder() {
        return newBuilder();
    }

    /**
     * Builds a non-fast page. Example: a page from fastBuilder stores 200, so the next page asks
     * for 200 items rather than 30.
     */
    public ListPagingTwitterCursorFast buildNextPage(final TweetId id, boolean plusMax) {
        final Builder builder = new Builder();
        builder.fast = false;
        builder.setAmountPerPage(super.getTouitAmount());
        // A cursor of 0 is skipped, leaving the builder default of -1, so that next page sends no
        // cursor parameter.
        if (0L != cursor) {
            builder.initialCursor = cursor;
        }
        return builder.create();
    }

    /**
     * Fast pages start with a stored size of 200, while getTouitAmount reports 30 for them.
     */
    public static Builder fastBuilder() {
        final Builder builder = new Builder();
        builder.fast = true;
        builder.setAmountPerPage(200);
        return builder;
    }

    public static class Builder extends AbstractListPagingTwitterPage.PageBuilder<ListPagingTwitterCursorFast> {

        boolean fast;
        long initialCursor = -1;

        /**
         * Copies the base fields plus fast and initialCursor, so a fast page copied this way stays
         * fast.
         */
        public Builder(final ListPagingTwitterCursorFast pageBase) {
            super(pageBase);
            this.fast = pageBase.fast;
            this.initialCursor = pageBase.initialCursor;
        }

        public Builder() {
        }

        @Override
        public ListPagingTwitterCursorFast build() {
            return this.create();
        }

        public ListPagingTwitterCursorFast create() {
            return new ListPagingTwitterCursorFast(this);
        }
    }
}
