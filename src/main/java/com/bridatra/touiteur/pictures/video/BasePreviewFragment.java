/*
 * Holds the media URL that a preview fragment shows and keeps it across recreation.
 * onSaveInstanceState writes it into the bundle and onActivityCreated reads it back, so a subclass
 * that uses mediaUrl in its own onActivityCreated must call super first.
 */
package com.bridatra.touiteur.pictures.video;

import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BasePreviewFragment extends Fragment {
    public static final String EXTRA_PARAM_MEDIA_URL = "extra_param_media_url";
    /**
     * Nothing in this class assigns this listener; subclasses read it to report clicks and load
     * results.
     */
    protected OnStateChangedListener mOnStateChangedListener;
    protected String mediaUrl;


    public void setUrl(String url) {
        this.mediaUrl = url;
    }

    public String getUrl() {
        return mediaUrl;
    }

    public interface OnStateChangedListener {
        void onStateChanged(BasePreviewFragment pFragment);
        void onPreviewLoadFinished(BasePreviewFragment pFragment, String url);
        void onClicked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PARAM_MEDIA_URL, mediaUrl);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // A stored null stays null. With no saved state, the value given through setUrl is
            // kept.
            mediaUrl = savedInstanceState.getString(EXTRA_PARAM_MEDIA_URL, null);
        }
    }
}
