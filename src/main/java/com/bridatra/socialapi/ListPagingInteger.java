package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implementation of {@link ListPaging} to load paged lists starting at page 1.
 */
public class ListPagingInteger implements ListPaging<ListPagingInteger> {

    @Override
    public int compareTo(ListPagingInteger o) {
        // Throws ClassCastException if the other paging is of another type.
        ListPagingInteger page2 = o;
        // Subtraction is fine for normal page numbers but could overflow with extreme values.
        return page - page2.page;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.page);
        dest.writeLong(this.pageKey);
    }

    public static final Parcelable.Creator<ListPagingInteger> CREATOR
            = new Parcelable.Creator<ListPagingInteger>() {
        public ListPagingInteger createFromParcel(Parcel in) {
            return new ListPagingInteger(in);
        }
        public ListPagingInteger[] newArray(int size) {
            return new ListPagingInteger[size];
        }
    };

    protected ListPagingInteger(Parcel in) {
        this.page = in.readInt();
        this.pageKey = in.readLong();
    }

    private ListPagingInteger(int page) {
        this.page = page;
    }

	/**
	 * by default the list has no ending
	 */
	public long pageKey = Long.MIN_VALUE;

    public final int page;

    /**
     * @return the next page if any, else <code>null</code> if end of page
     */
    public final ListPagingInteger nextPage() {
        // Example: page 3 with the default key gives page 4. A key of 7 gives page 7.
        if (pageKey==0) {
            // we reached the end of the list
            return null;
        } else if (pageKey==Long.MIN_VALUE) {
            // create a new paging with next page
            return new ListPagingInteger(page + 1);
        } else {
            // create a new paging at the page given by the key
            return new ListPagingInteger((int) pageKey);
        }
    }

    /**
     * Shared page 1. It can be shared because page is final. pageKey is public and can still be
     * changed, which affects every user of this instance.
     */
    private static final ListPagingInteger FIRST = new ListPagingInteger(1);

    public static ListPagingInteger getFirstPage() {
        return FIRST;
    }

    @Override
    public ListPagingInteger getNextPageForFilling(ListPagingInteger pageAskedRemote) {
        // Always null, so the remote paging is always used.
        return null;
    }
}
