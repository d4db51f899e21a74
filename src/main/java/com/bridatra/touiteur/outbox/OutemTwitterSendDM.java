/*
 * Outbox item that sends a Twitter direct message, optionally with pictures, and can be written to
 * and read from a Parcel. When recipientId is -1, execute first resolves it from the screen name
 * and caches the user in PeerCache. It then uploads each picture against its placeholder, posts a
 * JSON direct-message event and keeps the parsed reply in sentTouit. A missing recipient (404) or
 * a refused message (403) ends with a toast instead of an exception.
 */
package com.bridatra.touiteur.outbox;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import co.tophe.HttpException;
import co.tophe.TopheException;
import co.tophe.body.HttpBodyJSON;
import co.tophe.parser.BodyToString;

import com.google.gson.GsonBuilder;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.PeerCache;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.analytics.AnalyticsManager;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.PictureUtils;
import com.bridatra.media.MediaFileUtils;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;
import com.galdenix.twitter.UserTwitterFull;
import com.galdenix.twitter.binding.direct_messages.NewDirectMessage;
import com.galdenix.twitter.media.ImageUploader;
import com.galdenix.twitter.media.UploadException;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OutemTwitterSendDM extends Outem<TwitterAccount> implements OutemSendStatus<TwitterNetwork> {

	/**
	 * -1 means the numeric id is not known yet, and execute then looks it up by recipientName
	 * before sending.
	 */
	private long recipientId = -1;
	private final String recipientName;
	/**
	 * Copy-on-write, so the upload loop can remove each sent URI while iterating over a snapshot.
	 * Whatever remains is what getMediaUris returns and what the parcel carries.
	 */
	final CopyOnWriteArrayList<Uri> mediaUris;
	/**
	 * Text holding the picture placeholders. It must be non-null when execute runs, since equals
	 * is called on it there.
	 */
	String placeholderText;

	private TouitTweet sentTouit;

	protected OutemTwitterSendDM(int queueGroup, final TwitterAccount account, String text,
								 String recipientName, long recipientId, String placeholderText, Uri[] mediaUris) {
		super(queueGroup, account, text);
		// Null text is rejected with IllegalArgumentException. A null or empty recipient name, or
		// a null URI array, is rejected with NullPointerException.
		if (text==null)
			throw new IllegalArgumentException();
		if (TextUtils.isEmpty(recipientName))
			throw new NullPointerException();
		if (mediaUris==null)
			throw new NullPointerException();

		this.recipientName = recipientName;
		this.recipientId = recipientId;
		this.mediaUris = new CopyOnWriteArrayList<Uri>(mediaUris);
		this.placeholderText = placeholderText;
	}

	@Override
	protected final void execute() throws HttpException, TwitterException {

		if (recipientId == -1) {
			final UserTwitterFull receiver;
			try {
				receiver = account.getClient().showUser(new UserTwitter(recipientName, null, null));
			} catch (final HttpException e) {
				if (e.getCause()!=null && e.getCause() instanceof com.android.volley.ServerError) {
					com.android.volley.ServerError serverError = (com.android.volley.ServerError) e.getCause();
					if (serverError.networkResponse!=null && serverError.networkResponse.statusCode==HttpURLConnection.HTTP_NOT_FOUND) {
						// A 404 from the user lookup ends the item as executed, finished and
						// successful without sending anything, and a toast tells the user.
						executed = true;
						finished = true;
						success = true;
						// send a toast to indicate the message wasn't possible
						ToastUtils.showLongToast(Touiteur.appContext, String.format(Touiteur.appContext.getResources().getString(R.string.err_dm_peer_404), recipientName));
						return;
					}
				}

				throw e;
			}

			PeerCache.getInstance().saveUser(receiver);
			recipientId = receiver.getUserId();
		}

		if (recipientId!=-1) {
			PlumeLog.logInfo(OutemTwitterSendDM.class, "OutemTwitterSendDM started");
			String attachedPictureId = null;

			if (!mediaUris.isEmpty()) {
				attachedPictureId = null;
				final List<ImageUploader> mediaTags = UploadPictureFactory.getUploaders(account, placeholderText, true);
				// A count mismatch is only logged. The loop pairs tags and URIs in order and stops
				// at the shorter list, so three URIs with two placeholders upload two.
				if (mediaTags.size() != mediaUris.size())
					PlumeLog.logWarning(OutemTwitterSendDM.class, "The picture placeholders (" + mediaTags.size()
							+ ") don't match the amount of pictures " + mediaUris.size() );

				Iterator<ImageUploader> iTags = mediaTags.iterator();
				Iterator<Uri> iPics = mediaUris.iterator();
				while (iTags.hasNext() && iPics.hasNext()) {
					final ImageUploader tag = iTags.next();
					final Uri pictureUri = iPics.next();
					final File fileToSend = PictureUtils.getUploadableFile(pictureUri, tag);

					// A URI with no uploadable file aborts the whole send with UploadException.
					if (fileToSend==null)
						throw new UploadException("no file for " + tag + " in " + text);

					String mimeType;
					try {
						// The catch turns an IndexOutOfBoundsException from the guess into a null
						// mime type, and the upload still proceeds.
						mimeType = URLConnection.guessContentTypeFromName(fileToSend.toString());
					} catch (IndexOutOfBoundsException e) {
						PlumeLog.logError(OutemTwitterSendDM.class, "Failed to guess the type of " + fileToSend.toString() + " " + e.getMessage());
						mimeType = null;
					}

					// Each upload overwrites attachedPictureId, so after the loop it holds the id
					// returned for the last file.
					attachedPictureId = tag.uploadFile(fileToSend, mimeType);
					text = UploadPictureFactory.replaceUploader(tag, "", text);
					// Because the sent URI is removed, a later run of execute only uploads the
					// pictures still listed.
					mediaUris.remove(pictureUri);

					// The file is deleted only when it is a separate copy: never for an Estrongs
					// URI, and never when its own file URI equals the picture URI.
					if (!MediaFileUtils.isEstrongsUri(pictureUri) && !MediaFileUtils.getFileUri(fileToSend).equals(pictureUri)) {
						PlumeLog.logVerbose(OutemTwitterSendDM.class, "delete attached media " + fileToSend);
						fileToSend.delete();
					}

					AnalyticsManager.getInstance().logSimpleEvent("PicUpload", tag.getClass().getSimpleName());
				}
			}

			final String tagMediaString;
			// For these two fixed placeholders, the uploaded id is sent as the message attachment.
			// For any other placeholder text, the id is appended after a space instead, so text
			// "hi" with id "42" becomes "hi 42" with no attachment.
			if (placeholderText.equals("https://pic.twitter.com/xxxxxxxx") || placeholderText.equals("https://pic.twitter.com/vvvvvvvv")) {
				tagMediaString = "";
			} else {
				// With no upload, nothing is appended to the text.
				tagMediaString = attachedPictureId != null ? " "+attachedPictureId : "";
				attachedPictureId = null;
			}

			try {
				TwitterClient client = account.getClient();

				String recipient = String.valueOf(recipientId);
				String txt = text+tagMediaString;

				// Every asterisk in the text is replaced with U+2217 before sending.
				NewDirectMessage directMessage = new NewDirectMessage(recipient, txt.replace("*", "\u2217"), attachedPictureId);

				TwitterResponseHandler responseHandler = new TwitterResponseHandler(client.new DirectMessageEventTransform<>(client.account));
				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.scheme("https");
				String apiDomain = "api.twitter.com";
				// A non-empty REST server setting overrides the API host, either as a full URL or a bare
				// host.
				if (SocialApi.getAccountState() != null && !TextUtils.isEmpty(SocialApi.getAccountState().getRestServer())) {
					String baseUri = SocialApi.getAccountState().getRestServer();
					// A value beginning with http keeps only its host and loses its scheme, port
					// and path. Any other value is used whole as the authority.
					if (baseUri.startsWith("http")) {
						apiDomain = Uri.parse(baseUri).getHost();
					} else {
						apiDomain = baseUri;
					}
				}
				uriBuilder.authority(apiDomain);
				HttpTwitterRequest.Builder<TouitTweet> pagedBuilder = new HttpTwitterRequest.Builder<>(client.account);
				String accept_header = "application/json";
				// The Accept header follows the response parser: text/html for a BodyToString
				// parser, JSON otherwise.
				if (responseHandler.contentParser instanceof BodyToString) {
					accept_header = "text/html;charset=utf-8";
				}

				// Body
				HttpBodyJSON body = new HttpBodyJSON(new GsonBuilder().create().toJsonTree(directMessage));
				pagedBuilder.setBody(body);

				uriBuilder.appendEncodedPath("1.1");
				String path = "direct_messages/events/new" + ".json";
				uriBuilder.appendEncodedPath(path);
				pagedBuilder.setUrl(uriBuilder.build().toString(), null);
				pagedBuilder.setResponseHandler(responseHandler);

				HttpTwitterRequest<TouitTweet> request = pagedBuilder.build();

				request.setHeader("Accept", accept_header);

				// sentTouit is set only here, so after a handled 403 it stays null.
				sentTouit = TwitterClient.execute(request, null);
			} catch (TopheException exception) {
				// A 403 carried by either a ServerError or an AuthFailureError is reported by
				// toast as not allowed, and execute returns normally. Any other status or cause is
				// rethrown.
				if (exception.getCause() instanceof com.android.volley.ServerError) {
					if (((com.android.volley.ServerError)exception.getCause()).networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
						// send a toast to indicate the message wasn't possible
						ToastUtils.showLongToast(
								Touiteur.appContext,
								String.format(Touiteur.appContext.getString(R.string.dm_not_allow),
										recipientName));
					} else {
						throw exception;
					}
				} else if (exception.getCause() instanceof com.android.volley.AuthFailureError) {
					if (((com.android.volley.AuthFailureError)exception.getCause()).networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
						// send a toast to indicate the message wasn't possible
						ToastUtils.showLongToast(
								Touiteur.appContext,
								String.format(Touiteur.appContext.getString(R.string.dm_not_allow),
										recipientName));
					} else {
						throw exception;
					}
				} else {
					throw exception;
				}
			}
		}
	}

	// Parcelable

	private OutemTwitterSendDM(Parcel in) {
		// Reads fields after the base class's own fields, in exactly the order writeToParcel
		// writes them; changing either side requires the same change in the other.
		super(in);
		recipientName = in.readString();
		Parcelable[] mediaUris = in.readParcelableArray(getClass().getClassLoader());
		this.mediaUris = new CopyOnWriteArrayList<Uri>();
		for (Parcelable p : mediaUris)
			this.mediaUris.add((Uri) p);
		this.recipientId = in.readLong();
		this.placeholderText = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(recipientName);
		dest.writeParcelableArray(mediaUris.toArray(new Uri[mediaUris.size()]), 0);
		dest.writeLong(recipientId);
		dest.writeString(placeholderText);
	}

	public static final Parcelable.Creator<OutemTwitterSendDM> CREATOR = new Parcelable.Creator<OutemTwitterSendDM>() {
		public OutemTwitterSendDM createFromParcel(Parcel in) {
			return new OutemTwitterSendDM(in);
		}

		public OutemTwitterSendDM[] newArray(int size) {
			return new OutemTwitterSendDM[size];
		}
	};
	// End Parcelable

	@Override
	public final User<TwitterNetwork> getUser() {
		// Builds a user from the stored name and id. The id is still -1 if execute has not
		// resolved it.
		UserTwitter u = new UserTwitter(recipientName, null, null);
		u.setUserId(recipientId);
		return u;
	}

	@Override
	public final List<Uri> getMediaUris() {
		// Returns the live list, which shrinks as pictures are uploaded.
		return mediaUris;
	}

	@Override
	public final TimeStampedTouit getTouit() {
		return sentTouit;
	}

	@Override
	public final TouitId<TwitterNetwork> getTouitId() {
		// Always null for direct messages, as is getQuotedInfo.
		return null;
	}

	@Override
	public final String getQuotedInfo() {
		return null;
	}
}
