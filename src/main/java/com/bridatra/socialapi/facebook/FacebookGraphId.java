/*
 * Holds a Graph object's id, which Gson reads from the "id" key and which travels in a Parcel as a
 * single string. Two instances are equal when their ids are equal, including when both are null.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;

import co.tophe.gson.GsonReflected;

import com.google.gson.annotations.SerializedName;

public class FacebookGraphId implements GsonReflected {

    static final String GRAPH_ID = "id";

    @SerializedName(GRAPH_ID) public String id;

    public FacebookGraphId() {
    }

    FacebookGraphId(String id) {
        this.id = id;
    }

    protected FacebookGraphId(Parcel in) {
        this.id = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (! (o instanceof FacebookGraphId)) return false;

        FacebookGraphId facebookId = (FacebookGraphId) o;
        // A null id matches only another null id, and hashCode gives 0 for it to stay consistent.
        if (this.id == null) return facebookId.id == null;
        return this.id.equals(facebookId.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
