/*
 * Column for a saved search, holding an id and the search text. toKey writes twsearch: followed by
 * a JSON object with both values. fromKey reads that form back, or takes a bare number after the
 * prefix as the id with no text. The text travels in the Parcel but is left out of equals and
 * hashCode.
 */
package com.bridatra.touiteur;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search column. Equality and the hash use searchId only.
 */
public class ColumnIDSearch extends ColumnID {

    private final int searchId;
    private final String text;

    private ColumnIDSearch(Parcel parcel) {
        super(parcel);
        searchId  = parcel.readInt();
        text = parcel.readString();
    }

    public ColumnIDSearch(int searchId, String text) {
        super(ColumnPositionStore.ColumnKind.SEARCH);
        this.searchId = searchId;
        this.text = text;
    }

    public static final Creator<ColumnIDSearch> CREATOR = new Creator<ColumnIDSearch>() {
        @Override
        public ColumnIDSearch createFromParcel(Parcel in) {
            return new ColumnIDSearch(in);
        }

        @Override
        public ColumnIDSearch[] newArray(int size) {
            return new ColumnIDSearch[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(searchId);
        parcel.writeString(text);
    }

    @Override
    public boolean equals(Object o) {
        if (o==this) {
            return true;
        }
        if (!(o instanceof ColumnIDSearch)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        return searchId ==((ColumnIDSearch) o).searchId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + searchId;
        return result;
    }

    @Override
    public final String toKey() {
        // Without text there is no key.
        if (text == null)
            return null;

        JSONObject json = new JSONObject();
        try {
            json.put("id", searchId);
            json.put("text", text);
            return "twsearch:"+json.toString();
        } catch (JSONException ignore) {
            return null;
        }
    }

    public static ColumnIDSearch fromKey(String columnKey) {
        // twsearch:blabla
        int searchId = -1;
        // Drops the nine characters of twsearch:.
        String searchText = columnKey.substring(9);
        try {
            JSONObject json = new JSONObject(searchText);
            // A JSON object without id keeps the id at -1, and one without text leaves the text
            // null.
            if (json.has("id"))
                searchId = json.getInt("id");
            if (json.has("text"))
                searchText = json.getString("text");
            else
                searchText = null;
        } catch (JSONException e) {
            // A rest that is not JSON is read as the id, so twsearch:42 gives id 42 and null text;
            // a non-numeric rest throws NumberFormatException.
            searchId = Integer.parseInt(searchText);
            searchText = null;
        }
        return new ColumnIDSearch(searchId, searchText);
    }

    @Override
    public String toString() {
        return super.toString()+":"+searchId+":"+text;
    }
}
