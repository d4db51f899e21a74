/*
 * Callbacks through which a zoomable picture fragment reports browsing, actions, sharing a video
 * url and being finished to its host.
 */
package com.bridatra.touiteur.pictures;

import androidx.fragment.app.Fragment;

public interface MediaPreviewInterface {

    void onZoomablePicBrowse(FragmentZoomablePicture fragment);

    void onZoomablePicShowAction(FragmentZoomablePicture fragment);

    void onZoomablePicShare(String videoUrl);

    void onZoomablePicDone(Fragment fragment);

}
