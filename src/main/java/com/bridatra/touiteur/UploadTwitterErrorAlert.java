/*
 * Runnable posted to the profile activity's UI thread when the Twitter API rejects an upload and
 * handleTwitterError did not deal with it; it shows a themed dialog with the server's message.
 */
package com.bridatra.touiteur;

import com.bridatra.ThemedDialogs;

/**
 * Shows the upload failure dialog for a Twitter API error; the message names the picture or the
 * banner depending on which upload target failed.
 */
final class UploadTwitterErrorAlert implements Runnable {
    final ProfilePictureUploadThread parent;
    final String errorDetail;

    UploadTwitterErrorAlert(ProfilePictureUploadThread upload, String errorDetail) {
        parent = upload;
        this.errorDetail = errorDetail;
    }

    @Override
    public final void run() {
        // errorDetail is the message field of the TwitterError that the upload thread caught.
        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(parent.profile);
        builder.setTitle(R.string.error);
        builder.setIcon(R.drawable.icon);
        // The error detail is filled into the chosen string resource, so both resources must
        // accept one format argument.
        builder.setMessage(parent.profile.getString(parent.target==ProfileTwitter.UploadTarget.PROFILE_PICTURE?R.string.profile_picerror:R.string.profile_bannererror, errorDetail));
        // Only a dismiss button is set, so the dialog offers no retry.
        builder.setPositiveButton(R.string.dialog_dismiss, null);
        builder.show();
    }
}
