/*
 * Posts a new tweet for a TwitterAccount as a queued outbox item that can be parcelled and resumed
 * later. execute() first uploads each attached media through uploader slots derived from
 * placeholders in the text, storing every returned media id in uploadedPictureIds and persisting
 * it through OutboxDatabase, so a retry skips files already sent. It then may shorten over-long
 * text through TwitLonger, resolves the user ids to exclude from a reply, and posts to
 * statuses/update or statuses/update_with_media. Recognised upload rejections and duplicate-tweet
 * responses set a user-facing error instead of throwing. afterRun() then links the TwitLonger post
 * to the sent tweet id.
 */
package com.bridatra.touiteur.outbox;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import co.tophe.HttpException;
import co.tophe.TopheClient;
import co.tophe.TopheException;
import co.tophe.body.HttpBodyMultiPart;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.flurry.android.FlurryAgent;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.media.MediaFileUtils;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.shortened.TweetShortener;
import com.bridatra.socialapi.twitter.shortened.TweetShortenerTwitLonger;
import com.bridatra.touiteur.HiddenPrefKey;
import com.bridatra.touiteur.ImageLoaderInit;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TwitterConfig;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.analytics.AnalyticsManager;
import com.bridatra.touiteur.events.BusHolder;
import com.bridatra.touiteur.events.TweetHolder;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.PictureUtils;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.media.TwitterMediaUploader;
import com.galdenix.twitter.media.ImageUploader;
import com.galdenix.twitter.media.UploadException;
import com.galdenix.twitter.media.TwitterChunkedVideoUpload;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * create a new status
 */
public class OutemTwitterSendStatus extends Outem<TwitterAccount> implements OutemSendStatus<TwitterNetwork> {
	// parcel
	public static final Parcelable.Creator<OutemTwitterSendStatus> CREATOR = new Parcelable.Creator<OutemTwitterSendStatus>() {
		public OutemTwitterSendStatus createFromParcel(Parcel in) {
			return new OutemTwitterSendStatus(in);
		}

		public OutemTwitterSendStatus[] newArray(int size) {
			return new OutemTwitterSendStatus[size];
		}
	};

	final TweetId replyToId;
	final GeoLocation location;
	final CopyOnWriteArrayList<Uri> pictureUris;
	/**
	 * Set only by the creation constructor; an instance rebuilt from a parcel keeps -1.
	 */
	private long creationTime = -1;

	/**
	 * Holds media ids in the same order as pictureUris, so the i-th id belongs to the i-th picture
	 * and slot.
	 */
	final CopyOnWriteArrayList<String> uploadedPictureIds;
	/**
	 * Zero or less means no media-id upload has started yet; otherwise it is the time of the first
	 * such upload, in milliseconds.
	 */
	long firstUploadTime;
	String attachmentUrl;
	String twitlongerId;

	/**
	 * Rebuilt from the text on each execute() and not parcelled; it stays null when no
	 * placeholders are found.
	 */
	List<ImageUploader> pictureSlots;
	private String uploadedText;

	/**
	 * NEW OBJECT FOR A NEW CREATION
	 */
	public OutemTwitterSendStatus(int outemId, TwitterAccount account, String text, TweetId replyToId, GeoLocation location, Uri imagesLocation[], String uploadedIds[], long firstUploadTime, String attachmentUrl) {
		// Both arrays are required: a null imagesLocation is rejected explicitly, and a null
		// uploadedIds fails in the CopyOnWriteArrayList array constructor.
		super(outemId, account, text);

		if (imagesLocation == null)
			throw new NullPointerException();
		this.replyToId = replyToId;
		this.location = location;
		this.pictureUris = new CopyOnWriteArrayList<Uri>(imagesLocation);
		this.uploadedPictureIds = new CopyOnWriteArrayList<String>(uploadedIds);
		this.firstUploadTime = firstUploadTime;
		this.attachmentUrl = attachmentUrl;
		this.creationTime = System.currentTimeMillis();
	}

	/**
	 * A PARCELLED OBJECT, for resuming purpose
	 */
	private OutemTwitterSendStatus(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them after the base data.
		// Location is not parcelled, so a resumed item has none.
		super(in);

		location = null; // FIXME, writeToParcel + parcel ctr

		// placeholder byte, always written as 0
		in.readByte();
		this.replyToId = (TweetId) in.readParcelable(this.getClass().getClassLoader());
		// The URIs come back as a Parcelable array and are cast one by one into the list.
		Parcelable uriParts[] = in.readParcelableArray(this.getClass().getClassLoader());
		this.pictureUris = new CopyOnWriteArrayList<Uri>();
		for (Parcelable p : uriParts)
			this.pictureUris.add((Uri) p);
		this.uploadedPictureIds = new CopyOnWriteArrayList<String>();
		in.readStringList(this.uploadedPictureIds);
		this.firstUploadTime = in.readLong();
		this.attachmentUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order below must match the parcel constructor. Slots, TwitLonger id, the sent tweet
		// and the upload-failure flag are not written.
		super.writeToParcel(dest, flags);

		dest.writeByte((byte) 0);
		dest.writeParcelable(replyToId, 0);
		dest.writeParcelableArray(pictureUris.toArray(new Uri[pictureUris.size()]), 0);
		dest.writeStringList(uploadedPictureIds);
		dest.writeLong(firstUploadTime);
		dest.writeString(attachmentUrl);
	}

	/**
	 * Once true, no status request is sent and error is set instead. Nothing in execute() resets
	 * it for this instance.
	 */
	private boolean chunkedUploadFailed = false;

	@Override
	protected final void execute() throws TopheException {
		PlumeLog.logInfo(OutemTwitterSendStatus.class, "OutemTwitterSendStatus started");

		// Kept as the text actually sent, for comparison with the text Twitter returns at the end
		// of execute().
		uploadedText = text;

		// upload pictures
		if (!pictureUris.isEmpty()) {
			pictureSlots = UploadPictureFactory.getUploaders(account, text);
			// Example: first upload at 10:00 and a retry at 11:05 gives 3,900,000 ms, which is at
			// least 3,600,000, so the stored ids are cleared and every file is uploaded again.
			if(firstUploadTime > 0L && System.currentTimeMillis() - firstUploadTime >= 60 * 60 * 1000) {
				// reset the media upload if it took more than 1h to send a tweet
				uploadedPictureIds.clear();
				firstUploadTime = 0L;
			}
			if (pictureSlots == null) {
				PlumeLog.logError(OutemTwitterSendStatus.class, "Can't find picture placeholders in " + text);
			} else {
				// A count mismatch is only logged; the loop below stops at the shorter of the two
				// lists.
				if (pictureSlots.size() != pictureUris.size()) {
					PlumeLog.logWarning(OutemTwitterSendStatus.class, "The picture placeholders (" + pictureSlots + ") don't match the amount of pictures " + pictureUris + " in "
							+ text);
				}
				Iterator<ImageUploader> slotsIter = pictureSlots.iterator();
				Iterator<Uri> picturesIter = pictureUris.iterator();
				Iterator<String> uploadedIter = uploadedPictureIds.iterator();
				while (slotsIter.hasNext() && picturesIter.hasNext()) {
					ImageUploader pictureSlot = slotsIter.next();
					// For media-id uploaders the placeholder links are stripped and one trailing
					// line separator is removed. text is replaced as well, so later replacement
					// and the length count work on the cleaned text.
					if (pictureSlot instanceof TwitterChunkedVideoUpload || pictureSlot instanceof TwitterMediaUploader) {
						// these are sent by media id, drop the placeholders from the text
						uploadedText = UploadPictureFactory.cleanUploader(text, new String[]{"https://pic.twitter.com/xxxxxxxx", "https://pic.twitter.com/vvvvvvvv"});
						if(uploadedText.endsWith(System.lineSeparator())) {
							uploadedText = uploadedText.substring(0, uploadedText.lastIndexOf(System.getProperty("line.separator")));
						}
						text = uploadedText;
					}
					Uri pictureUri = picturesIter.next();
					// A missing or empty stored id means this picture still has to be uploaded.
					String mediaId = uploadedIter.hasNext() ? uploadedIter.next() : null;
					if (TextUtils.isEmpty(mediaId)) {
						// A null file aborts the whole execute() with an UploadException.
						File pictureFile = PictureUtils.getUploadableFile(pictureUri, pictureSlot);
						if (pictureFile == null) {
							throw new UploadException("no file for " + pictureSlot + " in " + text);
						}
						Uri actualTempFileUri = MediaFileUtils.getFileUri(pictureFile);
						String mimeType = null;
						// If guessing fails, mimeType stays null and is passed to the uploader
						// as-is.
						try {
							mimeType = URLConnection.guessContentTypeFromName(pictureFile.toString());
						} catch(IndexOutOfBoundsException e) {
							PlumeLog.logError(OutemTwitterSendStatus.class, "Failed to guess the type of "+pictureFile.toString()+" "+e.getMessage());
						}

						// A 413 on upload or a 400 when finalizing a chunked upload is swallowed;
						// either sets chunkedUploadFailed so the status is not posted and a
						// user-facing error is set instead.
						try {
							mediaId = pictureSlot.uploadFile(pictureFile, mimeType);
						} catch (HttpException e) {
							// The HTTP status is read from a Volley ServerError two causes down.
							// Example: message "Failed to upload" with status 413 is swallowed,
							// mediaId stays null, and nothing is recorded for this picture. Any
							// other message or status is rethrown.
							boolean shouldThrow = true;
							if(e.getMessage().contains("Failed to upload")) {
								Throwable cause = e.getCause();	
								if(cause != null && cause.getCause() != null && cause.getCause() instanceof com.android.volley.ServerError) {
									int statut = ((com.android.volley.ServerError) cause.getCause()).networkResponse.statusCode;	
									if(statut == 413) {
										shouldThrow = false;
										chunkedUploadFailed = true;
									}
								}
							} else if(e.getMessage().contains("Failed to finalize upload chunked")) { //FINALIZE media upload phase
								Throwable cause = e.getCause();
								if(cause != null && cause.getCause() != null && cause.getCause() instanceof com.android.volley.ServerError) {
									int statut = ((com.android.volley.ServerError) cause.getCause()).networkResponse.statusCode;	
									if(statut == 400) {
										shouldThrow = false;
										chunkedUploadFailed = true;
									}
								}
							}
							if (shouldThrow) {
								throw e;
							}
						}
						PlumeLog.logDebug(OutemTwitterSendStatus.class, "Sent picture id " + mediaId);
						// Only a temporary copy is deleted, meaning a file whose URI differs from
						// the original and that is not an Estrongs URI.
						if (!MediaFileUtils.isEstrongsUri(pictureUri) && !actualTempFileUri.equals(pictureUri)) {
							PlumeLog.logVerbose(OutemTwitterSendStatus.class, "delete temporary file " + pictureFile);
							pictureFile.delete();
						}
					}
					// Each id is stored once and saved immediately, so a later failure in this run
					// still keeps it for the retry. The placeholder in text is then replaced with
					// the id.
					if (!TextUtils.isEmpty(mediaId) && !uploadedPictureIds.contains(mediaId)) {
						uploadedPictureIds.add(mediaId);
						// Only media-id uploaders start the one-hour window checked above.
						if((pictureSlot instanceof TwitterChunkedVideoUpload || pictureSlot instanceof TwitterMediaUploader) && firstUploadTime <= 0L) {
							firstUploadTime = System.currentTimeMillis();
						}
						OutboxDatabase.INSTANCE.updateUploadedMedia(this);
						text = UploadPictureFactory.replaceUploader(pictureSlot, mediaId, text);
						AnalyticsManager.getInstance().logSimpleEvent("PicUpload", pictureSlot.getClass().getSimpleName());
					}
				}
			}
		}

		// search for twitlonger
		boolean needTwitlonger = false;
		int limit = HiddenPrefKey.preferences().getInt(HiddenPrefKey.CharLimit);
		// Length is measured without media links. Example: limit 280 and length 300 asks
		// TwitLonger to shorten; if it returns no short text, the full text is posted.
		int nbCar = TwitterConfig.getTweetLength(TwitterConfig.removeMediaLinks(text));
		if (nbCar > limit - 0) {
			TweetShortener.ShortenedData sd = TweetShortenerTwitLonger.INSTANCE.getShortenedText(getAccount(), text, isInReplyTo() ? replyToId : null, 0);
			if (sd != null && !TextUtils.isEmpty(sd.shortText)) {
				text = sd.shortText;
				twitlongerId = sd.shortenId;
				needTwitlonger = true;
			}
		}

		TwitterClient client = account.getClient();
 
		TwitterClient.StatusUpdate status = client.new StatusUpdate(text);
		String excludeReplyUserIds = null;
		if (isInReplyTo()) {
			status.replyToId = replyToId;

			// A non-null key is used directly as the exclusion list. Otherwise a tag that is not
			// empty once "@" is removed is looked up by screen name.
			if (key != null) {
				excludeReplyUserIds = key;
			} else
				if (tag != null && !TextUtils.isEmpty(tag.replace("@", ""))) {
					// we don't know if tag is a screenName or an ID...
					// query to get the IDs
					TouitTweet responses[] = account.getClient().lookupUsersByScreenNames(tag, "sendStatus [ignored users]");
					// Compared by identity with the shared empty result. Example: senders with ids
					// 12 and 34 give "12,34".
					if (responses != TwitterClient.emptyTweets) {
						String userIds = "";
						for (TouitTweet response : responses) {
							if (userIds.length() > 0)
								userIds += ",";
							userIds += response.getSender().getUserId();
						}
						if (!TextUtils.isEmpty(userIds))
							excludeReplyUserIds = String.valueOf(userIds);
					}
				}
		}
		if (location != null)
			status.geoLocation = new GeoLocation(location.latitude, location.longitude);
		
		if (!uploadedPictureIds.isEmpty()) {
			// Index i of uploadedPictureIds is matched to pictureSlots.get(i); only video or
			// animated ids go into media_ids, and non-numeric ids are skipped. Without slots (their
			// placeholders were stripped by an earlier try) every stored id goes into media_ids.
			for(int i=0; i<uploadedPictureIds.size(); i++) {
				String mediaId = uploadedPictureIds.get(i);
				// Example: stored ids "111" and "abc" with media-id slots give mediaIds [111],
				// because "abc" fails to parse and is skipped.
				if(pictureSlots == null || pictureSlots.isEmpty() ||
						(pictureSlots.get(i) instanceof TwitterChunkedVideoUpload || pictureSlots.get(i) instanceof TwitterMediaUploader)) {
					try {
						long mediaIdLong = Long.parseLong(mediaId);
						if (status.mediaIds == null) {
							status.mediaIds = new ArrayList<Long>(1);
						}
					
						status.mediaIds.add(mediaIdLong);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		
		try {
			PlumeLog.logInfo(OutemTwitterSendStatus.class, "OutemTwitterSendStatus sending...");
			// For a status link, the quoted tweet is fetched by the last path segment of the URL,
			// through a TouitId whose only meaningful method is getString(). The result is
			// discarded, so this call's only effect is that a failure throws into the catch below.
			if (attachmentUrl!=null && attachmentUrl.contains("https://twitter.com/") && attachmentUrl.contains("/statuses/")) {
				TouitId touitId = new TouitId() {
					@Override
					public void writeToParcel(Parcel dest, int flags) {
					}

					@Override
					public boolean isInvalid() {
						return false;
					}

					@Override
					public int describeContents() {
						return 0;
					}

					@Override
					public int compareTo(Object another) {
						return 0;
					}

					@Override
					public String getString() {
						Uri attachement = Uri.parse(OutemTwitterSendStatus.this.attachmentUrl);
						String tweetId = attachement.getLastPathSegment();
						return tweetId;
					}
				};
				account.getClient().getTweet(touitId);
			}
			if (!chunkedUploadFailed) {
				// build the status update request
				HttpBodyParameters parameters;
				// Multipart is used only when the status carries a file or a stream; otherwise the
				// body is URL-encoded.
				if (status.mediaFile == null && status.mediaStream == null) {
					parameters = new HttpBodyUrlEncoded();
				} else {
					parameters = new HttpBodyMultiPart();
				}
				parameters.add("status", status.status);
				if (status.replyToId != null && !status.replyToId.isInvalid()) {
					parameters.add("in_reply_to_status_id", status.replyToId.getString());
					parameters.add("auto_populate_reply_metadata", true);
					if (!TextUtils.isEmpty(excludeReplyUserIds)) {
						parameters.add("exclude_reply_user_ids", excludeReplyUserIds);
					}
				}
				if (status.geoLocation != null) {
					parameters.add("lat", String.valueOf(status.geoLocation.latitude));
					parameters.add("long", String.valueOf(status.geoLocation.longitude));
				}
				parameters.add("trim_user", true);
				if (attachmentUrl != null && attachmentUrl.length() > 0) {
					parameters.add("attachment_url", attachmentUrl);
				}
				parameters.add("tweet_mode", "extended");
				HttpTwitterRequest request;
				// File or stream goes to statuses/update_with_media. Otherwise statuses/update is
				// used with media ids joined by commas, e.g. [111, 222] becomes "111,222".
				if (status.mediaFile != null) {
					((HttpBodyMultiPart) parameters).addFile("media[]", status.mediaFile, status.mediaType);
					request = client.buildPostRequest("statuses/update_with_media", TwitterClient.EndpointKind.apiKind, parameters, client.tweetLoader);
				} else if (status.mediaStream != null) {
					((HttpBodyMultiPart) parameters).addStream("media[]", status.mediaStream, status.totalBytes, status.mediaType);
					request = client.buildPostRequest("statuses/update_with_media", TwitterClient.EndpointKind.apiKind, parameters, client.tweetLoader);
				} else {
					if (status.mediaIds != null) {
						parameters.add("media_ids", TextUtils.join(",", status.mediaIds));
					}
					request = client.buildPostRequest("statuses/update", TwitterClient.EndpointKind.apiKind, parameters, client.tweetLoader);
				}
				sentTweet = (TouitTweet) TopheClient.parseRequest(request);
				PlumeLog.logInfo(OutemTwitterSendStatus.class, "OutemTwitterSendStatus sending finished");
			} else {
				// Upload rejected earlier: sentTweet stays null and only the error message is set.
				Context context = Touiteur.appContext;
				error = context.getResources().getString(R.string.error_media_unsupported);
			}
		} catch (TopheException e) {
			boolean shouldThrow = true;

			// Applies only when the first slot is a TwitterStatusUploader. Temporary failures
			// become an UploadException, stored ids are saved, and an exception carrying status
			// 200 is logged and swallowed.
			if (pictureSlots != null && !pictureSlots.isEmpty() && pictureSlots.get(0) instanceof UploadPictureFactory.TwitterStatusUploader) {
				if (e.isTemporaryFailure()) {
					throw new UploadException("failed to upload " + pictureUris, e);
				}

				if (!uploadedPictureIds.isEmpty()) {
					OutboxDatabase.INSTANCE.updateUploadedMedia(this);
				}

				if (e.getStatusCode() == 200) {
					PlumeLog.logInfo(OutemTwitterSendStatus.class, "Picture upload seems to be ok: " + e.getMessage() + "\nheaders:" + e.getReceivedHeaders(), e);
					shouldThrow = false;
				}
			}

			// A duplicate tweet is not rethrown; it is reported through error instead.
			if (isDuplicateError(e)) {
				shouldThrow = false;
				Context context = Touiteur.appContext;
				error = context.getResources().getString(R.string.duplicated_tweet);
			}

			if (shouldThrow)
				throw e;
		}

		// Skipped after TwitLonger shortening, because the posted text then differs on purpose. If
		// neither text contains the other and the text is not a status link, the mismatch is
		// logged to Flurry and sentTweet is cleared.
		if (sentTweet != null && !needTwitlonger) {
			String linkText = sentTweet.getLinkText();
			if (!linkText.contains(uploadedText) && !uploadedText.contains(linkText)) {
				// the message sent on twitter is not the message we tried to send
				boolean accepted = (text.contains("https://twitter.com/") && text.contains("/statuses/"));
				if(!accepted) {
					Map<String, String> data = new ArrayMap<String, String>();
					data.put("Sent", text);
					data.put("Received", sentTweet.getText());
					if(FlurryAgent.isSessionActive())
						FlurryAgent.logEvent("SendFailed", data);
					sentTweet = null;
				}
			}
		}

	}

	/**
	 * True only when the cause is a Volley AuthFailureError with a 403 response whose UTF-8 body
	 * contains "187". An encoding failure is printed and the method returns false.
	 */
	private static boolean isDuplicateError(TopheException e) {
		if (e.getCause() == null || !(e.getCause() instanceof com.android.volley.AuthFailureError))
			return false;
		com.android.volley.AuthFailureError responseError = (com.android.volley.AuthFailureError) e.getCause();
		if (responseError == null || responseError.networkResponse== null || responseError.networkResponse.statusCode != HttpURLConnection.HTTP_FORBIDDEN )
			return false;

		String messageJson;
		try {
			messageJson = new String(((com.android.volley.AuthFailureError) e.getCause()).networkResponse.data, "UTF-8");
			if (TextUtils.isEmpty(messageJson))
				return false;
			if (messageJson.contains("187"))
				return true;
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}


		return false;
	}

	/**
	 * Null until a post succeeds, and cleared again if the returned text does not match.
	 */
	public TouitTweet sentTweet;

	@Override
	protected final void afterRun() {
		if (twitlongerId != null && sentTweet != null) {
			try {
				TweetShortenerTwitLonger.INSTANCE.updatePostId(getAccount(), twitlongerId, sentTweet.getId());
			} catch (OutOfMemoryError e) {
				PlumeLog.logWarning(OutemTwitterSendStatus.class, "updateTwitlonger error", e);
				ImageLoaderInit.initImageLoader();
			} catch (TopheException e) {
				PlumeLog.logDebug(OutemTwitterSendStatus.class, "updateTwitlonger error", e);
			}
		}

		// A sent tweet from a cancelled item is still published on the event bus.
		if (cancelled && sentTweet != null) {
			BusHolder.getInstance().bus.post(new TweetHolder(sentTweet));
		}

		super.afterRun();
	}

	@Override
	public final String getText() {
		// When the first slot is a TwitterStatusUploader and the text has none of the placeholder
		// links, an https placeholder is appended to the returned text.
		if (pictureSlots != null && !pictureSlots.isEmpty() && pictureSlots.get(0) instanceof UploadPictureFactory.TwitterStatusUploader
				&& !text.contains("https://pic.twitter.com/xxxxxxxx") && !text.contains("http://pic.twitter.com/xxxxxxxx")
				&& !text.contains("https://pic.twitter.com/vvvvvvvv")) {
			return text + "https://pic.twitter.com/xxxxxxxx";
		}
		return super.getText();
	}

	public final boolean isInReplyTo() {
		return replyToId != null && !replyToId.isInvalid();
	}

	@Override
	public final TouitId getTouitId() {
		return replyToId;
	}

	@Override
	public final String getQuotedInfo() {
		return attachmentUrl;
	}

	@Override
	public final List<Uri> getMediaUris() {
		return pictureUris;
	}

	@Override
	public final TimeStampedTouit getTouit() {
		return sentTweet;
	}

	@Override
	public final User getUser() {
		// Always null for this item.
		return null;
	}
}
