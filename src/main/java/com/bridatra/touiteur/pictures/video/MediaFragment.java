/*
 * Base fragment holding the media URL that subclasses show, saved under "extra_param_media_url"
 * and read back in onActivityCreated so it survives recreation.
 */
package com.bridatra.touiteur.pictures.video;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class MediaFragment extends Fragment {

    public interface Host {}

    protected String mediaUrl;
    protected Host host;

    public final void setMediaUrl(String path) {
        this.mediaUrl = path;
    }

    public final String getMediaUrl(){
        return this.mediaUrl;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_param_media_url", mediaUrl);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            // Runs only when a saved bundle exists; if that bundle lacks the key, mediaUrl becomes
            // null.
            mediaUrl = savedInstanceState.getString("extra_param_media_url", null);
        }
    }
}
