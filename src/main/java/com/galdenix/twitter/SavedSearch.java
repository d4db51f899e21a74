/*
 * Gson-mapped saved search: its name, query text and numeric id.
 */
package com.galdenix.twitter;

import com.google.gson.annotations.SerializedName;

public class SavedSearch {

    @SerializedName("name")
    public String name;

    @SerializedName("query")
    public String query;

    @SerializedName("id")
    public long searchId;

}
