/*
 * Represents paging by a single numeric cursor for list-style endpoints, serialised by a Gson
 * adapter and passed between Android components as a Parcelable. fillHttpParams sends the cursor
 * unless it is -1, the value held by the shared UNSET instance. Pages can be linked through the
 * public next field, which is written into the parcel nested inside this one.
 * getNextPageForFilling always returns null, so this type never asks for further filling.
 */
package com.galdenix.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import co.tophe.HttpParameters;

import com.google.gson.annotations.JsonAdapter;
import com.bridatra.socialapi.ListPaging;

@JsonAdapter(value = PagingCursorAdapter.class)
public class ListPagingTwitterCursor implements ListPaging<ListPagingTwitterCursor>, HttpParamsProvider {

    public static final Parcelable.Creator<ListPagingTwitterCursor> CREATOR = new Parcelable.Creator<ListPagingTwitterCursor>() {
        @Override
        public ListPagingTwitterCursor createFromParcel(final Parcel in) {
            return new ListPagingTwitterCursor(in);
        }

        @Override
        public ListPagingTwitterCursor[] newArray(final int size) {
            return new ListPagingTwitterCursor[size];
        }
    };
    /**
     * Shared instance whose -1 value makes fillHttpParams send no cursor parameter.
     */
    private static final ListPagingTwitterCursor UNSET = new ListPagingTwitterCursor(-1);
    private final long cursorValue;
    /**
     * Public and mutable; writeToParcel writes it as a nested parcelable, so a whole chain is
     * written and read back recursively.
     */
    public ListPagingTwitterCursor next;

    @Override
    public int compareTo(ListPagingTwitterCursor another) {
        ListPagingTwitterCursor otherCursor = another;
        // Orders by the sign of the difference: 5 against 3 gives 2, hence 1.
        long dif = this.cursorValue - otherCursor.cursorValue;
        return (dif == 0 ? 0 : (dif > 0 ? 1 : -1));
    }

    public static final class Builder implements ListPagingBuilder<ListPagingTwitterCursor> {
        final long cursorValue;

        /**
         * Copies only the cursor value; the next link is not carried into built cursors.
         */
        public Builder(final ListPagingTwitterCursor pageBase) {
            super();
            this.cursorValue = pageBase.cursorValue;
        }

        @Override
        public final ListPagingTwitterCursor build() {
            return this.create();
        }

        public final ListPagingTwitterCursor create() {
            return new ListPagingTwitterCursor(this);
        }
    }

    protected ListPagingTwitterCursor(final Builder builder) {
        super();
        this.cursorValue = builder.cursorValue;
    }

    /**
     * Reads the cursor value and then the next link, the order writeToParcel uses.
     */
    protected ListPagingTwitterCursor(final Parcel in) {
        super();
        this.cursorValue = in.readLong();
        this.next = in.readParcelable(getClass().getClassLoader());
    }

    protected ListPagingTwitterCursor(final long cursor) {
        super();
        this.cursorValue = cursor;
    }

    @Override
    public ListPagingTwitterCursor getNextPageForFilling(ListPagingTwitterCursor nextPage) {
        return null;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.cursorValue);
        dest.writeParcelable(next, 0);
    }

    @Override
    public void fillHttpParams(HttpParameters params) {
        // -1 means no cursor. Every other value, including 0, is sent as the "cursor" parameter.
        if (this.cursorValue!=-1) {
            params.add("cursor", this.cursorValue);
        }
    }

    public static ListPagingTwitterCursor getUnset() {
        return UNSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
