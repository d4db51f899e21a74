/*
 * Avatar-typed target that inherits RemoteViewsImageTarget's behaviour without adding anything.
 */
package com.bridatra.touiteur.pictures;

import android.widget.RemoteViews;

public final class RemoteViewsAvatarTarget extends RemoteViewsImageTarget {

    public RemoteViewsAvatarTarget(RemoteViews target, int viewId) {
        super(target, viewId);
    }
}
