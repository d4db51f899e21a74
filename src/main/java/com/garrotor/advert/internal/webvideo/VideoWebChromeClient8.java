/*
 * Handles fullscreen HTML5 video by taking the VideoView inside the web view's custom FrameLayout
 * and showing it in a separate fullscreen activity with its own media controls. onShowCustomView
 * stores the view and callback, registers this object as the player's prepared, completion and
 * error listener, and starts the activity. addFullscreenVideoView then hands the view over and
 * attaches a MediaController built from that activity. onPrepared removes the loading indicator
 * and shows the controls, completion is forwarded to the chrome client's listener, and
 * onHideCustomView clears all four fields together.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;

public class VideoWebChromeClient8 implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, VideoWebChromeClientProvider {

    /**
     * Owning client that supplies the web view, the loading indicator and an optional completion
     * listener.
     */
    private final VideoWebChromeClient chromeClient;

    /**
     * Non-null while a session is active; a second show request is refused while it is set.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    private View fullscreenView;

    /**
     * The focused child of the fullscreen view, set only when that child is a VideoView.
     */
    private VideoView videoView;

    /**
     * Created per hand-over in fixFullscreenMediaControls and null before that.
     */
    private MediaController mediaController;

    public VideoWebChromeClient8(final VideoWebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        Logger.logDebug("VideoWebChromeClient - API <11 - onShowCustomView");

        // Non-FrameLayout views are ignored and the callback is not stored.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // If we already have a video view, assume something is wrong and dismiss!
        if (customViewCallback != null) {
            // The new view and callback are not stored in this case.
            chromeClient.onHideCustomView();
            return;
        }

        // Stored before the VideoView check so the reset in the else branch can notify this
        // callback.
        fullscreenView = view;
        customViewCallback = callback;

        FrameLayout fl = (FrameLayout) fullscreenView;
        View fc = fl.getFocusedChild();
        // Only a focused VideoView can be controlled here; otherwise this provider's own
        // onHideCustomView notifies the callback and clears the fields just set, so a later show
        // is accepted.
        if (fc instanceof VideoView) {

            videoView = (VideoView) fc;
            // These listeners must be set before the activity starts so preparation and completion
            // events reach this object.
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);

            VideoWebView webView = chromeClient.getWebView();

            // Launch the fullscreen video activity
            Intent intent = AdActivity.createIntent(webView.getContext(), Activities.FULLSCREEN_VIDEO_ACTIVITY,
                    new FullscreenVideoActivity.FullscreenVideoActivityData(chromeClient), false);
            // Start the activity from the web view's activity context
            webView.getActivityContext().startActivity(intent);

        } else {
            // The video cannot be played, reset the custom view state
            onHideCustomView();
            Logger.logWarning("Failed to show fullscreen video. Not instance of VideoView!?");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHideCustomView() {
        Logger.logDebug("VideoWebChromeClient - API <11 - onHideCustomView");

        // Notify web view that we are done, except for chromium based callbacks
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }

        // All four fields are cleared together so no stale VideoView or controller carries into
        // the next session.
        customViewCallback = null;
        fullscreenView = null;
        videoView = null;
        mediaController = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // If preparation finishes before addFullscreenVideoView has created a controller,
        // showFullscreenMediaControls finds it null and only logs a warning.
        chromeClient.destroyVideoLoadingProgressView();
        showFullscreenMediaControls();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // This gets called when the video load fails.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the chrome client has no listener set, completion is ignored.
        MediaPlayer.OnCompletionListener listener = chromeClient.getOnCompletionListener();
        if (listener != null) {
            listener.onCompletion(mp);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity) {
        Logger.logDebug("VideoWebChromeClient - API <11 - addFullscreenVideoView");

        // Only a pending view without a parent is handed over, since a view can have one parent at
        // a time; a repeat call after it has been attached returns false.
        if (fullscreenView != null && fullscreenView.getParent() == null) {
            // Notify fullscreen activity of the video view that it should show. We fix the media controls here
            fullscreenActivity.setVideoView(fullscreenView);
            // Runs after the activity receives the view, building a fresh controller for each
            // accepted hand-over.
            fixFullscreenMediaControls(fullscreenActivity);
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API <11 - removeFullscreenVideoView");

        if (fullscreenView != null) {
            ViewParent parent = fullscreenView.getParent();
            // Only the fullscreen view is removed from its parent; a null or non-ViewGroup parent
            // leaves it in place before the hide request.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(fullscreenView);
            }
        }

        chromeClient.onHideCustomView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API <11 - pauseFullscreenVideoView");

        // Pauses the VideoView directly; it is null outside a session or when the focused child
        // was not a VideoView.
        if (videoView != null) {
            videoView.pause();
        } else {
            Logger.logWarning("Failed to pause fullscreen video. VideoView is null!?");
        }
    }

    /**
     * {@inheritDoc}
     */
   @Override
   public void showFullscreenMediaControls() {
        Logger.logDebug("VideoWebChromeClient - API <11 - showFullscreenMediaControls");
        // Stays null until addFullscreenVideoView has run for the current session.
        if (mediaController != null) {
            mediaController.show();
        } else {
            Logger.logWarning("Failed to show fullscreen media controls.");
        }
   }

    /**
     * Attaches a new media controller, created for the fullscreen activity, to the video view.
     */
    private void fixFullscreenMediaControls(FullscreenVideoActivity fullscreenActivity) {
        Logger.logDebug("VideoWebChromeClient - API <11 - fixFullscreenMediaControls");
        if (videoView != null) {
            // Built from the fullscreen activity rather than the web view's context, so the
            // controls belong to the activity now showing the video.
            mediaController = new MediaController(fullscreenActivity.getActivity());
            videoView.setMediaController(mediaController);
        } else {
            Logger.logWarning("Failed to fix fullscreen media controls. VideoView is null!?");
        }
    }
}
