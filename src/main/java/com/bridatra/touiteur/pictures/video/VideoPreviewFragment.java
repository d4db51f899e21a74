/*
 * Plays a URL in ExoPlayer inside the preview fragment. initVideo, called by the base once the
 * activity exists and a URL is set, releases any old player, builds a new one with adaptive track
 * selection, and prepares a source chosen from the URL's content type (DASH, SmoothStreaming, HLS,
 * or a looping progressive file). savedPosition carries the playback position across pause and
 * resume, and the saved-state bundle carries it across recreation. Without autoPlay, the play
 * button and preview image show and playback waits for a tap. With autoPlay, playback starts at
 * once, and a touch stops the player and reports onClicked. Errors and the end of playback return
 * the UI to the paused state.
 */
package com.bridatra.touiteur.pictures.video;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.pictures.cookies.PersistentCookiesManager;

import java.util.HashMap;

public class VideoPreviewFragment extends BaseVideoPreviewFragment implements View.OnClickListener {
    public static final String EXTRA_PARAM_POSITION = "extra_param_position";
    /**
     * Static, so every instance shares one meter for adaptive track selection and for the data
     * source factory.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private DataSource.Factory dataSourceFactory;
    private Handler mainHandler;


    private SimpleExoPlayer player;
    private Uri[] mediaUris;
    private SimpleExoPlayerView playerView;
    private Button playButton;
    private ProgressBar progressBar;
    private ImageView previewImage;

    /**
     * True when the media source must be built and prepared. It is set when a new player is
     * created and after an error, and cleared once prepare has run.
     */
    private boolean needsPrepare;
    /**
     * Position in milliseconds, applied in onResume and initVideo. A non-zero value restored from
     * state also keeps the play button hidden.
     */
    private long savedPosition = 0;

    private boolean isSeekable;
    /**
     * Reusable scratch object filled by the timeline's getWindow calls.
     */
    private Timeline.Window window;

    private DefaultTrackSelector trackSelector;
    private EventLogger eventLogger;
    private int windowIndex;
    /**
     * Captured by releasePlayer. It stays C.TIME_UNSET when the current window was not seekable.
     */
    private long resumePosition;
    /**
     * Cookies for mediaUrl, loaded in onViewCreated and passed to every data source factory.
     */
    private HashMap<String, String> cookies;
    private ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener() {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            // An empty timeline gives false without calling getWindow. A live stream whose last
            // window is dynamic also gives false.
            isSeekable = !timeline.isEmpty()
                    && !timeline.getWindow(timeline.getWindowCount() - 1,
                    window).isDynamic;
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // This is null until tracks are mapped. An unsupported video track and an unsupported
            // audio track each show their own toast.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    PlumeToaster.showShortToast(getActivity().getApplicationContext(), R.string.error_exoplayer_unsupported_video);
                }
                if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    PlumeToaster.showShortToast(getActivity().getApplicationContext(), R.string.error_exoplayer_unsupported_audio);
                }
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing.
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == ExoPlayer.STATE_ENDED) {
                onPlaybackEnded();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Only decoder-initialization failures in a renderer get a specific message. Any other
            // error shows no toast but still resets playback.
            String errorString = null;
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // No decoder name means no decoder was found. The message distinguishes a
                    // failed decoder query, a missing secure decoder, and no decoder at all for
                    // the MIME type.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_exoplayer_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_exoplayer_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_exoplayer_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_exoplayer_instantiating_decoder,
                                decoderInitializationException.decoderName);
                    }
                }
            }
            if (errorString != null) {
                PlumeToaster.showShortToast(getActivity().getApplicationContext(), errorString);
            }
            // Makes the next initializePlayer call build and prepare the source again.
            needsPrepare = true;
            onPlaybackEnded();
        }

        @Override
        public void onPositionDiscontinuity() {
            // Do nothing.
        }
    };

    public OnStateChangedListener getOnStateChangedListener() {
        return mOnStateChangedListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        playButton = (Button)view.findViewById(R.id.video_button);
        playerView = (SimpleExoPlayerView) view.findViewById(R.id.video_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        previewImage = (ImageView) view.findViewById(R.id.video_preview);

        playButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            // onSaveInstanceState writes this only while a player exists, so otherwise the
            // position restores as 0.
            savedPosition = savedInstanceState.getLong(EXTRA_PARAM_POSITION, 0);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the base onActivityCreated calls initVideo, so createDataSourceFactory
        // already has the cookies.
        cookies = PersistentCookiesManager.get().getVideoCookies(mediaUrl);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // super has already run initVideo, which may have shown the button. A non-zero restored
        // position hides it again.
        if (savedPosition != 0) {
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback resumes only when a position was recorded. seekTo runs either way, so a zero
        // position rewinds to the start.
        if (player != null) {
            if (savedPosition != 0) {
                player.setPlayWhenReady(true);
            }
            player.seekTo(savedPosition);
        }
    }


    @Override
    public void onPause() {
        if (player != null) {
            // Recorded so that onResume can seek back to it.
            savedPosition = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        releasePlayer();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (player != null) {
            outState.putLong(EXTRA_PARAM_POSITION, player.getCurrentPosition());
        }
    }


    @Override
    protected int getRootViewId() {
        return R.id.root_video_view;
    }

    @Override
    protected void initVideo() {
        // Allocated before releasePlayer, which passes it to getWindow.
        window = new Timeline.Window();

        isSeekable = false;
        // Must run after onViewCreated so that the cookies are already loaded.
        dataSourceFactory = createDataSourceFactory(true);
        mainHandler = new Handler();

        // The old player's window and position are captured here. isSeekable was just reset to
        // false, though, so initializePlayer does not seek to them.
        releasePlayer();

        if (!autoPlay) {
            playButton.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
        }

        if(!autoPlay) {
            onInitialLoad();
        }

        // Builds a new player, because releasePlayer left player null.
        initializePlayer();

        // Both branches seek to savedPosition; only playWhenReady differs.
        if(autoPlay) {
            player.seekTo(savedPosition);
            player.setPlayWhenReady(true);
        } else {
            player.seekTo(savedPosition);
            player.setPlayWhenReady(false);
        }

        playButton.setOnClickListener(this);
        playerView.requestFocus();
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            setPlaying(true);
        }
    }

    private void setPlaying(boolean playing) {
        // The play button shows whenever playback is off. A null player leaves only the button
        // change.
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (player != null) {
            player.setPlayWhenReady(playing);
        }
    }

    @Override
    protected int getPreviewActionsViewId() {
        return R.id.preview_actions_panel;
    }

    /**
     * With false, the factory is built without the shared meter; DASH and SmoothStreaming use it
     * to load their manifests.
     */
    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        return ((Touiteur) getActivity().getApplication())
                .buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null, cookies);
    }

    private void releasePlayer() {
        if (player != null) {
            // Remembers the window index, and the position only when that window is seekable,
            // before the player is released.
            windowIndex = player.getCurrentWindowIndex();
            resumePosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty() && timeline.getWindow(windowIndex, window).isSeekable) {
                resumePosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void initializePlayer() {
        // A player is built only when none exists. With an existing player, only the prepare step
        // below can run.
        if (player == null) {
            AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector,
                    new DefaultLoadControl(), null, 2);
            player.addListener(playerListener);

            eventLogger = new EventLogger(trackSelector);
            eventLogger.setEvenStateChanged(new EventLogger.OnPlayerEvenStateChanged() {
                @Override
                public void onReadyStateChanged() {
                    // Hides the loading spinner once the player reports ready.
                    hideProgress();
                }

                @Override
                public void onBufferingStateChanged() {

                }

                @Override
                public void onIDLEStateChanged() {

                }

                @Override
                public void onEndedStateChanged() {

                }
            });

            player.addListener(eventLogger);
            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            playerView.setPlayer(player);
            playerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // With autoPlay, the player stops and onClicked is sent only when a listener
                    // is set. Without autoPlay, a touch pauses and shows the play button.
                    // Returning false leaves the event to the view.
                    if (VideoPreviewFragment.this.autoPlay) {
                        if (VideoPreviewFragment.this.mOnStateChangedListener != null) {
                            if(player != null) {
                                player.stop();
                            }
                            VideoPreviewFragment.this.mOnStateChangedListener.onClicked();
                        }
                    } else {
                        setPlaying(false);
                    }
                    return false;
                }
            });
            // Restores the position captured by releasePlayer only when the timeline was judged
            // seekable.
            if (isSeekable) {
                if (resumePosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(windowIndex);
                } else {
                    player.seekTo(windowIndex, resumePosition);
                }
            }
            needsPrepare = true;
        }
        if (needsPrepare) {
            mediaUris = new Uri[]{
                    Uri.parse(mediaUrl)
            };

            // true when a permission request had to be started
            if (!Util.maybeRequestReadExternalStoragePermission(getActivity(), mediaUris)) {
                MediaSource[] mediaSources = new MediaSource[mediaUris.length];
                for (int i = 0; i < mediaUris.length; i++) {
                    mediaSources[i] = buildMediaSource(mediaUris[i], null);
                }
                // There is one URI here, so its source is used directly; concatenation applies
                // only to several.
                MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                        : new ConcatenatingMediaSource(mediaSources);
                // When the timeline is not seekable, prepare resets both position and state.
                player.prepare(mediaSource, !isSeekable, !isSeekable);
                if(getOnStateChangedListener()!=null) {
                    getOnStateChangedListener().onPreviewLoadFinished(this, mediaUris[0].toString());
                }
                // Stays true if a permission request was started, so a later call prepares again.
                needsPrepare = false;
            }
        }
    }


    // Internal methods

    private MediaSource buildMediaSource(Uri uri, String extension) {
        MediaSource mediaSource;
        // Callers here pass a null extension, so the type comes from the last path segment. For
        // example, .../master.m3u8 gives TYPE_HLS and .../clip.mp4 gives TYPE_OTHER.
        @C.ContentType int type = Util.inferContentType(!TextUtils.isEmpty(extension) ? "."
                + extension : uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource(uri, createDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(dataSourceFactory), mainHandler, eventLogger);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, createDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(dataSourceFactory), mainHandler, eventLogger);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, mainHandler, eventLogger);
                break;
            case C.TYPE_OTHER:
                // Progressive files are wrapped so that they loop indefinitely.
                mediaSource = new LoopingMediaSource(new ExtractorMediaSource(uri, dataSourceFactory,
                        new DefaultExtractorsFactory(), mainHandler, eventLogger));
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return mediaSource;
    }

    private void onInitialLoad() {
    }

    private void onPlaybackEnded() {
        setPlaying(false);
        playerView.getPlayer().setPlayWhenReady(false);
        // Rewinds only at the end. For example, at 10000 of 10000 ms it seeks to 0, while an error
        // at 4000 ms keeps the position.
        if(player.getCurrentPosition() >= player.getDuration()) {
            player.seekTo(0);
        }
    }
}
