/*
 * Posts a Twitter status for an account, first dealing with attached pictures and text that is too
 * long. send() pairs picture placeholders in the text with uploaders, in order. Each image is
 * either uploaded to a host, with its placeholder replaced by the returned URL, or attached to the
 * status as a file. shortenTweet then swaps text over 140 counted characters for a short form from
 * tmi.me or Twitlonger, and a Twitlonger id it records is later linked to the posted tweet by
 * postSend. After posting, the returned text with its links expanded must equal the sent text, or
 * the kept status is cleared.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.flurry.android.FlurryAgent;
import com.bridatra.TextFormatter;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import twitter4j.GeoLocation;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.media.AbstractImageUploadImpl;
import twitter4j.media.ImageUpload;
import twitter4j.media.MobypictureUpload;
import twitter4j.media.TwitterUpload;

public class OutemTwitterSendStatus extends Outem {

  private static final String TMIME_API_KEY = "YOUR_TMIME_API_KEY";
  private static final String TWITLONGER_API_KEY = "YOUR_TWITLONGER_API_KEY";
  /**
   * Reply target; its id is only put on the status or the tmi.me request when isReply() holds.
   */
  private final TweetId mReplyId;
  private final GeoLocation mGeo;
  public static final String TWITLONGER_ERROR = "Twitlonger error";
  /**
   * Set by send() from updateStatus, reset to null when the echoed text differs, and read by
   * postSend and getStatus.
   */
  private Status mSentStatus;
  /**
   * Set only by the Twitlonger branch of shortenTweet; any non-null value, even an empty one,
   * makes postSend call updateTwitlonger.
   */
  private String mTwitlongerId;
  /**
   * Null means no pictures; the constructor turns an empty list into null.
   */
  private final List<Uri> mImages;
  private final boolean mUseTmime;

  protected OutemTwitterSendStatus(int requestID, TwitterAccount account, String message, TweetId reply, GeoLocation geo, List<Uri> images, boolean useTmime) {
    super(requestID, account, message);
    mReplyId = reply;
    mGeo = geo;
    mUseTmime = useTmime;
    // Normalising empty to null lets send() skip all picture handling with one null check.
    if (images!=null && images.isEmpty())
      mImages = null;
    else
      mImages = images;
  }

  @Override
  protected void send() throws TwitterException {
    Twitter twitter = ((TwitterAccount)mAccount).getTwitterClient();
    File attachMedia = null;
    boolean delAttachMedia = false;

    if (mImages!=null) {
      // With several pictures the text goes through cleanTwitter before the uploaders are looked
      // up from it.
      if (mImages.size()>1)
        mText = UploadPictureFactory.cleanTwitter(mText, false);

      List<ImageUpload> uploaders = UploadPictureFactory.getUploaders((TwitterAccount) mAccount, mText);
      // When no placeholders are found this is only logged; the pictures are dropped and the text
      // is still posted.
      if (uploaders==null) {
        TouiteurLog.e(false, "Can't find picture placeholders in "+mText);
      } else {
        // A count mismatch is only logged. The loop below pairs uploaders and images in order and
        // stops at the shorter list, so with 3 placeholders and 2 images the third uploader never
        // runs and its placeholder stays in the text.
        if (uploaders.size()!=mImages.size())
          TouiteurLog.w(false, "The picture placeholders ("+uploaders.size()+") don't match the amount of pictures "+mImages.size());

        // The single-picture path needs text within 140 and exactly one uploader and one image.
        // One picture with 150-character text takes the loop instead, where the upload gets no
        // caption.
        if (com.bridatra.touiteur.TwitterConfig.getTweetLength(mText)<=140 && uploaders.size()==1 && mImages.size()==1) {
          // one picture up to 140 char.
          ImageUpload uploader = uploaders.get(0);
          if (uploader instanceof AbstractImageUploadImpl)
            ((AbstractImageUploadImpl)uploader).setCookieListener((TwitterAccount)mAccount);

          File picUpload = getUploadPictureFile(mImages.get(0), uploader);
          // The text with the placeholder removed serves as the upload caption and, for a direct
          // attachment, as the final status text.
          String emptyText = UploadPictureFactory.replaceUploader(uploader, "", mText);
          Uri picURI = Uri.fromFile(picUpload);
          if (picURI==null) {
            TouiteurLog.e(true, "Can't find upload pic "+picUpload);
          } else if (uploader instanceof TwitterUpload) {
            attachMedia = picUpload;
            // The upload file can differ from the source image; it is deleted after posting only
            // when its URI differs, so the user's own file is kept.
            delAttachMedia = !picURI.equals(mImages.get(0));
            mText = emptyText;
          } else {
            String imageUrl;
            // Mobypicture uploads get no caption; other hosts receive the placeholder-free text.
            if (uploader instanceof MobypictureUpload) {
              imageUrl = uploader.upload(picUpload);
            } else {
              imageUrl = uploader.upload(picUpload, emptyText);
            }
            // An empty URL aborts the whole send before anything is posted.
            if (TextUtils.isEmpty(imageUrl))
              throw new TwitterException("failed to send the picture, try again later "+picUpload.getAbsolutePath());
            mText = UploadPictureFactory.replaceUploader(uploader, imageUrl, mText);
            if (!picURI.equals(mImages.get(0))) {
              TouiteurLog.v(false, "delete temporary file "+picUpload);
              picUpload.delete();
            }
            TouiteurLog.v(false, "Sent picture "+imageUrl);
          }
        } else {
          // multiple pictures
          Iterator<ImageUpload> itu = uploaders.iterator();
          Iterator<Uri> iti = mImages.iterator();
          while (itu.hasNext() && iti.hasNext()) {
            ImageUpload uploader = itu.next();
            if (uploader instanceof AbstractImageUploadImpl)
              ((AbstractImageUploadImpl)uploader).setCookieListener((TwitterAccount)mAccount);

            Uri srcFile = iti.next();
            File picUpload = getUploadPictureFile(srcFile, uploader);
            Uri picURI = Uri.fromFile(picUpload);
            if (picURI==null) {
              TouiteurLog.e(true, "Can't find upload pic "+picUpload);
            } else if (uploader instanceof TwitterUpload) {
              // attachMedia holds a single file, so when several uploaders are TwitterUpload, the
              // one assigned last is what setMedia receives.
              attachMedia = picUpload;
              delAttachMedia = !picURI.equals(srcFile);
              mText = UploadPictureFactory.replaceUploader(uploader, "", mText);
            } else {
              // In this path every host upload is made without a caption.
              String imageUrl = uploader.upload(picUpload);
              if (TextUtils.isEmpty(imageUrl))
                throw new TwitterException("failed to send the picture, try again later "+picUpload.getAbsolutePath());
              mText = UploadPictureFactory.replaceUploader(uploader, imageUrl, mText);
              if (!picURI.equals(srcFile)) {
                TouiteurLog.v(false, "delete temporary file "+picUpload);
                picUpload.delete();
              }
            }
          }
        }
      }
    }
    // Shortening runs after placeholders are replaced, so the length is measured on the text that
    // will actually be posted.
    shortenTweet();

    StatusUpdate statusUpdate = new StatusUpdate(mText);
    if (isReply())
      statusUpdate.setInReplyToStatusId(mReplyId.id);
    if (mGeo!=null)
      statusUpdate.setLocation(mGeo);
    if (attachMedia!=null)
      statusUpdate.setMedia(attachMedia);
    // The temporary attachment is only deleted once this call returns; a TwitterException from it
    // propagates to the caller.
    mSentStatus = twitter.updateStatus(statusUpdate);
    if (attachMedia!=null && delAttachMedia) {
      TouiteurLog.v(false, "delete attached file "+attachMedia);
      attachMedia.delete();
    }
    if (mSentStatus!=null) {
      // The sent text is linkified so its URL spans appear in text order, which expandURLs pairs
      // by index with the returned URL entities.
      SpannableString spannedText = new SpannableString(mText);
      TextFormatter.linkify(spannedText);
      URLSpan[] spans = spannedText.getSpans(0, spannedText.length(), URLSpan.class);
      String receivedText = expandURLs(mSentStatus.getText(), mSentStatus.getURLEntities(), spans);
      // A mismatch is reported to Flurry as "SendFailed" with both texts, and getStatus then
      // returns null.
      if (!mText.equals(receivedText)) {
        HashMap<String,String> errorMap = new HashMap<String,String>();
        errorMap.put("Sent", mText);
        errorMap.put("Received", mSentStatus.getText());
        FlurryAgent.logEvent("SendFailed", errorMap);
        // don't update db if the text is not the same
        mSentStatus = null;
      }
    }
  }

  private String expandURLs(String text, URLEntity[] urls, URLSpan[] spans) {
    // Without URL entities the returned text is compared unchanged.
    if (urls!=null) {
      String result = text;
      for (int i=0; i<urls.length; i++) {
        if (urls[i].getExpandedURL()!=null) {
          // Entities beyond the number of spans get no original URL and are replaced by the full
          // expanded URL.
          String originalURL = (i<spans.length) ? spans[i].getURL() : null;
          String url = urls[i].getURL();
          String expanded = urls[i].getExpandedURL();
          if (originalURL!=null && !TextFormatter.HTTPStart.matcher(originalURL).find()) {
            // the original URL had no scheme, keep the expanded one without it when they match
            String httpless = TextFormatter.HTTPStart.matcher(expanded).replaceAll("");
            if (originalURL.equals(httpless))
              result = result.replace(url, httpless);
            else
              result = result.replace(url, expanded);
          } else {
            result = result.replace(url, expanded);
          }
        }
      }
      return result;
    }
    return text;
  }

  @Override
  protected void postSend() {
    // Links the Twitlonger post to the sent tweet before the base class's post-send work runs.
    if (mTwitlongerId!=null)
      updateTwitlonger(mSentStatus);
    super.postSend();
  }

  private void shortenTweet() throws TwitterException {
    // Text within 140 is left alone. Otherwise tmi.me is tried when mUseTmime is set, else
    // Twitlonger is used directly.
    if (com.bridatra.touiteur.TwitterConfig.getTweetLength(mText)>140) {
      boolean forceTwitlonger = !mUseTmime;

      // try using tmi.me
      if (!forceTwitlonger) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://tmi.me/api/new.php");
        try {
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
          nameValuePairs.add(new BasicNameValuePair("application", "touiteur"));
          nameValuePairs.add(new BasicNameValuePair("api_key", TMIME_API_KEY));
          nameValuePairs.add(new BasicNameValuePair("username", mAccount.getUser().getScreenName()));
          nameValuePairs.add(new BasicNameValuePair("message", mText));
          nameValuePairs.add(new BasicNameValuePair("direct_message", "0"));
          if (isReply())
            nameValuePairs.add(new BasicNameValuePair("in_reply", String.valueOf(mReplyId.id)));
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

          HttpResponse response = httpclient.execute(httppost);
          int statusCode = response.getStatusLine().getStatusCode();

          // This TwitterException is not one of the caught types below, so a non-200 reply fails
          // the whole send.
          if (statusCode!=200)
            throw new TwitterException("Twitlonger error "+statusCode);
          TouiteurLog.d(false, "Tmime code: "+ statusCode);
          BufferedReader br = null;

          StringBuilder responseLines = new StringBuilder();
          InputStream responseStream = response.getEntity().getContent();
          br = new BufferedReader(new InputStreamReader(responseStream));
          String readLine;
          while ((readLine = br.readLine()) != null) {
            responseLines.append(readLine);
          }
          TouiteurLog.d(false, "Tmime response: "+responseLines);
          JSONTokener tokener = new JSONTokener(responseLines.toString());
          JSONObject root = new JSONObject(tokener);
          // A missing "short" key throws JSONException, which, like IO errors, is only logged.
          // forceTwitlonger stays false, so Twitlonger is not tried and the long text is posted
          // unchanged.
          String shortened = root.getString("short");
          // A JSON null or missing short text falls back to Twitlonger.
          if (shortened==null || "null".equals(shortened)) {
            forceTwitlonger = true;
          } else {
            mText = shortened;
          }
        } catch (ClientProtocolException e) {
          TouiteurLog.w(false, "Tmime exception", e);
        } catch (IOException e) {
          TouiteurLog.w(false, "Tmime exception", e);
        } catch (JSONException e) {
          TouiteurLog.w(false, "Tmime exception", e);
        }
      }

      if (forceTwitlonger) {
        // use twitlonger
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://www.twitlonger.com/api_post");
        try {
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
          nameValuePairs.add(new BasicNameValuePair("application", "touiteur"));
          nameValuePairs.add(new BasicNameValuePair("api_key", TWITLONGER_API_KEY));
          nameValuePairs.add(new BasicNameValuePair("username", mAccount.getUser().getScreenName()));
          nameValuePairs.add(new BasicNameValuePair("message", mText));
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

          // Twitlonger cookies are kept per account: stored ones go out as a header, and the
          // response's cookies are saved back.
          DBCookieMaster cookieMaster = DBCookieMaster.getInstance();
          cookieMaster.setCookieHeader(httppost, mAccount, ".twitlonger.com");
          HttpResponse response = httpclient.execute(httppost);
          cookieMaster.setCookieDomain(mAccount, ".twitlonger.com", response);
          int statusCode = response.getStatusLine().getStatusCode();
          TouiteurLog.d(false, "Twitlonger code: "+ statusCode);
          BufferedReader br = null;

          String responseLines = "";
          InputStream responseStream = response.getEntity().getContent();
          br = new BufferedReader(new InputStreamReader(responseStream));
          String readLine;
          while ((readLine = br.readLine()) != null) {
            responseLines = responseLines + readLine;
          }

          TouiteurLog.d(false, "Twitlonger response: "+responseLines);
          // The body is read and logged before the status check, so an error reply still shows in
          // the log.
          if (statusCode!=200)
            throw new TwitterException("Twitlonger error "+statusCode);

          // The reply is parsed by plain string search; without a content tag mText stays long and
          // no Twitlonger id is recorded.
          if (responseLines.indexOf("<content>")!=-1) {
            int startUrl=responseLines.indexOf("<content>")+"<content>".length();
            int endUrl = responseLines.indexOf("</content>");
            mText = responseLines.substring(startUrl, endUrl);
            int startId=responseLines.indexOf("<id>")+"<id>".length();
            int endId = responseLines.indexOf("</id>", startId);
            // If no closing id tag follows, indexOf gives -1, which is below startId, so the id
            // becomes the empty string rather than throwing.
            mTwitlongerId = responseLines.substring(startId, endId>=startId ? endId : startId);
          }
        } catch (ClientProtocolException e) {
          TouiteurLog.w(false, "twitlonger exception", e);
        } catch (IOException e) {
          TouiteurLog.w(false, "twitlonger exception", e);
        }
      }
    }
  }

  /**
   * Sends the Twitlonger message id with the posted tweet id, or the text "null" when no status
   * was kept. The response is not read, and every failure caught here, OutOfMemoryError included,
   * is only logged.
   */
  private void updateTwitlonger(Status status) {
    HttpClient httpclient = new DefaultHttpClient();
    HttpPost httppost = new HttpPost("https://www.twitlonger.com/api_set_id");

    try {
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
      nameValuePairs.add(new BasicNameValuePair("application", "plume"));
      nameValuePairs.add(new BasicNameValuePair("api_key", TWITLONGER_API_KEY));
      nameValuePairs.add(new BasicNameValuePair("message_id", mTwitlongerId));
      nameValuePairs.add(new BasicNameValuePair("twitter_id", status==null ? String.valueOf(status) : String.valueOf(status.getId())));
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

      DBCookieMaster cookieMaster = DBCookieMaster.getInstance();
      cookieMaster.setCookieHeader(httppost, mAccount, ".twitlonger.com");
      HttpResponse response = httpclient.execute(httppost);
      cookieMaster.setCookieDomain(mAccount, ".twitlonger.com", response);
    } catch (OutOfMemoryError e) {
      TouiteurLog.w(false, "updateTwitlonger error", e);
    } catch (ClientProtocolException e) {
      TouiteurLog.w(false, "updateTwitlonger error", e);
    } catch (IOException e) {
      TouiteurLog.w(false, "updateTwitlonger IO error", e);
    }
  }

  /**
   * A reply needs a reply id that is present and not marked invalid.
   */
  public boolean isReply() {
    return mReplyId!=null && !mReplyId.isInvalid();
  }

	/**
	 * Returns the posted Status, or null when nothing was sent or the echoed text did not match.
	 */
	public Object getStatus() {
		return mSentStatus;
	}

}
