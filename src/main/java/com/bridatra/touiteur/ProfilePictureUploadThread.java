/*
 * Uploads a new profile picture or banner for the viewer's Twitter account on a background busy
 * thread, then refreshes what the profile screen shows. The image comes either from a given stream
 * with its length and content type, or from a file that is shrunk first when it is a profile
 * picture; either way, one multipart request goes to account/update_profile_image or to
 * account/update_profile_banner. After a picture upload the user is fetched again until the
 * picture URL changes, and after a banner upload the banner variants are fetched; both paths then
 * post the profile's header refresh. A failure ends in a log line and, for API or network errors,
 * a dialog posted to the UI thread; the busy state always ends through onUploadFinished.
 */
package com.bridatra.touiteur;

import co.tophe.TopheException;
import co.tophe.body.HttpBodyMultiPart;
import co.tophe.parser.BodyToString;

import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.PictureUtils;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterMediaVariants;
import com.galdenix.twitter.TwitterResponseHandler;

import java.io.File;
import java.io.InputStream;

/**
 * Upload the user's profile/banner image
 */
final class ProfilePictureUploadThread extends BaseTouiteurActivity.BusyThread {
    final ProfileTwitter profile;
    final File originalFile;
    final ProfileTwitter.UploadTarget target;
    /**
     * When set, the stream is used instead of originalFile, and streamLength and contentType
     * describe it; contentType is also sent for file uploads.
     */
    final InputStream picStream;
    final long streamLength;
    final String contentType;

    ProfilePictureUploadThread(ProfileTwitter profile, CharSequence charSequence, File originalFile, ProfileTwitter.UploadTarget target, InputStream picStream, long len, String type) {
        this.profile = profile;
        this.originalFile = originalFile;
        this.target = target;
        this.picStream = picStream;
        this.streamLength = len;
        this.contentType = type;
        profile.super(charSequence);
    }

    /**
     * Runs off the UI thread. A provided stream is sent as is; otherwise the file is sent, reduced
     * first for profile pictures only.
     */
    @Override
    protected final void execute() {
        // Points at the file actually uploaded; the finally block deletes it only when it is a
        // reduced copy.
        File endRoot = originalFile;
        // Only set once a separate reduced copy exists, so the finally block can never delete
        // originalFile.
        boolean deleteReduced = false;
        try {

            // The URL before upload, kept so the loop below can tell when the server starts
            // returning the new one.
            String dbgOldProfile = null;
            try {
                // With no userFull loaded, dbgOldProfile stays null, so the polling loop's equals
                // test fails at once and the user is not fetched again.
                if (profile.userFull != null) {
                    // For a banner, urlText is kept as the old value, but the loop and the URL
                    // check below run only for profile pictures, so it only reaches the debug log.
                    if (target == ProfileTwitter.UploadTarget.PROFILE_PICTURE)
                        dbgOldProfile = profile.userFull.getPic(0);
                    else
                        dbgOldProfile = profile.userFull.urlText;
                }


                PlumeLog.logDebug(ProfileTwitter.class, "Old profile/banner pic: "+dbgOldProfile);
                if (picStream != null) {
                    PlumeLog.logDebug(ProfileTwitter.class, "picStream != null target " + target);
                    if (target == ProfileTwitter.UploadTarget.PROFILE_PICTURE) {
                        TwitterClient client = profile.viewerAccount.getClient();
                        HttpBodyMultiPart body = new HttpBodyMultiPart(3);
                        body.add("include_entities", false);
                        body.add("skip_status", true);
                        // The stream length and content type must match the stream, since they
                        // describe the multipart part.
                        body.addStream("image", picStream, streamLength, contentType);
                        // The parsed user from the response replaces profile.userFull, and the
                        // polling below starts from this user's picture URL.
                        profile.userFull = TwitterClient.execute(client.createRequest("account/update_profile_image", TwitterClient.ApiHost.DEFAULT, body, TwitterClient.USER_RESPONSE_HANDLER));
                    } else {
                        TwitterClient client = profile.viewerAccount.getClient();
                        HttpBodyMultiPart body = new HttpBodyMultiPart(1);
                        body.addStream("banner", picStream, streamLength, contentType);
                        TwitterResponseHandler<String> resultHandler = new TwitterResponseHandler<>(BodyToString.INSTANCE);
                        // The banner response is read as plain text and only logged;
                        // profile.userFull is not replaced here.
                        String res = TwitterClient.execute(client.createRequest("account/update_profile_banner", TwitterClient.ApiHost.DEFAULT, body, resultHandler));
                        PlumeLog.logWarning(ProfileTwitter.class, "res: "+res);
                    }
                }
                else {
                    PlumeLog.logDebug(ProfileTwitter.class, "picStream == null");
                    File reducedFile = null;
                    // Only profile pictures are reduced; a banner file is sent as the user chose
                    // it.
                    if (target == ProfileTwitter.UploadTarget.PROFILE_PICTURE)
                        reducedFile = PictureUtils.reducePictureSize(originalFile, 700000L, profile.profileUser.getScreenName(), false);
                    // Deletion is only flagged for a separate file that exists, so the user's
                    // original is never deleted.
                    if (reducedFile!=null && reducedFile!=originalFile && reducedFile.exists()) {
                        PlumeLog.logVerbose(ProfileTwitter.class, " using reduced version "+reducedFile);
                        // From here on the reduced copy is the file that is uploaded and later
                        // deleted.
                        endRoot = reducedFile;
                        deleteReduced = true;
                    }

                    if (target == ProfileTwitter.UploadTarget.PROFILE_PICTURE) {
                        TwitterClient client = profile.viewerAccount.getClient();
                        HttpBodyMultiPart body = new HttpBodyMultiPart(3);
                        body.add("include_entities", false);
                        body.add("skip_status", true);
                        body.addFile("image", endRoot, contentType);
                        // Only this file path invalidates the profile cache; the stream upload
                        // above does not.
                        profile.userFull = TwitterClient.execute(client.createRequest("account/update_profile_image", TwitterClient.ApiHost.DEFAULT, body, TwitterClient.USER_RESPONSE_HANDLER));
                        // Drops the cached profile so other screens fetch the new picture.
                        ProfileCache.getInstance().invalidate(TwitterNetwork.class, profile.userFull.getScreenName());
                    }
                    else {
                        TwitterClient client = profile.viewerAccount.getClient();
                        HttpBodyMultiPart body = new HttpBodyMultiPart(1);
                        body.addFile("banner", endRoot, contentType);
                        TwitterResponseHandler<String> resultHandler = new TwitterResponseHandler<>(BodyToString.INSTANCE);
                        String res = TwitterClient.execute(client.createRequest("account/update_profile_banner", TwitterClient.ApiHost.DEFAULT, body, resultHandler));
                        PlumeLog.logWarning(ProfileTwitter.class, "res: "+res);
                    }
                }
                if (target == ProfileTwitter.UploadTarget.PROFILE_PICTURE) {
                    // The upload response may still carry the old URL, so the user is fetched
                    // again until it changes.
                    String profilePicUrl = profile.userFull.getPic(0);
                    // remRetry is decremented before each test, so starting from 10 the loop body
                    // runs at most 9 times (for 9 down to 1), which adds at most about 9 seconds
                    // of sleeping and 9 showUser calls.
                    int remRetry = 10;
                    // poll until the new picture URL shows up, at most 10 times
                    while  (profilePicUrl.equals(dbgOldProfile) && --remRetry!=0) {
                        sleep(1000);
                        // Each attempt replaces profile.userFull, so the last user fetched is kept
                        // even if its URL never changed.
                        profile.userFull = profile.viewerAccount.getClient().showUser(profile.profileUser);
                        profilePicUrl = profile.userFull.getPic(0);
                    }
                    // Set after the showUser calls that may have used up rate limit.
                    profile.viewerAccount.setCanShowRateLimit();
                    if (profilePicUrl.equals(dbgOldProfile))
                        PlumeLog.logWarning(ProfileTwitter.class, "Failed to get the new profile URL to use in the cache");
                    else {
                        PlumeLog.logDebug(ProfileTwitter.class, "New profile pic: " + profilePicUrl);
                        // Removing first keeps at most one header refresh queued.
                        profile.handler.removeCallbacks(profile.updateHeaderRunnable);
                        // The refresh is not posted to an activity that is already finishing.
                        if (!profile.isFinishing())
                            profile.handler.post(profile.updateHeaderRunnable);
                    }
                    // The success toast is shown even when the new URL never appeared.
                    ToastUtils.showShortToast(profile, R.string.profile_picdone);
                } else {
                    // Waits about 1 second before fetching the banner, giving the server time to
                    // apply the change.
                    sleep(1000);
                    TwitterMediaVariants bannerUrls;
                    try {
                        bannerUrls = profile.viewerAccount.getClient().getProfileBanner(profile.profileUser);
                    } catch (Throwable t) {
                        // A failed banner fetch still applies the profile data, with no banner
                        // URLs.
                        bannerUrls = null;
                    }
                    // profile.userFull here is the user loaded before the upload, since the banner
                    // request does not replace it; bannerUrls may be null after a failed fetch.
                    profile.applyProfileData(profile.userFull, bannerUrls);
                    ToastUtils.showShortToast(profile, R.string.profile_bannerdone);
                    profile.handler.removeCallbacks(profile.updateHeaderRunnable);
                    if (!profile.isFinishing())
                        profile.handler.post(profile.updateHeaderRunnable);
                }
            } catch (TwitterException e) {
                // The TwitterError supplies the message the dialog shows; the dialog itself is
                // posted with runOnUiThread because this catch runs on the upload thread.
                TwitterError error = e.getTwitterError();
                PlumeLog.logWarning(ProfileTwitter.class, "set profile pic failed", e);
                // The dialog is shown only when the shared handler did not already deal with the
                // error.
                if (!profile.handleTwitterError(error, 0))
                    profile.runOnUiThread(new UploadTwitterErrorAlert(this, error.message));
            } catch (TopheException e) {
                // Temporary failures are logged with their message only, and other failures with
                // the full stack trace.
                if (e.isTemporaryFailure()) {
                    PlumeLog.logWarning(ProfileTwitter.class, "set profile pic failed I/O error " + e.getMessage());
                } else {
                    PlumeLog.logWarning(ProfileTwitter.class, "set profile pic failed", e);
                }
                // When the TopheException wraps another exception, for example an I/O failure, the
                // dialog shows the wrapped exception's message instead of the outer one.
                String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                profile.runOnUiThread(new UploadNetworkErrorAlert(this, errorMessage));
            } catch (Throwable e) {
                // Any other error is only logged, with no dialog, and the finally block still
                // runs.
                PlumeLog.logWarning(ProfileTwitter.class, "set profile pic alert", e);
            }
        } finally {
            // Only the reduced copy is deleted, and the result of delete is ignored.
            if (deleteReduced)
                endRoot.delete();
            // Always runs, so the busy state ends on success and on every failure.
            profile.onUploadFinished();
        }
    }

}
