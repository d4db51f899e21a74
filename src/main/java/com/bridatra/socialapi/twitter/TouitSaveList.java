/*
 * Wraps a timeline or search touit list so it can be saved. Saving hands the list to the stream
 * callback registered with SocialApi, if one is set, and the suggested save name is the list's
 * search term.
 */
package com.bridatra.socialapi.twitter;

import android.content.Context;

import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.ListPaging;
import com.bridatra.socialapi.SocialApi;

/**
 * Save an ongoing list (touits from timeline, search)
 */
public class TouitSaveList<P extends ListPaging<P>> implements HasMoreMarker {

    private final TouitListSearch<P> mLoadingList;

    public TouitSaveList(TouitListSearch<P> loadingList) {
        mLoadingList = loadingList;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TouitSaveList)) return false;
        // Equality is identity of the wrapped list, so two wrappers around the same list instance
        // are equal.
        return ((TouitSaveList) o).mLoadingList == mLoadingList;
    }

    public void saveList(Context context, String defaultName) {
        if (SocialApi.getStreamCallback() !=null)
            SocialApi.getStreamCallback().onListUpdated(context, mLoadingList);
    }

    public CharSequence getDefaultSave() {
        return mLoadingList.mTerm;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(64);
        // The DebugUtils tag leaves its brace open, so the closing brace is appended here.
        DebugUtils.buildShortClassTag(this, result);
        result.append('}');
        return result.toString();
    }
}
