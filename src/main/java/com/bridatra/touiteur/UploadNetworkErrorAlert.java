/*
 * Runnable that ProfilePictureUploadThread posts to the profile activity's UI thread after a
 * network or HTTP failure; it builds and shows a themed error dialog with a single dismiss button.
 */
package com.bridatra.touiteur;

import com.bridatra.ThemedDialogs;

/**
 * Shows the upload failure dialog for a network or HTTP error; the message names the picture or
 * the banner depending on which upload target failed.
 */
final class UploadNetworkErrorAlert implements Runnable {
    final ProfilePictureUploadThread parent;
    final String errorDetail;

    UploadNetworkErrorAlert(ProfilePictureUploadThread upload, String errorDetail) {
        parent = upload;
        this.errorDetail = errorDetail;
    }

    @Override
    public final void run() {
        // The dialog is built on the profile activity, so this must run on that activity's UI
        // thread while the activity is alive.
        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(parent.profile);
        builder.setTitle(R.string.error);
        builder.setIcon(R.drawable.icon);
        // The error detail is the cause's message when there is one, so it may be null here.
        builder.setMessage(parent.profile.getString(parent.target==ProfileTwitter.UploadTarget.PROFILE_PICTURE?R.string.profile_picerror:R.string.profile_bannererror, errorDetail));
        builder.setPositiveButton(R.string.dialog_dismiss, null);
        builder.show();
    }
}
