/*
 * Reads Twitter tweets from the local tweet database rather than the network. The superclass
 * selects stored entries by the type codes from getTypes, here the one code in TYPES_LOAD, and
 * builds items through the TwitterTouitPool from createTouitPool. Sort order and whether newer
 * items may load are fixed at construction, and parcelling is left to the superclass.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;

import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListFromTouitDB;

public class TouitListMentions extends TouitListFromTouitDB<TwitterNetwork> {

    public static final Creator<TouitListMentions> CREATOR = new Creator<TouitListMentions>() {
        @Override
        public TouitListMentions createFromParcel(Parcel source) {
            return new TouitListMentions(source);
        }

        @Override
        public TouitListMentions[] newArray(int size) {
            return new TouitListMentions[size];
        }
    };

    public TouitListMentions(TouitList.SortOrder sortOrder, boolean canLoadNewer) {
        super(sortOrder, canLoadNewer);
    }

    public TouitListMentions(Parcel in) {
        super(in);
    }

    @Override
    public TouitBuilderFactory<TwitterNetwork> createTouitPool() {
        return new TwitterTouitPool();
    }

    /**
     * One shared static array, returned as is by getTypes for every instance.
     */
    public static final int[] TYPES_LOAD = new int[] { 2 };

    @Override
    public int[] getTypes() {
        return TYPES_LOAD;
    }
}
