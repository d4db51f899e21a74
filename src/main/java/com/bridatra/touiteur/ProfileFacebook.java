/*
 * Shows a Facebook user's profile: the user comes from the intent extra, the header fragment is
 * reused or added, and the three lists (posts, friends, likes) are each tied to this activity as
 * account provider and to their own loader. A background thread then reads the full user through
 * the default Facebook account and, back on the UI thread, puts the header in place and fills it.
 * The header reports mode changes through onModeChanged, which puts the matching list in the one
 * adapter. The static avatar flag is shared by every instance: onAvatarClicked sets it and
 * onAvatarClick reads it once and clears it.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.bridatra.socialapi.AccountProvider2;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.FacebookUser;
import com.bridatra.socialapi.facebook.TouitListUserFriends;
import com.bridatra.socialapi.facebook.TouitListUserLikes;
import com.bridatra.socialapi.facebook.TouitListUserPosts;
import com.bridatra.socialapi.facebook.UserFacebook;
import com.bridatra.touiteur.FragmentProfileHeaderFacebook.ProfileModeListener.ProfileMode;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * The profile screen of a Facebook user: its header (FragmentProfileHeaderFacebook) over the list
 * of its posts, friends or likes, read by the Facebook account.
 */
public class ProfileFacebook extends AdBlockingActivity implements FragmentProfileHeaderFacebook.ProfileModeListener, AccountProvider2<FacebookAccount> {

    /**
     * Key under which getIntentView stores the user parcelable and onCreate reads it back.
     */
    private static final String EXTRA_USER = "com.bridatra.touiteur.profile.extra.fbuser";

    /** set when the avatar of the shown profile is touched: the user's posts load again from the start */
    private static boolean avatarClicked;

    private User<FacebookNetwork> profileUser;
    private FragmentProfileHeaderFacebook headerFragment;
    private TouitListManager<TouitListForUser<FacebookNetwork, FacebookAccount, ?>, FacebookNetwork> touitAdapter;
    private TouitListForUser<FacebookNetwork, FacebookAccount, ?> posts, friends, likes;

    /**
     * Builds the intent for this activity. newIntent and getViewIntent both end here.
     */
    public static Intent getIntentView(Activity context, User<FacebookNetwork> user) {
        Intent intent = new Intent(context, ProfileFacebook.class);
        intent.putExtra(EXTRA_USER, user);
        return intent;
    }

    public static Intent newIntent(Activity context, User<FacebookNetwork> user) {
        return getIntentView(context, user);
    }

    public static Intent getViewIntent(Activity context, String screenName, String name) {
        // Gets the user from PeerCache by screen name and name, with the other arguments as
        // written, then builds the same intent.
        return getIntentView(context, PeerCache.INSTANCE.getFacebookUser(screenName, name, null, 0, false));
    }

    /**
     * @return true once after the avatar was touched, so the next load of the user's posts restarts
     */
    public static boolean onAvatarClick() {
        // The flag is read, then cleared, so a second call returns false until onAvatarClicked
        // sets it again.
        final boolean clicked = avatarClicked;
        avatarClicked = false;
        return clicked;
    }

    public void onAvatarClicked() {
        // This is an instance method, but it sets the static flag, so it reaches whichever profile
        // asks next.
        avatarClicked = true;
    }

    @Override
    protected final void setupAds(Bundle savedInstanceState) {
        // the ad views are in the layout, set before the superclass looks them up
        setContentView(R.layout.viewprofile_twitter);
        super.setupAds(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there is no user in the extras, or the activity is already finishing, it finishes and
        // returns before anything uses profileUser.
        profileUser = getIntent().getParcelableExtra(EXTRA_USER);
        if (profileUser == null || isFinishing()) {
            finish();
            return;
        }
        setTitle(profileUser.getDisplayName());
        touitAdapter = new TouitListManager<>(this, (ExtendedListView) findViewById(R.id.ListTweets), false, true);
        // Loader ids 0, 1 and 2 differ so that each list gets its own loader in the one
        // LoaderManager. Two lists sharing an id would share a loader.
        posts = list(new TouitListUserPosts(profileUser), 0);
        friends = list(new TouitListUserFriends(profileUser), 1);
        likes = list(new TouitListUserLikes(profileUser), 2);

        // After a recreation the FragmentManager still holds the tagged header, so a new one is
        // added only when none is found. Otherwise there would be two headers.
        headerFragment = (FragmentProfileHeaderFacebook) getSupportFragmentManager().findFragmentByTag("floatingHeader");
        if (headerFragment == null) {
            headerFragment = new FragmentProfileHeaderFacebook();
            getSupportFragmentManager().beginTransaction().add(headerFragment, "floatingHeader").commit();
        }
        // This is set on every creation, the restored fragment included, so mode changes reach
        // this instance.
        headerFragment.modeListener = this;

        // The user is read off the UI thread, and the views are changed only inside runOnUiThread.
        new Thread("ProfileFacebook") {
            @Override
            public void run() {
                try {
                    // With no default account this throws a NullPointerException, which the catch
                    // below turns into a logged warning and finish().
                    final FacebookUser user = getDefaultAccount().client.getUser(profileUser.getScreenName());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.LinearProfileLoading).setVisibility(View.GONE);
                            ((FrameLayout) findViewById(R.id.header)).addView(headerFragment.getView());
                            headerFragment.showUser(user, new UserFacebook(user, null));
                        }
                    });
                } catch (Exception e) {
                    // Any failure to read the profile ends the screen rather than leaving the
                    // loading view up.
                    PlumeLog.logWarning(ProfileFacebook.class, "no profile for " + profileUser, e);
                    finish();
                }
            }
        }.start();
    }

    /**
     * Binds a list to this activity for its account and to the loader id given, then returns the
     * same list.
     */
    private TouitListForUser<FacebookNetwork, FacebookAccount, ?> list(TouitListForUser<FacebookNetwork, FacebookAccount, ?> list, int loaderId) {
        list.setAccountProvider(this);
        list.setLoaderManager(getSupportLoaderManager(), loaderId);
        return list;
    }

    @Override
    public void onModeChanged(ProfileMode mode) {
        // FRIENDS maps to friends and LIKES to likes. Every other mode maps to posts.
        touitAdapter.setTouitList(mode == ProfileMode.FRIENDS ? friends : mode == ProfileMode.LIKES ? likes : posts);
    }

    @Override
    public FacebookAccount getDefaultAccount() {
        return AccountRegistry.getInstance().getDefaultAccountForType(FacebookAccount.class);
    }
}
