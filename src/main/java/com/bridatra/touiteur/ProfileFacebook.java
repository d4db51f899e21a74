package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Intent;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookNetwork;

/**
 * The profile screen of a Facebook user.
 */
public class ProfileFacebook extends AdBlockingActivity {

    private static final String EXTRA_USER = "com.bridatra.touiteur.profile.extra.fbuser";

    /** set when the avatar of the shown profile is touched: the user's posts load again from the start */
    private static boolean avatarClicked;

    public static Intent getIntentView(Activity context, User<FacebookNetwork> user) {
        Intent intent = new Intent(context, ProfileFacebook.class);
        intent.putExtra(EXTRA_USER, user);
        return intent;
    }

    public static Intent newIntent(Activity context, User<FacebookNetwork> user) {
        return getIntentView(context, user);
    }

    public static Intent getViewIntent(Activity context, String screenName, String name) {
        return getIntentView(context, PeerCache.INSTANCE.getFacebookUser(screenName, name, null, 0, false));
    }

    /**
     * @return true once after the avatar was touched, so the next load of the user's posts restarts
     */
    public static boolean onAvatarClick() {
        final boolean clicked = avatarClicked;
        avatarClicked = false;
        return clicked;
    }

    public void onAvatarClicked() {
        avatarClicked = true;
    }
}
