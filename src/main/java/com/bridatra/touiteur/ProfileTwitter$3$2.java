package com.bridatra.touiteur;

import com.bridatra.ThemedDialogs;

/**
 * Shows the upload failure dialog for a network or HTTP error; the message names the picture or
 * the banner depending on which upload target failed.
 */
final class ProfileTwitter$3$2 implements Runnable {
    final ProfileTwitter$3 parent;
    final String errorDetail;

    ProfileTwitter$3$2(ProfileTwitter$3 o, String s) {
        parent = o;
        errorDetail = s;
    }

    @Override
    public final void run() {
        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(parent.profile);
        builder.setTitle(R.string.error);
        builder.setIcon(R.drawable.icon);
        // The error detail is the cause's message when there is one, so it may be null here.
        builder.setMessage(parent.profile.getString(parent.target==ProfileTwitter.UploadTarget.PROFILE_PICTURE?R.string.profile_picerror:R.string.profile_bannererror, errorDetail));
        builder.setPositiveButton(R.string.dialog_dismiss, null);
        builder.show();
    }
}
