/*
 * Abstract base for a video preview page: once the activity exists it wires the actions panel,
 * lets a long press on a view chosen by the subclass toggle that panel, and calls loadMedia when a
 * URL is known. Saving runs a storage-permission check first. Below Android Q it may launch
 * PermissionsActivity and retry from onActivityResult with request code 10101; then it queues a
 * DownloadManager download into the public Downloads folder, with a receiver toasting on
 * completion. onDestroyView clears the panel callback and the keep-screen-on flag.
 */
package com.bridatra.touiteur.pictures.video;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bridatra.media.AsyncTaskExecutor;
import com.bridatra.touiteur.UrlHandler;
import com.bridatra.touiteur.PermissionsActivity;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.pictures.PreviewActionsListener;

public abstract class VideoPageContent extends MediaFragment {

    /**
     * Optional; every use below checks it for null first.
     */
    protected PreviewActionsListener picture;
    protected PreviewActionsView actionsPanel;

    protected boolean actionsEnabled;
    /**
     * Tracks whether the long press last showed or hid the panel; it starts false, so the first
     * long press shows it.
     */
    protected boolean actionsShown;

    protected Animation slideInAnimation;
    protected Animation slideOutAnimation;
    public final void setPicture(PreviewActionsListener picture) { this.picture = picture; }
    public final PreviewActionsListener getPicture() { return this.picture; }
    public final void setActionsEnabled(boolean enabled) { this.actionsEnabled = enabled; }

    /**
     * True for the page the preview was opened on; only that page may start playing by itself.
     */
    protected boolean current;
    public final void setCurrent(boolean current) { this.current = current; }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        // Fill-after keeps the slide-out end position once the animation stops, so the panel stays
        // out of view.
        slideOutAnimation.setFillAfter(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout must contain preview_actions_panel, since the result is used right away
        // without a null check.
        actionsPanel = (PreviewActionsView) getView().findViewById(R.id.preview_actions_panel);
        actionsPanel.setCallback(new PreviewActionsView.ActionsCallback() {
            @Override
            public void onBrowseLink() {
                // Casts the host to TouiteurActivity, so this fragment must live in one or the
                // cast throws.
                UrlHandler.browseURL((TouiteurActivity) getActivity(), mediaUrl, true, null);
                if(getPicture() != null){
                    getPicture().onBrowse();
                }
            }

            @Override
            public void onSaveToGallery() {
                downloadVideo();
            }

            @Override
            public void onShare() {
                if(getPicture() != null){
                    getPicture().onShare(mediaUrl);
                }
            }
        });
        getView().findViewById(getLongClickViewId()).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Showing sets VISIBLE before starting the slide-in so the animation is seen;
                // returning true marks the long press as handled.
                if (!actionsShown) {
                    if(getPicture() != null){
                        getPicture().onActionsShown();
                    }
                    actionsPanel.setVisibility(View.VISIBLE);
                    actionsShown = true;
                    actionsPanel.startAnimation(slideInAnimation);
                } else {
                    actionsPanel.setVisibility(View.GONE);
                    actionsShown = false;
                    actionsPanel.startAnimation(slideOutAnimation);
                }
                return true;
            }
        });
        // Runs after super.onActivityCreated so a URL restored from saved state is already in
        // mediaUrl; with no URL, loadMedia is not called.
        if(mediaUrl != null){
            loadMedia();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // we showed the permission dialog, now process the result
        if (requestCode == 10101) {
            if (resultCode == Activity.RESULT_OK) {
                // we have the permission, download the video
                downloadVideo();
            } else {
                // the permission was refused
                ToastUtils.showLongToast(getContext(), getResources().getString(R.string.error_share_video));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // With the callback gone, PreviewActionsView.onClick drops any later tap, so no action
        // runs against a view that has been destroyed.
        actionsPanel.setCallback(null);
        // Clears the window's keep-screen-on flag when this page's view goes away, letting the
        // screen sleep again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    /**
     * Must name a view inside this fragment's layout; the long-press toggle is attached to it.
     */
    @IdRes
    protected abstract int getLongClickViewId();
    /**
     * Called only from onActivityCreated, and only when mediaUrl is not null.
     */
    protected abstract void loadMedia();

    private void downloadVideo() {
            if (!ensureStoragePermission()) {
                return;
            }

            // A null or empty URL does nothing and shows no message.
            if(!TextUtils.isEmpty(mediaUrl)) {
                AsyncTaskExecutor.executeSerially(new AsyncTask<String, Void, Boolean>() {
                    // Unregisters itself on the first broadcast it receives, then shows the
                    // success toast through the application context, so the toast appears even if
                    // the fragment has left.
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if(getContext() != null) {
                                getContext().unregisterReceiver(this);
                            }
                            ToastUtils.showShortToast(Touiteur.appContext.getApplicationContext(), R.string.copy_succeed);
                        }
                    };

                    private Boolean download(String... params) {
                        try {
                            Context context = getContext();
                            if (context == null) {
                                return false;
                            }
                            // Registered before the download is queued, so a quick completion is
                            // not missed.
                            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                            Uri uri = Uri.parse(params[0]);
                            mediaUrl = uri.toString();

                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaUrl));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The file name is the text after the last '/': "a/b/clip.mp4" gives
                            // "clip.mp4", and a URL with no slash uses the whole string.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1));
                            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);
                            return true;
                        } catch (SecurityException e) {
                            return false;
                        }
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        return download(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // Failure is only reported while the fragment still has an activity;
                        // success shows nothing here, and the receiver's toast confirms
                        // completion.
                        if(getActivity() != null && !result) {
                            ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.copy_failed);
                            getContext().unregisterReceiver(receiver);
                        }
                    }
                }, new String[]{mediaUrl});
            }
    }

    private boolean ensureStoragePermission() {
        // From Android Q on, this returns true without any runtime permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(
                    new Intent(getActivity(), PermissionsActivity.class).putExtra("permissions_for_ask", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}),
                    10101);
            // Returning false stops the current save; it resumes only through onActivityResult
            // with code 10101.
            return false;
        }
        return true;
    }
}
