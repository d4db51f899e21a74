/*
 * Sends one direct message to a single recipient, first uploading any attached pictures and
 * putting each returned URL in place of its placeholder in the text. The constructor checks and
 * stores the inputs, and send() builds the final text before it sends the message. The sent
 * message stays in mMessage, which getMessage() returns.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.net.Uri;
import android.text.TextUtils;

import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.media.ImageUpload;

public class OutemTwitterSendDM extends Outem {

  private final String mRecipient;
  private final List<Uri> mImages;
  private DirectMessage mMessage;

  /**
   * A null message, or a null or empty recipient, throws NullPointerException. An empty image list
   * is stored as null so that send() skips the picture step entirely.
   */
  protected OutemTwitterSendDM(int requestID, TwitterAccount account, String message, String recipient, List<Uri> images) {
    super(requestID, account, message);
    if (message==null)
      throw new NullPointerException();
    if (TextUtils.isEmpty(recipient))
      throw new NullPointerException();
    mRecipient = recipient;
    if (images!=null && images.isEmpty())
      mImages = null;
    else
      mImages = images;
  }

  @Override
  protected void send() throws TwitterException {
    Twitter twitter = ((TwitterAccount)mAccount).getTwitterClient();
    if (mImages!=null) {
      // The text is cleaned with the flag set to true before placeholders are looked up, so
      // getUploaders sees the cleaned text.
      mText = UploadPictureFactory.cleanTwitter(mText, true);

      List<ImageUpload> uploaders = UploadPictureFactory.getUploaders((TwitterAccount) mAccount, mText);
      if (uploaders==null) {
        TouiteurLog.e(false, "Can't find picture placeholders in "+mText);
      } else {
        if (uploaders.size()!=mImages.size())
          TouiteurLog.w(false, "The picture placeholders ("+uploaders.size()+") don't match the amount of pictures "+mImages.size());
        Iterator<ImageUpload> itu = uploaders.iterator();
        Iterator<Uri> iti = mImages.iterator();
        // Uploaders and images are paired in list order, and the loop stops at the shorter list.
        // With 2 placeholders and 3 images, the third image is never uploaded, and only the
        // warning above records it.
        while (itu.hasNext() && iti.hasNext()) {
          ImageUpload uploader = itu.next();
          Uri srcFile = iti.next();
          File picUpload = getUploadPictureFile(srcFile, uploader);
          String imageUrl = uploader.upload(picUpload);
          // An empty URL throws before any message is sent, so none of the text goes out.
          if (TextUtils.isEmpty(imageUrl))
            throw new TwitterException("failed to send the picture, try again later "+picUpload.getAbsolutePath());
          mText = UploadPictureFactory.replaceUploader(uploader, imageUrl, mText);
          // The prepared file is deleted only when it differs from the source URI, so the user's
          // own picture is kept.
          if (!Uri.fromFile(picUpload).equals(srcFile)) {
            TouiteurLog.v(false, "delete attached media "+picUpload);
            picUpload.delete();
          }
        }
      }
    }
    // mMessage stays null until this call returns, so getMessage() returns null before a send
    // succeeds.
    mMessage = twitter.sendDirectMessage(mRecipient, mText);
  }

  protected DirectMessage getMessage() {
    return mMessage;
  }

}
