/*
 * Stand-in for the AVID viewability library's (partner build) cache of the last view tree state, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.utils;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class AvidStateCache {

    private JSONObject savedState;
    private boolean changed;

    public void prepare() {
        changed = false;
    }

    public void clear() {
        savedState = null;
        changed = false;
    }

    public JSONObject getSavedState() {
        return savedState;
    }

    public void saveState(JSONObject state) {
        savedState = state;
    }

    public boolean isChanged() {
        return changed;
    }

    public JSONArray getStateChildren(JSONObject state) {
        return state == null ? null : state.optJSONArray("childViews");
    }

    public JSONObject getChildPrevState(JSONArray prevChildren, int index) {
        return prevChildren == null || index >= prevChildren.length() ? null : prevChildren.optJSONObject(index);
    }

    public void compareChildren(List<View> children, JSONArray prevChildren) {
        int previous = prevChildren == null ? 0 : prevChildren.length();
        if (children.size() != previous) {
            changed = true;
        }
    }

    public void compareState(JSONObject state, JSONObject prevState) {
        if (prevState == null || !state.toString().equals(prevState.toString())) {
            changed = true;
        }
    }
}
