package com.valsalor.dvsdk.threads;

import android.app.Activity;

import com.valsalor.dvsdk.entities.ViewWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * Gets the ad views a traversal found, and the keys of those gone since the last one.
 */
public interface TraversalThreadDelegate {
    /**
     * viewsRemoved holds the keys of views found before but missing from adViews now.
     */
    void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> adViews, WeakReference<Activity> activity, ArrayList<Integer> viewsRemoved);
}
