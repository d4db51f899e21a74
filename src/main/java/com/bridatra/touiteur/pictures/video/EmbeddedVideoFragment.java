/*
 * Plays a video URL in a VideoView with a MediaController and keeps the playback position across
 * pauses and recreation. onCreateView finds the views, and loadMedia sets the prepared, completion
 * and error listeners before setting the URI. The position field is shared by those listeners and
 * the lifecycle: onPause and onSaveInstanceState record it, onCreate reads it back from saved
 * state, onPrepared seeks to it, and completion resets it to 0. play starts the video and keeps
 * the screen on until completion clears that flag.
 */
package com.bridatra.touiteur.pictures.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.log.PlumeLog;

/**
 * Page playing a video file (mp4 or an m3u8 stream) in a VideoView with the platform's media
 * controls. With autoPlay, the page the preview was opened on starts by itself.
 */
public class EmbeddedVideoFragment extends VideoPageContent {

    /**
     * Checked only when the video is prepared, and it starts playback only if the page is also
     * current, the current field of VideoPageContent.
     */
    public boolean autoPlay;

    private VideoView videoView;
    private View progressView;
    /**
     * Position to resume from after the page was paused or recreated.
     */
    private int position;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state, position stays 0 and the video starts at the beginning.
        if (savedInstanceState != null)
            position = savedInstanceState.getInt("extra_param_position", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_embedded, container, false);
        videoView = (VideoView) view.findViewById(R.id.video_view);
        progressView = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    protected int getLongClickViewId() {
        return R.id.video_view;
    }

    @Override
    protected void loadMedia() {
        if (videoView == null)
            return;
        // The progress view stays up until the player is prepared or reports an error.
        progressView.setVisibility(View.VISIBLE);

        MediaController controller = new MediaController(getActivity());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressView.setVisibility(View.GONE);
                // A stored 0 means start from the top; a video paused at 15000 ms and then
                // recreated seeks back to 15000 once prepared.
                if (position > 0)
                    videoView.seekTo(position);
                if (autoPlay && current)
                    play();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished video starts from the beginning next time, and the screen no longer
                // needs to stay on.
                position = 0;
                if (getActivity() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                PlumeLog.logWarning(EmbeddedVideoFragment.class, "can't play " + mediaUrl + " what:" + what + " extra:" + extra);
                progressView.setVisibility(View.GONE);
                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog of its own and the completion listener is not called.
                return true;
            }
        });
        // The listeners are set before this call, which starts preparing the video, so they are in
        // place when the player reports.
        videoView.setVideoURI(Uri.parse(mediaUrl));
    }

    private void play() {
        videoView.start();
        // the screen stays on while the video plays; VideoPageContent clears it with the view
        if (getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        // Only a playing video records its place; a video that is already paused keeps the value
        // stored before.
        if (videoView != null && videoView.isPlaying()) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A current position above 0 replaces the stored one; otherwise the value kept from
        // onPause is saved as it is.
        if (videoView != null && videoView.getCurrentPosition() > 0)
            position = videoView.getCurrentPosition();
        outState.putInt("extra_param_position", position);
    }

    @Override
    public void onDestroyView() {
        if (videoView != null) {
            // stopPlayback ends playback and releases the player; the field is cleared so that a
            // later loadMedia returns early.
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroyView();
    }
}
