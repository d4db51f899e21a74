/*
 * Direct-message list that reports streaming changes through its cursor loader. When the loader
 * created is a CursorTouitLoader, this list registers as its StreamAware party. setStreaming then
 * forwards the flag to SocialApi's stream callback with status code 3. With no callback set,
 * streaming changes are ignored.
 */
package com.bridatra.socialapi.stream.twitter;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.loader.content.Loader;

import com.bridatra.socialapi.CursorTouitLoader;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitListDMs;

public class TouitListStreamDM extends TouitListDMs implements CursorTouitLoader.StreamAware {

    public static final Parcelable.Creator<TouitListStreamDM> CREATOR = new Parcelable.Creator<TouitListStreamDM>() {

        @Override
        public TouitListStreamDM[] newArray(int size) {
            return new TouitListStreamDM[size];
        }

        @Override
        public TouitListStreamDM createFromParcel(Parcel source) {
            return new TouitListStreamDM(source);
        }
    };

    public TouitListStreamDM(TouitList.SortOrder sortOrder) {
        super(sortOrder, true);
    }

    private TouitListStreamDM(Parcel source) {
        super(source);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = super.onCreateLoader(id, args);
        // Other loader types get no stream hook and are returned unchanged.
        if (loader instanceof CursorTouitLoader)
            ((CursorTouitLoader) loader).setStreamAware(this);

        return loader;
    }

    @Override
    public final void setStreaming(boolean streaming) {
        // The callback is shared through SocialApi.instance and may be unset, so it is checked on
        // each call.
        if (SocialApi.instance.streamCallback != null)
            SocialApi.instance.streamCallback.onStatus(3, streaming);
    }
}
