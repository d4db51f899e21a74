package com.bridatra.socialapi;

import android.os.Parcelable;

/**
 * Generic interface to define the paging model for a network API
 */
public interface ListPaging<P extends ListPaging<P>> extends Parcelable, Comparable<P> {

    /**
     * Builder of a paging model
     */
    interface ListPagingBuilder<P> {
        /**
         * Creates the paging instance described by this builder.
         */
        P build();
    }

    /**
     * Get the paging for next level to fill the gap for the asked remote paging
     * @param pageAskedRemote paging link of a remote list
     * @return local paging link to fill the gap or <code>null</code> if the remote paging should be used
     */
    P getNextPageForFilling(P pageAskedRemote);
}
