/*
 * Shows a YouTube video inside a child YouTubePlayerSupportFragment placed in the layout's
 * container. After the base calls initVideo, the player initializes asynchronously. On a fresh,
 * unrestored player, the video id is pulled from mediaUrl and either cued to wait for the user or,
 * with autoPlay, loaded and played in the minimal control style. A missing id is logged and shown
 * as a toast, while an initialization failure is only logged. Any touch on the root view reports
 * onClicked without consuming the event.
 */
package com.bridatra.touiteur.pictures.video;

import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.log.TouiteurLog;

public class YoutubePreviewFragment extends BaseVideoPreviewFragment {
    private YouTubePlayerSupportFragment playerFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the inflater does not apply the XML root's layout
        // params.
        View view = inflater.inflate(R.layout.fragment_video_youtube, null);
        playerFragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.preview_youtube_video_view, playerFragment);
        // Lets the transaction go through even after the host's state has been saved.
        transaction.commitAllowingStateLoss();

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (YoutubePreviewFragment.this.mOnStateChangedListener != null) {
                    YoutubePreviewFragment.this.mOnStateChangedListener.onClicked();
                }
                // Returning false lets the touch continue to other handlers.
                return false;
            }
        });

        return view;
    }

    @Override
    protected int getPreviewActionsViewId() {
        return R.id.preview_actions_panel;
    }

    @Override
    protected int getRootViewId() {
        return R.id.preview_youtube_root_view;
    }

    @Override
    protected void initVideo() {
        playerFragment.initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                        // A restored player keeps its own video, so nothing is cued or loaded
                        // again.
                        if (!wasRestored) {
                            if (autoPlay) {
                                player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                            }

                            String videoId = extractVideoId(mediaUrl);
                            TouiteurLog.i(YoutubePreviewFragment.class, "Youtube video name = " + videoId + ", URL = " + mediaUrl);
                            if (videoId == null || videoId.isEmpty()) {
                                TouiteurLog.e(YoutubePreviewFragment.class, "YouTube  file name is null, mediaUrl: " + mediaUrl);

                                showVideoNotLoadedError();
                            } else {
                                // cueVideo shows the video without playing it; loadVideo starts
                                // playback.
                                if (!autoPlay) {
                                    player.cueVideo(videoId);
                                } else {
                                    player.loadVideo(videoId);
                                }
                            }
                        }

                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                        TouiteurLog.e(YoutubePreviewFragment.class, "YouTube player init fail");
                    }
                });
    }

    private String extractVideoId(String ytUrl) {
        String vId = null;
        if (ytUrl != null) {
            if (ytUrl.contains("youtube.com/watch")) {
                // Takes everything after the first "v=". Only "&" ends a watch id here, while the
                // short form also stops at "?".
                vId = ytUrl.substring(ytUrl.indexOf("v=") + 2);
                if (vId.contains("&")) {
                    vId = vId.substring(0, vId.indexOf("&"));
                }
            } else if (ytUrl.contains("youtu.be/")) {
                vId = ytUrl.substring(ytUrl.indexOf(".be/") + 4);
                if (vId.contains("&")) {
                    vId = vId.substring(0, vId.indexOf("&"));
                }

                if (vId.contains("?")) {
                    vId = vId.substring(0, vId.indexOf("?"));
                }
            }
        }
        return vId;
    }

    private void showVideoNotLoadedError() {
        // The toast uses the fragment's context.
        Toast.makeText(getContext(), R.string.error_video_not_loaded, Toast.LENGTH_SHORT).show();
    }
}
