/*
 * Shared base for video previews. Once the activity exists, it wires a preview actions panel
 * (browse, save to downloads, share) to the view ids the subclass supplies, and, when a URL is
 * set, asks the subclass to start the video through initVideo. A long press on the subclass's root
 * view toggles the panel with slide animations, and previewActionsShown tracks whether it is
 * showing. Saving downloads the media through the system DownloadManager. Below Android Q it first
 * checks the write-storage permission and, if that is missing, launches a permission activity
 * whose result re-enters downloadMedia.
 */
package com.bridatra.touiteur.pictures.video;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.PermissionsActivity;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.UrlHandler;
import com.bridatra.touiteur.pictures.MediaPreviewInterface;

public abstract class BaseVideoPreviewFragment extends BasePreviewFragment {
    /**
     * Request code that onActivityResult matches to resume a download after the permission
     * activity returns.
     */
    protected static final int PERMISSIONS_CODE = 10101;
    protected MediaPreviewInterface pressListener;
    protected PreviewActionsView previewActionsView;

    protected Animation actionAnimationIn;
    protected Animation actionAnimationOut;
    protected boolean previewActionsShown;
    protected boolean autoPlay;


    public void setPressListener(MediaPreviewInterface pressListener) {
        this.pressListener = pressListener;
    }

    public MediaPreviewInterface getPressListener() {
        return pressListener;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionAnimationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        actionAnimationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        // Keeps the slide-out end state applied after the animation finishes.
        actionAnimationOut.setFillAfter(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // super has already restored mediaUrl, so the null check below sees the restored value.
        // setupPreviewActions calls getView(), so the subclass must have returned a view from
        // onCreateView.
        setupPreviewActions();

        if (mediaUrl != null) {
            initVideo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_CODE) {
            // Retries downloadMedia, which checks the permission again before enqueuing.
            if (resultCode == Activity.RESULT_OK) {
                downloadMedia();
            } else {
                PlumeToaster.showLongToast(getContext(), getResources().getString(R.string.error_share_video));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // Drops the anonymous callback, which holds a reference to this fragment.
        previewActionsView.setCallback(null);

        // Clears keep-screen-on on the host window whether or not a subclass set it.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    protected abstract int getPreviewActionsViewId();
    protected abstract int getRootViewId();
    protected abstract void initVideo();

    private void setupPreviewActions() {
        // The cast fails if the view with that id is not a PreviewActionsView.
        previewActionsView = (PreviewActionsView) getView().findViewById(getPreviewActionsViewId());
        previewActionsView.setCallback(new PreviewActionsView.PreviewActionsCallback() {
            @Override
            public void onBrowseLink() {
                // The cast assumes the host activity is an TouiteurActivity; any other host
                // throws ClassCastException.
                UrlHandler.browseURL(((TouiteurActivity) getActivity()), mediaUrl, true, null);
                if (getPressListener() != null) {
                    getPressListener().onZoomablePicBrowse(null);
                }
            }

            @Override
            public void onSaveGallery() {
                downloadMedia();
            }

            @Override
            public void onShare() {
                if (getPressListener() != null) {
                    getPressListener().onZoomablePicShare(mediaUrl);
                }
            }
        });

        getView().findViewById(getRootViewId())
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Toggles the panel, and the press listener is told only when the panel is
                        // being shown. Returning true consumes the long press.
                        if (!previewActionsShown) {
                            if (getPressListener() != null) {
                                getPressListener().onZoomablePicShowAction(null);
                            }
                            previewActionsView.setVisibility(View.VISIBLE);
                            previewActionsShown = true;
                            previewActionsView.startAnimation(actionAnimationIn);
                        } else {
                            previewActionsView.setVisibility(View.GONE);
                            previewActionsShown = false;
                            previewActionsView.startAnimation(actionAnimationOut);
                        }
                        return true;
                    }
                });
    }

    private void downloadMedia() {
        // Does nothing now if a permission request was just launched; the download resumes through
        // onActivityResult.
        if (checkStoragePermission()) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaUrl));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // set destination
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1));

            DownloadManager downloadManager = (DownloadManager) getActivity()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        }
    }

    private boolean checkStoragePermission() {
        // From Android Q on, the check is skipped and the download goes ahead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Hands the request to PermissionsActivity with the permission list under
            // "permissions_for_ask". Returning false tells downloadMedia to wait for the result.
            startActivityForResult(new Intent(getActivity(), PermissionsActivity.class)
                            .putExtra(
                                    "permissions_for_ask",
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}),
                    PERMISSIONS_CODE);
            return false;
        }
        return true;
    }
}
