package com.bridatra.touiteur.pictures;

import android.widget.RemoteViews;

import com.bridatra.touiteur.R;

/**
 * {@link RemoteViewLoader} for an avatar, using the widget avatar placeholder
 */
public class RemoteViewAvatarLoader extends RemoteViewLoader {

    /**
     * Shows the widget avatar placeholder when no picture is available.
     */
    public RemoteViewAvatarLoader(RemoteViews views, int imageViewId) {
        super(views, imageViewId, R.drawable.loading_avatar_placeholder_widget);
    }
}
