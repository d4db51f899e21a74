/*
 * Column for a Twitter list, identified by its numeric id and keyed as twlist: followed by the id.
 * The id is written to the Parcel after the base fields and takes part in equals and hashCode.
 */
package com.bridatra.touiteur;

import android.os.Parcel;
import android.os.Parcelable;

public class ColumnIDList extends ColumnID {

    private final long listId;

    private ColumnIDList(Parcel parcel) {
        super(parcel);
        listId  = parcel.readLong();
    }

    public ColumnIDList(long listId) {
        super(ColumnPositionStore.ColumnKind.LIST);
        // An id of -1 is rejected here, but the key constructor below has no such check.
        if (listId==-1) {
            throw new IllegalStateException("invalid ID");
        }
        this.listId = listId;
    }

    public static final Creator<ColumnIDList> CREATOR = new Creator<ColumnIDList>() {
        @Override
        public ColumnIDList createFromParcel(Parcel in) {
            return new ColumnIDList(in);
        }

        @Override
        public ColumnIDList[] newArray(int size) {
            return new ColumnIDList[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(listId);
    }

    @Override
    public boolean equals(Object o) {
        if (o==this) {
            return true;
        }
        if (!(o instanceof ColumnIDList)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        return listId ==((ColumnIDList) o).listId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit id into an int by XOR-ing its upper and lower halves.
        result = 31 * result + (int) (listId ^ (listId >>> 32));
        return result;
    }

    @Override
    public final String toKey() {
        return "twlist:"+listId;
    }

    public ColumnIDList(String columnKey) {
        super(ColumnPositionStore.ColumnKind.LIST);
        // twlist:12345
        listId = Long.parseLong(columnKey.substring(7));
    }

    @Override
    public String toString() {
        return super.toString()+":"+ listId;
    }
}
