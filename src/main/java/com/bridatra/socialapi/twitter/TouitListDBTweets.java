/*
 * Lists the tweets cached on the phone through the TouitListFromTouitDB base, building touits with
 * a TwitterTouitPool. getTypes tells the base which stored types to load, and setShowMentions
 * switches between the normal set and the set that adds mentions.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListFromTouitDB;

/**
 * Representation of a feed that contains the tweets in the local phone cache
 */
public class TouitListDBTweets extends TouitListFromTouitDB<TwitterNetwork> {

    /**
     * Types loaded by default.
     */
    public static final int[] TYPES_LOAD_NORMAL = new int[] {1};

    /**
     * Types loaded when mentions are shown.
     */
    public static final int[] TYPES_LOAD_MENTION = new int[] {1, 2};

    /**
     * Always points at one of the two shared static arrays, so writing into it would change them
     * for every instance.
     */
    private int[] loadTypes = TYPES_LOAD_NORMAL;

    public TouitListDBTweets(TouitList.SortOrder order, boolean refreshOnConnectivity) {
        super(order, refreshOnConnectivity);
    }

    public TouitListDBTweets(Parcel in) {
        // loadTypes is not read from the parcel, so a restored list starts again with
        // TYPES_LOAD_NORMAL.
        super(in);
    }

    @Override
    public @NonNull TouitBuilderFactory<TwitterNetwork> createTouitPool() {
        return new TwitterTouitPool();
    }

    @Override
    public int[] getTypes() {
        return loadTypes;
    }

    /**
     * Only swaps the types array; nothing here reloads the list, so the new types apply on the
     * next load.
     */
    public void setShowMentions(boolean show) {
        if (show)
            loadTypes = TYPES_LOAD_MENTION;
        else
            loadTypes = TYPES_LOAD_NORMAL;
    }

    public static final Parcelable.Creator<TouitListDBTweets> CREATOR = new Parcelable.Creator<TouitListDBTweets>() {
        @Override
        public TouitListDBTweets createFromParcel(Parcel in) {
            return new TouitListDBTweets(in);
        }

        @Override
        public TouitListDBTweets[] newArray(int size) {
            return new TouitListDBTweets[size];
        }
    };

}
