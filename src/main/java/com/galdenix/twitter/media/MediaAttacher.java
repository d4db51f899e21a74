package com.galdenix.twitter.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.bridatra.ImageException;
import com.bridatra.LoginException;
import com.bridatra.NetworkException;
import com.bridatra.ConfigException;
import com.bridatra.TimelineException;
import com.bridatra.FeedException;
import com.bridatra.ShareException;
import com.bridatra.media.DialogHelper;
import com.bridatra.media.MediaFileUtils;
import com.bridatra.media.TaskException;
import com.bridatra.touiteur.FragmentNewTweet;
import com.bridatra.touiteur.MediaScanner;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TwitterConfig;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.outbox.UploadPictureFactory;

import java.io.File;
import java.io.IOException;

public final class MediaAttacher {
	
	public static interface AttachListener {
        
        /**
         * Listener to call when media has been attached
         * 
         * @param aMedia Uri previewed Media 
         * @param aQueuedMedia File Media to share
         * @param aQueuedUrl Url returned from media provider
         * @param aType attach kind, can be AttachKind.IMAGE = 1 or AttachKind.VIDEO = 2
         */
		public void onAttached(Uri aMedia, Uri aQueuedMedia, String aQueuedUrl, int aType);

        /**
         * Listener to call when media attachment has been cancelled
         */
		public void onAttachRemoved();

        /**
         * Listener to call if an error occurs
         */
		public void onAttachCancelled();

        final class AttachKind {
            public final static int IMAGE = 1;
            /**
             * Bit values (1 and 2), so kinds can be combined as flags.
             */
            public final static int VIDEO = 1<<1;

            private final static int[] KINDS = new int[] {IMAGE, VIDEO};

            protected AttachKind() {
                // empty
            }
        }
	}
	Uri mediaUri ;
	private String outboxKey ;
	private Uri queuedUri;
	Activity activity;
    AttachListener listener;

	public MediaAttacher(final Activity activity, final AttachListener listener) {

		this.activity = activity;
        this.listener = listener;
	}

	/**
	 * Does, if all goes by, the :
	 * - Picture verification
	 * - Video verification
	 * - Picture preview preparation
	 * - Video upload queuing preparation
	 * 
	 * @param aSrcUri Source Uri to attach as provided by external intents.
     * @return  true if the attachment succeeded,
     *          false if the attachment cancelled OR on error.
	 */
	public final boolean attachMedia(final Uri aSrcUri, final boolean aUseAlternativeService) throws SecurityException {
		// done starts false, and it is returned as false whenever one of the caught exceptions
		// ends the attach.
		boolean done = false, isVideo = false, isImage = false;
		try {
			
			if (MediaFileUtils.isPhotoFormat(activity, aSrcUri)) {
				isImage = true;
				if (aSrcUri == null) {
					MediaFileUtils.showUnsupportedFormatToast();
				} else {

					// first check if we can use the file directly
					File attachFile = MediaFileUtils.getMediaFile(aSrcUri);
					// A path that does not exist on disk is dropped, so the content resolver check
					// below is used instead.
					if (attachFile != null && !attachFile.exists()) {
						PlumeLog.logDebug(FragmentNewTweet.class, "picture file doesn't exist:"+attachFile); //$NON-NLS-1$
						attachFile = null;
					}
					boolean startAttach = attachFile != null;
					if (!startAttach) {
                        // Falls back to the application instance when the activity is missing or
                        // finishing, so the content resolver lookup can still run.
                        Context context = (activity!=null && !activity.isFinishing())? activity : Touiteur.appContext;
                        ContentResolver cr = context.getContentResolver();
                        startAttach = cr.getType(aSrcUri)!=null;
                        if (!startAttach)
                            startAttach = attachFile!=null && attachFile.exists();
					}
					final Uri photoUri;
					if (!startAttach) {
						ToastUtils.showShortToast(this.activity, R.string.attach_notfound);
						photoUri = null;
					} else {
						// The photo is only attached when a photo upload URL is configured.
						photoUri = UploadPictureFactory.getPictureString(false, false) != null? aSrcUri : null;
					}

					// now if ok, attach to view while uploading ;
					if (photoUri != null && mediaUri == null) {
						mediaUri = attachFile != null ? Uri.parse(attachFile.getPath()) : photoUri;
						if (mediaUri != null) {
							done = true;
							ToastUtils.showLongToast(this.activity.getApplicationContext(), R.string.toast_picturequeued);
						} else {
							done = false;
							ToastUtils.showLongToast(this.activity.getApplicationContext(),	R.string.toast_pictureerror);
						}
						if (attachFile != null) {
							new MediaScanner(this.activity).scanFile(attachFile);
						}
					}
				}
			} else if ((done = MediaFileUtils.isVideoFormat(this.activity, aSrcUri))) {
				isVideo = true;
                done = uploadVideo(aSrcUri, aUseAlternativeService);
			}
			if (done) {
                // Show preview to user.
                if (isImage) {
                    if (this.listener != null) {
                        // For images outboxKey is not set in this method, so it can still
                        // hold a value from an earlier video attach, or be null.
                        this.listener.onAttached(aSrcUri, mediaUri, outboxKey, AttachListener.AttachKind.IMAGE);
                    }
                } else if (isVideo) {
                    if (this.listener != null) {
                        this.listener.onAttached(queuedUri, mediaUri, outboxKey, AttachListener.AttachKind.VIDEO);
                    }
                }
			}
		} catch (final NetworkException aNetworkException) {
			final String msg = aNetworkException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aNetworkException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			// The dialog lets the user retry through the alternative service, which skips the
			// Twitter limit checks.
			showDmWarning(aSrcUri, aNetworkException.getMessage());
		} catch (final TimelineException aTimelineException) {
			final String msg = aTimelineException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aTimelineException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			MediaFileUtils.showVideoLimitToast();
		} catch (final TaskException aTaskException) {
			final String msg = aTaskException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aTaskException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			MediaFileUtils.showUnsupportedFormatToast();
		} catch (final ShareException aShareException) {
			final String msg = aShareException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aShareException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			MediaFileUtils.showVideoGifToast();
		} catch (final ImageException aImageException) {
			final String msg = aImageException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aImageException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			showDmWarning(aSrcUri, aImageException.getMessage());
		} catch (final ConfigException aConfigException) {
			final String msg = aConfigException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aConfigException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			showDmWarning(aSrcUri, aConfigException.getMessage());
		} catch (final LoginException aLoginException) {
			final String msg = aLoginException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aLoginException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			showDmWarning(aSrcUri, aLoginException.getMessage());
		} catch (final FeedException aFeedException) {
			final String msg = aFeedException.getMessage();
			PlumeLog.logError(FragmentNewTweet.class, "onViewCreated Error: " + msg, aFeedException); //$NON-NLS-1$
            if (this.listener != null)
                this.listener.onAttachCancelled();
			showDmWarning(aSrcUri, aFeedException.getMessage());
		}
        return done;
	}

	/**
	 * Will show a dialog asking the user if they wants to really send an attachment in a DM
	 */
	private void showDmWarning(final Uri aImage, final String aMessage) {
        // Posted to the UI thread, since attachMedia may run on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		DialogHelper.showConfirmDialog(activity, aMessage + "\n\n *" + getString(R.string.warn_dm_picture), //$NON-NLS-1$
        				new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Accepting runs the whole attach again with the alternative
                                    // service, so the Twitter size and format limits are not
                                    // checked.
                                    attachMedia(aImage, true);
		                        }
                                else {
                                    if (listener != null) {
                                        listener.onAttachRemoved();
                                    }
                                    dialog.dismiss();
                                }
		                    }
		                });
            }
        });
	}

    /**
     * Checks a video against the limits of the selected media host and prepares it for upload.
     *
     * @param aMediaUri Uri
     * @param aUseAlternativeService whether the alternative media service is used
     * @return boolean
     * @throws NetworkException
     * @throws TimelineException
     * @throws TaskException
     * @throws ShareException
     * @throws ConfigException
     * @throws ImageException
     * @throws LoginException
     * @throws FeedException
     */
    private boolean uploadVideo(final Uri aMediaUri, final boolean aUseAlternativeService)
            throws NetworkException, TimelineException, TaskException, ShareException, ConfigException, ImageException, LoginException, FeedException, SecurityException {

        Log.e("!!!!!!!!!!! dm_url: ", aMediaUri.toString());

        // String.valueOf gives "null" when the uri is null, so the debug log below cannot throw.
        String mediaUriString = String.valueOf(aMediaUri);
        PlumeLog.logDebug(FragmentNewTweet.class, "uploadVideo uri=" + mediaUriString + ", addPictureLink=true"+", useAlternativeService="+aUseAlternativeService);
        boolean canUploadVideo = true;

        if (aMediaUri == null) {

            mediaUriString = getString(R.string.toast_video_error);
            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error: " + mediaUriString); //$NON-NLS-1$

            MediaFileUtils.showVideoErrorToast();
            canUploadVideo = false;
        } else {

            // check if the format of the file is really video
            boolean isVideo = MediaFileUtils.isVideoFormat(Touiteur.appContext.getApplicationContext(), aMediaUri);
            PlumeLog.logDebug(FragmentNewTweet.class, "uploadVideo isVideoFormat = " + isVideo);

            if (!isVideo) {
                mediaUriString = getString(R.string.error_media_not_supported_file_format);
                PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error: " + mediaUriString); //$NON-NLS-1$
                MediaFileUtils.showUnsupportedFormatToast();
                canUploadVideo = false;
            } else {

                // if possible we want to upload video as file
                // check if we can
                File attachFile = MediaFileUtils.getMediaFile(aMediaUri);
                if (attachFile != null && !attachFile.exists()) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo  Error: Video file doesn't exist: "+attachFile); //$NON-NLS-1$
                    // we may not be able to upload file by path
                    attachFile = null;
                }
                if (attachFile == null || !attachFile.exists()) {
                    mediaUriString = getString(R.string.attach_notfound);
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$
                    ToastUtils.showShortToast(this.activity.getApplicationContext(), R.string.attach_notfound);
                    canUploadVideo = false;
                } else {
                    // First we check the current mediahost defined by user because before we upload the video we might need to do
                    // some checks based on the selected MediaHost
                    // get the media host value for the current video upload
                    UserPreferences.MediaHostMode mediaHost = (UserPreferences.MediaHostMode) UserPreferences.getInstance().getEnum(UserPreferences.MediaHost);
                    String hostMode = mediaHost==null? "null" : mediaHost.toString(); //$NON-NLS-1$
                    PlumeLog.logDebug(FragmentNewTweet.class, "uploadVideo mediaHost: " + hostMode+", useAlternativeService: "+aUseAlternativeService);//$NON-NLS-1$
                    // if MediaHost is set to Twitter we check video limitation values
                    if (mediaHost == UserPreferences.MediaHostMode.Twitter && !aUseAlternativeService) {
                        // check media file size limit
                        if (attachFile.length()> TwitterConfig.refreshPreferences().getInt(TwitterConfig.VideoSizeLimit)) {
                            throw new NetworkException(getString(R.string.dialog_twitter_limit_video_size));
                        }

                        // check resolution first!!!
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        // For these uris the retriever is given the plain path instead of the
                        // content uri.
                        Uri retrieverUri = MediaFileUtils.isEstrongsUri(aMediaUri)? Uri.parse(aMediaUri.getPath()) : aMediaUri;
                        mediaMetadataRetriever.setDataSource(activity, retrieverUri);
                        final String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        final String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        PlumeLog.logDebug(FragmentNewTweet.class, "video resolution: widthValue = "+width+", heightValue = "+height);

                        int widthValue = 0;
                        int heightValue = 0;

                        // Only width is checked for null, so a missing height makes
                        // Integer.valueOf throw. When width is missing both stay 0, and the
                        // minimum check below then rejects the video.
                        if (width != null && width != null) {
                            widthValue = Integer.valueOf(width);
                            heightValue = Integer.valueOf(height);
                        }

                        PlumeLog.logDebug(FragmentNewTweet.class, "video resolution: width = "+widthValue+", height = "+heightValue);
                        // it cannot be larger than 1280x1024
                        if(widthValue > 1280 || heightValue > 1024){
                            mediaUriString = getString(R.string.error_video_higher_resolution_limit);
                            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$
                            throw new ConfigException(getString(R.string.error_video_higher_resolution_limit));
                        }
                        // it cannot be under 32x32
                        else if(widthValue < 32 || heightValue < 32){
                            mediaUriString = getString(R.string.error_video_lower_resolution_limit);
                            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$
                            throw new ConfigException(getString(R.string.error_video_lower_resolution_limit));
                        }

                        // retrieve duration of the video to perform checking
                        String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // Metadata duration is in milliseconds, and integer division drops the
                        // remainder, so 30999 ms counts as 30 s. A missing duration makes
                        // parseLong throw.
                        long videoDuration = Long.parseLong(durationString)/1000;

                        // check if video length is beyond the duration limit
                        if (videoDuration > TwitterConfig.refreshPreferences().getInt(TwitterConfig.VideoDurationLimit)) {
                            // throw exception that video duration limit has been reached !!!
                            mediaUriString = getString(R.string.error_video_duration_limit); //$NON-NLS-1$
                            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$

                            throw new ImageException(getString(R.string.error_video_duration_limit));
                        }
                        // check for rest of limitations
                        else {
                            MediaExtractor mediaExtractor = new MediaExtractor();
                            // Defaults pass every check below, so a track without one of these
                            // keys, or a failed extractor read, is not rejected for it.
                            int channelCount = 2, aacProfile = 0, frameRate = 24;
                            try {
                                mediaExtractor.setDataSource(attachFile.getPath());

                                int numTracks = mediaExtractor.getTrackCount();
                                // Later tracks overwrite earlier ones, so with several audio or
                                // video tracks only the last one's values are checked.
                                for (int i = 0; i < numTracks; i++) {
                                    MediaFormat currentTrackFormat = mediaExtractor.getTrackFormat(i);
                                    String mime = currentTrackFormat.getString(MediaFormat.KEY_MIME);

                                    if (mime.startsWith("video/")) {
                                        if (currentTrackFormat.containsKey(MediaFormat.KEY_FRAME_RATE))
                                            frameRate = currentTrackFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                                    } else if (mime.startsWith("audio/")) {
                                        if (currentTrackFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                                            channelCount = currentTrackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                                        if (currentTrackFormat.containsKey(MediaFormat.KEY_AAC_PROFILE))
                                            aacProfile = currentTrackFormat.getInteger(MediaFormat.KEY_AAC_PROFILE);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Always release mediaExtractor.
                                mediaExtractor.release();
                            }

                            // check if channel count is beyond 2
                            if(channelCount > 2){
                                // throw exception that audio channel limit has been reached!!!
                                mediaUriString = getString(R.string.error_audio_channels_limit);
                                PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$

                                throw new FeedException(getString(R.string.error_audio_channels_limit));
                            }

                            // check if frame rate is beyond 40 fps, 40 fps is max value
                            else if(frameRate > 40){
                                // throw exception that frame rate limit has been reached!!!
                                mediaUriString = getString(R.string.error_video_frame_rate_limit);
                                PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$

                                throw new LoginException(getString(R.string.error_video_frame_rate_limit));
                            }

                            // check if aac profile is beyond 4
                            else if(aacProfile > 4){
                                // throw exception that audio profile limit has been reached!!!
                                mediaUriString = getString(R.string.error_audio_profile_limit);
                                PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$

                                throw new FeedException(getString(R.string.error_audio_profile_limit));
                            }
                            // check if uploaded video has a aspect ration higher than 3:1 or lower than 1:3
                            else if( widthValue/heightValue >=3 || heightValue/widthValue >=3 ){
                                // throw exception that video aspect ration limit has been reached
                                mediaUriString = getString(R.string.error_video_aspect_ratio_limit);
                                PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + mediaUriString);//$NON-NLS-1$

                                throw new LoginException(getString(R.string.error_video_aspect_ratio_limit));
                            }

                        }
                    }

                    // now if everything went ok, and we are wearing a "mediaUri == null" hat
                    // we are ready to attach the video to the view
                    String videoUrl = UploadPictureFactory.getPictureString(false, true, aUseAlternativeService);
                    if(videoUrl == null){
                        canUploadVideo = false;
                    }

                    else if(mediaUri== null){
                        queuedUri = aMediaUri;
                        mediaUri = Uri.parse(attachFile.getPath());
                        outboxKey = videoUrl;
                        ToastUtils.showLongToast(this.activity.getApplicationContext(), R.string.toastvideoqueued);
                    }

                    else {
                        canUploadVideo = false;
                    }
                }
            }
        }

        return canUploadVideo;
    }

    /**
     * Needs a non-null activity, because strings are read from its resources.
     */
    public final String getString(int stringId) {
        return activity.getResources().getString(stringId);
    }
}
