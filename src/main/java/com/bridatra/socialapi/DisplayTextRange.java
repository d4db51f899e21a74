/*
 * Holds a start/end index pair for a span of text and carries it across Android parcels by writing
 * start and then end as two ints, and reading them back in the same order.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayTextRange implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.start);
        dest.writeInt(this.end);
    }
    public static final Parcelable.Creator<DisplayTextRange> CREATOR = new Parcelable.Creator<DisplayTextRange>() {
        @Override
        public DisplayTextRange createFromParcel(Parcel source) {
            return new DisplayTextRange(source);
        }
        @Override
        public DisplayTextRange[] newArray(int size) {
            return new DisplayTextRange[size];
        }
    };

    /**
     * The read order must match writeToParcel, start before end, or the two values come back
     * swapped.
     */
    protected DisplayTextRange(Parcel in) {
        this.start = in.readInt();
        this.end = in.readInt();
    }

    /**
     * Leaves both indexes at their default of -1.
     */
    public DisplayTextRange() {
    }
    public DisplayTextRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * index of the start of a text range
     */
    public int start = -1;
    /**
     * index of the end of a text range
     */
    public int end = -1;

}
