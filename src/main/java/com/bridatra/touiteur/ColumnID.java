/*
 * Identifies a timeline column by its kind and a forAll flag, and turns it into a storage key and
 * a Parcel. Subclasses append their own field to the Parcel after the base fields, and they extend
 * equals, hashCode and toKey.
 */
package com.bridatra.touiteur;

import android.os.Parcel;
import android.os.Parcelable;

public class ColumnID implements Parcelable, Comparable<Object> {

    public boolean forAll = false;

    /**
     * Written to the Parcel by ordinal, so the enum's order must stay stable for parcels written
     * earlier to read back.
     */
    public final ColumnPositionStore.ColumnKind type;

    protected ColumnID(Parcel parcel) {
        // Reads in the order writeToParcel writes: forAll as 0 or 1, then the kind ordinal.
        forAll = parcel.readInt()!=0;
        type = ColumnPositionStore.ColumnKind.values()[parcel.readInt()];
    }

    public static final Creator<ColumnID> CREATOR = new Creator<ColumnID>() {
        @Override
        public ColumnID createFromParcel(Parcel in) {
            return new ColumnID(in);
        }

        @Override
        public ColumnID[] newArray(int size) {
            return new ColumnID[size];
        }
    };

    public ColumnID(ColumnPositionStore.ColumnKind type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(forAll ? 1 : 0);
        parcel.writeInt(type.ordinal());
    }

    public String toKey() {
        switch (type) {
            // forAll appends for_all, so TIMELINE with forAll gives twlinefor_all; the other
            // listed kinds ignore the flag, and unlisted kinds give null.
            case TIMELINE:
                return "twline" + (forAll ? "for_all" : "");
            case MENTIONS:
                return "twmentions" + (forAll ? "for_all" : "");
            case DMS:
                return "twmessage";
            case FAV:
                return "twfavorites";
            case FB_WALL:
                return "twfbwall";
            default:
                return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o==this) {
            return true;
        }
        if (!(o instanceof ColumnID)) {
            return false;
        }
        return type==((ColumnID) o).type && ((ColumnID) o).forAll == forAll;
    }

    @Override
    public int hashCode() {
        // Hashes the kind only; objects that are equal share a kind, so they hash alike.
        int result = 17;
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return forAll ? type.toString()+"for_all" : type.toString();
    }

    @Override
    public int compareTo(Object another) {
        // Orders by kind ordinal only and ignores forAll; a non-ColumnID argument throws
        // ClassCastException.
        if (another==null) {
            return 1;
        }
        if (this==another) {
            return 0;
        }
        if (type.ordinal()<((ColumnID)another).type.ordinal()) {
            return -1;
        }
        if (type.ordinal()>((ColumnID)another).type.ordinal()) {
            return 1;
        }
        return 0;
    }
}
