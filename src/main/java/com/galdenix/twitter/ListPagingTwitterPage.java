/*
 * Concrete id-based page with no fields beyond the base class. builder() starts at the 200 cap,
 * whereas getPageBuilder hands the base class a plain Builder at the default 20. The next-page
 * helpers then overwrite that size with the current page's amount.
 */
package com.galdenix.twitter;

import android.os.Parcel;
import android.os.Parcelable;

public class ListPagingTwitterPage extends AbstractListPagingTwitterPage<ListPagingTwitterPage> {

    public static final Parcelable.Creator<ListPagingTwitterPage> CREATOR = new Parcelable.Creator<ListPagingTwitterPage>() {
        @Override
        public ListPagingTwitterPage createFromParcel(final Parcel in) {
            return new ListPagingTwitterPage(in);
        }

        @Override
        public ListPagingTwitterPage[] newArray(final int size) {
            return new ListPagingTwitterPage[size];
        }
    };

    protected ListPagingTwitterPage(final Parcel in) {
        super(in);
    }

    protected ListPagingTwitterPage(final Builder builder) {
        super(builder);
    }

    /**
     * Builder preset to the maximum page size of 200.
     */
    public static Builder builder() {
        final Builder builder = new Builder();
        builder.setAmountPerPage(200);
        return builder;
    }

    @Override
    protected AbstractListPagingTwitterPage.PageBuilder<ListPagingTwitterPage> getPageBuilder() {
        return new Builder();
    }

    public static final class Builder extends PageBuilder<ListPagingTwitterPage> {

        public Builder() {
        }

        @Override
        public final ListPagingTwitterPage build() {
            return this.create();
        }

        public final ListPagingTwitterPage create() {
            return new ListPagingTwitterPage(this);
        }
    }


}
