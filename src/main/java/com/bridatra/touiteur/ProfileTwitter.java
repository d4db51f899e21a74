/*
 * Shows a Twitter user's profile: a header fragment, a list that switches between the user's
 * tweets, followers, friends and a fourth list, and menu actions for following, blocking and
 * lists. On one's own profile the menu also edits the bio, location, avatar and banner. onStart
 * fetches the full user and banner on a worker thread, and applyProfileData builds the four lists
 * and posts headerRunnable to show them. Meanwhile one RelationshipChecker per registered Twitter
 * account loads that account's relation to the user, and when the last one reports to onFinished a
 * viewer account is chosen. accountLock, taken in onCreate, makes getViewerAccount callers on
 * other threads wait for that choice, and header data, lists and relations survive recreation
 * through the saved Bundle and, from Android N on, ParcelableCache.
 */
package com.bridatra.touiteur;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import co.tophe.TopheException;

import com.android.volley.NetworkResponse;
import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.flurry.android.FlurryAgent;
import com.bridatra.LocalizedThread;
import com.bridatra.ThemedDialogs;
import com.bridatra.TimelineException;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.media.MediaFileUtils;
import com.bridatra.media.NetworkExecutor;
import com.bridatra.media.ParcelableCache;
import com.bridatra.media.TaskException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AccountProvider2;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitListForUser;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitListFollowers;
import com.bridatra.socialapi.twitter.TouitListFriends;
import com.bridatra.socialapi.twitter.TouitListRetweets;
import com.bridatra.socialapi.twitter.TouitListUserFavorites;
import com.bridatra.socialapi.twitter.TouitListUserTweets;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.events.BusHolder;
import com.bridatra.touiteur.events.TouitRef;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.PictureLoader;
import com.bridatra.touiteur.pictures.PhotoCache;
import com.bridatra.touiteur.pictures.PictureUtils;
import com.bridatra.touiteur.profile.list.ListPicker;
import com.bridatra.touiteur.profile.list.UserListsLoader;
import com.bridatra.touiteur.profile.relations.BlockRetweetTask;
import com.bridatra.touiteur.profile.relations.BlockTask;
import com.bridatra.touiteur.profile.relations.DTOAccountRelationship;
import com.bridatra.touiteur.profile.relations.FollowTask;
import com.bridatra.touiteur.profile.relations.RelationAction;
import com.bridatra.touiteur.profile.relations.RelationshipController;
import com.bridatra.touiteur.touits.TouitListChangeListener;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.widgets.scroll.ExtendedListView;
import com.galdenix.twitter.Relationship;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterMediaVariants;
import com.galdenix.twitter.UserTwitterFull;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ProfileTwitter extends AdBlockingActivity implements LocalizedThread.ThreadListener,
        TouitListThreaded.ProgressHandler<TwitterNetwork>, AccountProvider2, ProfileFragment.ProfileListener, RelationshipController.RelationCallback,
        TouitListManager.PositionRestoreCallback, TouitListChangeListener<TwitterNetwork> {

    /**
     * Intent extra carrying the parcelable User whose profile is shown; onCreate finishes the
     * activity when it is missing.
     */
    private static final String EXTRA_USER = "com.bridatra.touiteur.profile.extra.user";

    public static Intent intentForScreenName(Context context, String screenName) {
        if (screenName.startsWith("@")) {
            screenName = screenName.substring(1); // drop the @ from the screenname
        }
        User<TwitterNetwork> user = PeerCache.INSTANCE.getTwitterUser(screenName, null, null, 0, false);
        return intentForUser(context, user);
    }

    /**
     * Returns an intent to start the profile activity
     */
    public static Intent intentForUser(Context context, User<TwitterNetwork> user) {
        // Opening the same profile from inside itself gives null instead of stacking a second copy
        // of the activity.
        if (context instanceof ProfileTwitter) {
            if (((ProfileTwitter)context).isProfileOf(user)) {
                return null; // profile already open
            }
        }
        Intent intent = new Intent(context, ProfileTwitter.class);
        intent.putExtra(EXTRA_USER, user);
        return intent;
    }

    /**
     * True when profileUser belongs to one of the registered accounts; it picks the self menu,
     * skips the relation checks and the list picker, and makes the fourth tab show the viewer's
     * retweets.
     */
    private boolean isOwnProfile;
    /**
     * Held by the UI thread from onCreate until setViewer posts its release, so getViewerAccount
     * called from another thread blocks until a viewer account exists; the UI thread itself passes
     * because the lock is reentrant for its holder.
     */
    private final ReentrantLock accountLock;
    /**
     * Account used to view and act on this profile; setViewer assigns it only once, so later calls
     * keep the first value.
     */
    TwitterAccount viewerAccount;

    /**
     * User passed in the intent and never null once onCreate has returned normally. userFull holds
     * the full record fetched from the network or restored from the Bundle, and is null until
     * then.
     */
    User<TwitterNetwork> profileUser;
    UserTwitterFull userFull;
    private ExtendedListView listView;

    private FrameLayout headerContainer;

    private TwitterMediaVariants banners;
    /**
     * Becomes true once every RelationshipChecker has finished, or when restored from saved state;
     * while false, relations may be partial and the menu shows combined titles.
     */
    private boolean friendshipLoaded;

    /**
     * Tab shown in the list; saved as its ordinal, so reordering ProfileTab changes what an
     * existing saved state restores to.
     */
    private ProfileFragment.ProfileListener.ProfileTab displayMode = ProfileFragment.ProfileListener.ProfileTab.TWEETS;
    private TouitListManager touitAdapter;
    /**
     * Scroll position waiting to be restored; it is retried after each list commit until
     * onRestored clears it.
     */
    private RestorableTouitPos touitPosition;

    private TouitListUserTweets tweetList;
    /**
     * Fourth tab: retweets of the viewer on one's own profile, favorites of the user on any other
     * profile.
     */
    private TouitListForUser<TwitterNetwork, TwitterAccount, ?> retweetList;
    private TouitListFriends friendsList;
    private TouitListFollowers followersList;
    /**
     * The list last handed to touitAdapter by onModeChanged, one of the four lists above.
     */
    private TouitListThreaded<?, ?, TwitterNetwork> currentList;

    /**
     * Guards relationThreads between refreshRelations, which fills and starts the checkers, and
     * onFinished, which removes them as they end.
     */
    private final ReentrantLock relationsLock = new ReentrantLock();
    /**
     * Running checkers keyed by account; onFinished removes them one by one, and the removal that
     * empties the map triggers viewer selection.
     */
    private final Map<TwitterAccount, RelationshipChecker> relationThreads;
    /**
     * One entry per finished checker, in finishing order; a checker that failed still adds its
     * entry with whatever flags were set before the failure. With a single account, index 0 is
     * that account's relation in the menu code.
     */
    private ArrayList<DTOAccountRelationship<Account<TwitterNetwork>>> relations;
    /**
     * Non-null while a follow, block or retweet-block action is under way; the menu creates it and
     * onResult clears it.
     */
    private RelationshipController relationsController;

    private FloatingActionButton floatingButton;

    public ProfileTwitter() {
        accountLock = new ReentrantLock();
        relationThreads = new ArrayMap<>();
    }

    private NfcPushController profileLink;
    private ProfileFragment headerFragment;

    private boolean viewerFollowing = true; // prevent showing a nagging message before we know the real value
    /**
     * Created only for other users' profiles, so it is null on one's own profile; headerRunnable
     * fills in its user.
     */
    private ListPicker listManager;
    /**
     * Request codes for the gallery picks and the permission screen; results arrive in
     * onActivityResult, and UCrop.REQUEST_CROP follows a banner pick.
     */
    private static final int REQUEST_PROFILE_IMAGE = 1;
    private static final int REQUEST_BANNER_IMAGE = 2;
    private static final int REQUEST_PERMISSIONS = 1134;

    /**
     * Overlay with a message shown when the profile cannot be viewed; unresolvedShown is saved
     * under SHOW_UNRESOLVED_HOVER so the overlay comes back after recreation.
     */
    private View unresolvedView;
    private boolean unresolvedShown = false;

    /**
     * Shows in the header which registered accounts the profile user follows, i.e. entries with
     * followedBy set: with relations for account A (followedBy) and B (not), only A reaches
     * showFollowing. Null entries are skipped. It also pushes the relations to an active
     * RelationshipController and rebuilds the menu, whose titles depend on them.
     */
    private final Runnable followingTextUpdater = new Runnable() {
        @Override
        public final void run() {
            if (isFinishing()) {
                return;
            }

            ProfileFragment view = ProfileTwitter.this.headerFragment;
            final ArrayList<Account<TwitterNetwork>> followed = new ArrayList<Account<TwitterNetwork>>(relations.size());
            for (int i = 0; i < relations.size(); i++) {
                if (relations.get(i) != null && relations.get(i).followedBy) {
                    followed.add(relations.get(i).account);
                }
            }
            final boolean myProfile = isOwnProfile;
            view.showFollowing(followed, myProfile);
            if (relationsController != null) {
                relationsController.setRelations(relations);
            }
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Same pass as followingTextUpdater, but for accounts whose relation has muting set, passed to
     * showMuting.
     */
    private final Runnable mutingTextUpdater = new Runnable() {
        @Override
        public final void run() {
            if (isFinishing()) {
                return;
            }

            ProfileFragment view = ProfileTwitter.this.headerFragment;
            final ArrayList<Account<TwitterNetwork>> muting = new ArrayList<Account<TwitterNetwork>>(relations.size());
            for (int i = 0; i < relations.size(); i++) {
                if (relations.get(i) != null && relations.get(i).muting) {
                    muting.add(relations.get(i).account);
                }
            }
            final boolean myProfile = isOwnProfile;
            view.showMuting(muting, myProfile);
            if (relationsController != null) {
                relationsController.setRelations(relations);
            }
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Posted on handler after a profile edit or upload replaces userFull; calling removeCallbacks
     * before each post keeps at most one refresh pending.
     */
    final Runnable updateHeaderRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!isFinishing()) {
                updateHeader();
            }
        }
    };

    /**
     * Runs on the UI thread once applyProfileData has built the lists: hides the loading view,
     * puts the header view into the list's header container, selects the current tab's list,
     * restores a saved scroll position and binds the header. Any failure is logged instead of
     * ending the activity.
     */
    private final Runnable headerRunnable = new Runnable() {
        @Override
        public final void run() {
            PlumeLog.logInfo(ProfileTwitter.class, "headerView:" + headerFragment);
            // listView is null after onDestroy, so a late post does nothing.
            if (isFinishing() || listView == null) {
                return;
            }

            try {
                // Gives the list picker the full user so the Lists menu can load that user's
                // lists.
                if (!isOwnProfile) {
                    listManager.user = userFull;
                }
                if (relationsController != null) {
                    relationsController.refresh();
                }

                View progressView = findViewById(R.id.LinearProfileLoading);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                View headerView = headerFragment.getView();
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                    // The header view goes into headerContainer only when the layout has no
                    // ProfileHeader fragment slot and the list has no header yet, so it is added
                    // at most once.
                    if (getSupportFragmentManager().findFragmentById(R.id.ProfileHeader) == null) {
                        if (listView.getHeaderViewsCount() == 0) {
                            headerContainer.addView(headerView);
                        }
                    }
                }
                // The lists exist now, so this selects the tab that onModeChanged could not switch
                // to before they were built.
                onModeChanged(displayMode);
                if (touitPosition != null) {
                    touitAdapter.restorePosition(touitPosition, ProfileTwitter.this);
                }
                updateHeader();
            } catch (Throwable t) {
                PlumeLog.logWarning(ProfileTwitter.class, "failed to show profile " + String.valueOf(profileUser), t);
            }
        }
    };

    /**
     * Binds userFull and banners to the header and matches the list background to the header
     * colour. When the viewer is looking at its own user, the registry's copy of that user is
     * refreshed. When there is no default Twitter account, or the profile is the default account's
     * user, the account registered for profileUser becomes the default.
     */
    private void updateHeader() {
        if (headerFragment != null) {
            headerFragment.bindProfile(userFull, banners, isOwnProfile);
            if (listView != null) {
                listView.setBackgroundColor(headerFragment.getBackgroundColor());
            }
        }
        if (userFull != null && viewerAccount != null && userFull.equals(viewerAccount.getUser())) {
            AccountRegistry.getInstance().updateAccountUser(viewerAccount, userFull);
        }
        TwitterAccount currentAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (currentAccount == null || profileUser.equals(currentAccount.getUser())) {
            AccountRegistry.getInstance().setDefaultAccount(AccountRegistry.getInstance().getAccountByUser(profileUser));
        }
    }

    /**
     * Answers the lists' account provider with the viewer account; off the UI thread this waits
     * inside getViewerAccount until one is chosen.
     */
    @Override
    public final Account getDefaultAccount() {
        return getViewerAccount();
    }

    @Override
    public void onReady(LocalizedThread localizedThread) {
    }

    /**
     * Unhides the action button whenever a new-tweet dialog attaches.
     */
    @Override
    public void onDialogAttached(DialogFragment fragment) {
        super.onDialogAttached(fragment);
        if (fragment instanceof FragmentNewTweet && floatingButton != null) floatingButton.setHidden(false);
    }

    /**
     * Persistable variant; it stores only the overlay flag, while the lists, relations and user
     * data are saved by the other overload.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outState.putBoolean("SHOW_UNRESOLVED_HOVER", unresolvedShown);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * setContentView is called only here, so every view looked up in onCreate depends on this
     * having run first.
     */
    @Override
    protected final void setupAds(Bundle savedInstanceState) {
        setContentView(R.layout.viewprofile_twitter);
        super.setupAds(savedInstanceState);
    }

    /**
     * Main-thread handler that worker threads use to post updateHeaderRunnable.
     */
    Handler handler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler(getMainLooper());
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            unresolvedShown = savedInstanceState.getBoolean("SHOW_UNRESOLVED_HOVER");
        }

        // The extras class loader is set before reading the parcelable User so the app's own
        // classes can be unmarshalled from the intent.
        if (getIntent() != null) {
            getIntent().setExtrasClassLoader(getClassLoader());
            profileUser = getIntent().getParcelableExtra(EXTRA_USER);
        }
        // Without a user there is nothing to show, so the activity ends here and the rest of
        // onCreate is skipped.
        if (profileUser == null) {
            PlumeLog.logError(ProfileTwitter.class, "empty profile screen name");
            finish();
            return;
        }
        PlumeLog.logDebug(ProfileTwitter.class, "Twitter profile for " + profileUser);

        setTitle(profileUser.getDisplayName());

        getWindow().setBackgroundDrawable(null);
        if (Touiteur.logger != null) Touiteur.logger.i("ProfileTwitter load ImageCache");
        AvatarCache.getInstance();

        onBusyChanged(false);

        // A registered account for profileUser means this is one of the user's own profiles.
        final TwitterAccount profileUserAccount = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(profileUser);
        isOwnProfile = profileUserAccount!=null;

        headerFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("floatingHeader");
        // A new header fragment is added when none was restored, so the listener assignment below
        // always has a fragment.
        if (headerFragment == null) {
            headerFragment = new ProfileFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(headerFragment, "floatingHeader");
            fragmentTransaction.commit();
        }
        // The fragment reports tab changes and avatar and banner clicks back through
        // ProfileListener.
        headerFragment.listener = this;

        listView = (ExtendedListView) findViewById(R.id.ListTweets);

        headerContainer = (FrameLayout) findViewById(R.id.header);

        unresolvedView = findViewById(R.id.unresolved_user);
        // The overlay uses the theme's text colours after getTouitSettings has replaced
        // themeColor. Its text size scales with fontScale: 15sp at 1.0, 18sp at 1.2.
        final ViewTouitSettings touitSettings = getTouitSettings();
        ViewTouitSettings.ColorStyle style = touitSettings.styleForColor(touitSettings.themeColor);
        final int textColor = style.colorFor(ViewTouitSettings.ColorRole.Text);
        unresolvedView.setBackgroundColor(style.colorFor(ViewTouitSettings.ColorRole.TextBg));
        TextView textView = (TextView) unresolvedView.findViewById(R.id.text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * touitSettings.fontScale);
        // An overlay that was showing before recreation is shown again straight away.
        if (unresolvedShown) {
            showUnresolved();
        }

        // The loading view stays visible until headerRunnable or a load error hides it.
        View progressView = findViewById(R.id.LinearProfileLoading);
        progressView.setBackgroundColor(getTouitSettings().themeColor);
        TextView progessMessage = (TextView) progressView.findViewById(android.R.id.text1);
        progessMessage.setTextColor(getTouitSettings().colorFor(ViewTouitSettings.ColorRole.Text, 0));
        Touiteur.getFontManager().applyTo(getTouitSettings().fontRegular, progessMessage);

        // One adapter serves all four lists; onModeChanged swaps which list it shows.
        touitAdapter = new TouitListManager<>(this, listView, false, true);
        touitAdapter.listChangeListener = this;

        if (!isOwnProfile) {
            listManager = new ListPicker(this);
        }

        // openNewTweet ignores clicks while the button is hidden.
        floatingButton = (FloatingActionButton) findViewById(R.id.fabButton);
        floatingButton.setOnClickListener(this::openNewTweet);

        // Shares the profile's web address over NFC until onDestroy clears it.
        profileLink = new NfcPushController(this, "https://twitter.com/" + profileUser.getScreenName());

        // Taken on the UI thread and held until setViewer posts its release or onDestroy unlocks
        // it; getViewerAccount on other threads waits meanwhile.
        accountLock.lock();
        if (savedInstanceState != null) {
            // Only another user's profile restores its viewer; an own profile sets its viewer just
            // below.
            if (!isOwnProfile && savedInstanceState.containsKey(BUNDLE_VIEWER)) {
                setViewer((TwitterAccount) AccountRegistry.getInstance().getAccountByUser(savedInstanceState.<User<TwitterNetwork>>getParcelable(BUNDLE_VIEWER)));
            }

            // Reads the tab back by ordinal, pairing with putInt in onSaveInstanceState.
            displayMode = ProfileFragment.ProfileListener.ProfileTab.values()[savedInstanceState.getInt(BUNDLE_MODE)];

            final Bundle data = savedInstanceState;
            data.setClassLoader(getClassLoader());
            // Before Android N the lists travel in the Bundle itself; from N on they are taken
            // from ParcelableCache, where onSaveInstanceState put them under this class and the
            // same keys.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                tweetList = data.getParcelable(BUNDLE_TWEETS);
                friendsList = data.getParcelable(BUNDLE_FRIENDS);
                followersList = data.getParcelable(BUNDLE_FOLLOWERS);
                retweetList = data.getParcelable(BUNDLE_RETWEET);
                PlumeLog.logDebug(ProfileTwitter.class, "===>TTL " + this + ": onCreate restore touitList, friendsList, followersList, retweetList from bundle");
            } else {
                tweetList = (TouitListUserTweets) ParcelableCache.getInstance().take(getClass(), BUNDLE_TWEETS);
                friendsList = (TouitListFriends) ParcelableCache.getInstance().take(getClass(), BUNDLE_FRIENDS);
                followersList = (TouitListFollowers) ParcelableCache.getInstance().take(getClass(), BUNDLE_FOLLOWERS);
                retweetList = (TouitListForUser<TwitterNetwork, TwitterAccount, ?>) ParcelableCache.getInstance().take(getClass(), BUNDLE_RETWEET);
                PlumeLog.logDebug(ProfileTwitter.class, "===>TTL " + this + ": onCreate restore touitList, friendsList, followersList, retweetList from cache");
            }

            if (data.containsKey(BUNDLE_USER)) {
                userFull = data.getParcelable(BUNDLE_USER);
            }
            if (data.containsKey(BUNDLE_BANNERS)) {
                banners = data.getParcelable(BUNDLE_BANNERS);
            }

            // Relations are read back only when they were complete at save time.
            friendshipLoaded = data.getBoolean(BUNDLE_FRIENDSHIP);
            if (friendshipLoaded) {
                try {
                    relations  = data.getParcelableArrayList(BUNDLE_UR);
                } catch (Throwable t) {
                    // keep going with an empty relation list
                }
            }

            // Saved scroll position, applied after the list is shown and cleared by onRestored.
            touitPosition = data.getParcelable(BUNDLE_LIST_POS);
        }
        // On one's own profile the viewer is the profile's account, which also queues the release
        // of accountLock.
        if (isOwnProfile) {
            setViewer(profileUserAccount);
        }

        // relations is never null after onCreate; the checkers append to it and the updaters read
        // it.
        if (relations == null) relations = new ArrayList<>();

        applySnackBarTint(getTouitSettings());
    }

    private void openNewTweet(View view) {
        if (floatingButton.isHidden()) {
            return;
        }

        TwitterAccount currentAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        String startWord = profileUser.getUserName() + " ";
        if (("@" + currentAccount.getAccountName()).equals(profileUser.getUserName())) {
            startWord = ""; // don't add a mention when replying to yourself
        }

        startTouit(viewerAccount, startWord, null, null);
        // The analytics event is recorded only while a Flurry session is active.
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.logEvent("NewTweet_Profile");
        }
    }

    /**
     * Unbinds and releases what holds this activity or its large data before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (headerFragment != null) {
            headerFragment.bindProfile(null, null, isOwnProfile); // remove reference to our heavy data
        }

        // Detaches this activity from the adapter and releases it before dropping the reference.
        if (touitAdapter != null) {
            touitAdapter.listChangeListener = null;
            touitAdapter.attachActionButton(null);
            touitAdapter.release2();
            touitAdapter = null;
        }

        if (tweetList != null) {
            tweetList.setProgressHandler(this);
            tweetList.setAccountProvider(this);
            tweetList = null;
        }

        if (friendsList != null) {
            friendsList.setProgressHandler(this);
            friendsList.setAccountProvider(this);
            friendsList = null;
        }

        if (followersList != null) {
            followersList.setProgressHandler(this);
            followersList.setAccountProvider(this);
            followersList = null;
        }

        if (retweetList != null) {
            retweetList.setProgressHandler(this);
            retweetList.setAccountProvider(this);
            retweetList = null;
        }

        // Releases the lock taken in onCreate if it is still held, so getViewerAccount callers
        // stop waiting.
        if (accountLock.isLocked()) accountLock.unlock();

        if (profileLink != null) {
            profileLink.clearNdefPushCallback(this);
            profileLink = null;
        }

        // headerRunnable checks listView and stops once it is null.
        listView = null;
        // Clears every cached entry, not only this activity's, but only when the activity is
        // finishing, so entries saved for a recreated instance are still there for its onCreate.
        if (isFinishing()) {
            ParcelableCache.getInstance().clear();
        }

        super.onDestroy();
    }

    /**
     * Frees the in-memory avatar and photo caches.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AvatarCache.clearMemoryCache();
        PhotoCache.clearMemoryCache();
    }

    /**
     * Starts the relation checks, then either reuses restored user data or fetches it in the
     * background; the header view stays hidden until headerRunnable shows it, unless the lists
     * were restored.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlumeLog.logVerbose(ProfileTwitter.class, "readProfile for " + profileUser);
        // Runs before any early return, so relations are refreshed on every start whether or not
        // the user data is cached.
        refreshRelations();

        if (userFull != null) {
            // we already have the information
            applyProfileData(userFull, banners);
            return;
        }

        // Starts on construction and fetches the full user, then the banner; a banner failure
        // still applies the user with no banner. A user that is gone ends in a toast and a closed
        // profile, other network errors in the overlay with a message.
        new BusyThread(getString(R.string.profile_reading, profileUser.getScreenName())) {
            final ProfileTwitter profile = ProfileTwitter.this;

            @Override
            protected void execute() {
                // BusyThread's constructor starts the thread before the field above is set
                final ProfileTwitter profile = ProfileTwitter.this;
                try {
                    // Uses the default account because viewerAccount may still be unset while the
                    // relation checks run.
                    TwitterAccount followingAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
                    // With no Twitter account registered the profile is never loaded and the
                    // loading view stays.
                    if (followingAccount != null) {
                        final UserTwitterFull fullUser = followingAccount.getClient().showUser(profile.profileUser);
                        TwitterMediaVariants bannerUrls = null;
                        try {
                            bannerUrls = followingAccount.getClient().getProfileBanner(profile.profileUser);
                        } catch (Throwable t) {
                            profile.applyProfileData(fullUser, null);
                            followingAccount.setCanShowRateLimit();
                            return;
                        }
                        profile.applyProfileData(fullUser, bannerUrls);
                        followingAccount.setCanShowRateLimit();
                    } else {
                        PlumeLog.logWarning(ProfileTwitter.class, "no account to view for " + profile.profileUser);
                    }
                } catch (TwitterException e) {
                    // A user-gone error code or HTTP 404 means the account no longer exists: a
                    // toast names the user and the profile closes.
                    TwitterError twitterError = e.getTwitterError();
                    if (twitterError != null) {
                        if (twitterError.errorCode == TwitterError.ERROR_USER_GONE || e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                            ToastUtils.showLongToast(profile, profile.getString(R.string.toast_usergone)+"\n"+ profile.profileUser.getUserName());
                            profile.finish();
                            return;
                        }
                        // The error is logged only when handleTwitterError returns false.
                        if (!profile.handleTwitterError(twitterError, R.string.toast_profileerror))
                            PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser, e);
                    } else {
                        PlumeLog.logWarning(ProfileTwitter.class, "unknown user load error for " + profile.profileUser, e);
                    }
                } catch (TopheException e) {
                    // Here too a 404 closes the profile; a 403 in the underlying Volley response
                    // switches the message to suspended_account. The loading view is hidden and
                    // the overlay shows the message.
                    if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        ToastUtils.showLongToast(profile, profile.getString(R.string.toast_usergone)+"\n"+ profile.profileUser.getUserName());
                        profile.finish();
                        return;
                    }
                    int errorId = R.string.toast_profileerror;
                    Throwable cause = e.getCause();
                    if (cause instanceof com.android.volley.VolleyError) {
                        NetworkResponse networkResponse = ((com.android.volley.VolleyError) cause).networkResponse;
                        if (networkResponse!=null && networkResponse.statusCode==HttpURLConnection.HTTP_FORBIDDEN) {
                            errorId = R.string.suspended_account;
                        }
                    }
                    profile.runOnUiThread(this::hideLoadingView);
                    profile.showUnresolvedMessage(errorId);
                    // Temporary failures are logged without their stack trace.
                    if (e.isTemporaryFailure())
                        PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser + " " + e.getMessage());
                    else
                        PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser, e);
                } catch(Throwable t) {
                    PlumeLog.logWarning(ProfileTwitter.class, "user load error for " + profile.profileUser, t);
                }
            }

            private void hideLoadingView() {
                View loadView = profile.findViewById(R.id.LinearProfileLoading);
                if (loadView!=null) {
                    loadView.setVisibility(View.GONE);
                }
            }
        };

        // With restored lists the header view stays visible; otherwise it is hidden until
        // headerRunnable makes it visible.
        if (tweetList != null) {
            PlumeLog.logInfo(ProfileTwitter.class, "header data already loaded");
            return;
        }

        if (headerFragment != null) {
            View headerView = headerFragment.getView();
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keys for the saved state; the list keys also name the ParcelableCache entries from Android N
     * on.
     */
    private static final String BUNDLE_MODE = "com:levelup:profile:mode";
    private static final String BUNDLE_TWEETS = "com:levelup:profile:list:tweets";
    private static final String BUNDLE_RETWEET = "com:levelup:profile:list:retweets";
    private static final String BUNDLE_FRIENDS = "com:levelup:profile:list:friends";
    private static final String BUNDLE_FOLLOWERS = "com:levelup:profile:list:followers";
    private static final String BUNDLE_UR = "com:levelup:profile:list:relations";
    private static final String BUNDLE_FRIENDSHIP = "com:levelup:profile:friendship";
    private static final String BUNDLE_LIST_POS = "com:levelup:profile:list:position";
    private static final String BUNDLE_VIEWER = "com:levelup:profile:viewer";
    private static final String BUNDLE_USER = "com:levelup:profile:user";
    private static final String BUNDLE_BANNERS = "com:levelup:profile:banners";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("SHOW_UNRESOLVED_HOVER", unresolvedShown);
        super.onSaveInstanceState(outState);

        if (touitAdapter != null) {
            RestorableTouitPos position = touitAdapter.findRestorePosition();
            if (position != null) {
                outState.putParcelable(BUNDLE_LIST_POS, position);
            }
        }

        if (viewerAccount != null) {
            outState.putParcelable(BUNDLE_VIEWER, viewerAccount.getUser());
        }
        outState.putParcelable(BUNDLE_USER, userFull);
        outState.putParcelable(BUNDLE_BANNERS, banners);
        outState.putInt(BUNDLE_MODE, displayMode.ordinal());
        outState.putBoolean(BUNDLE_FRIENDSHIP, friendshipLoaded);
        if (friendshipLoaded) {
            outState.putParcelableArrayList(BUNDLE_UR, relations);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            PlumeLog.logDebug(ProfileTwitter.class, "===>TTL " + this + ": onSaveInstanceState save in bundle touitList, friendsList, followersList, retweetList ");
            outState.putParcelable(BUNDLE_TWEETS, tweetList);
            outState.putParcelable(BUNDLE_FRIENDS, friendsList);
            outState.putParcelable(BUNDLE_FOLLOWERS, followersList);
            outState.putParcelable(BUNDLE_RETWEET, retweetList);
        } else {
            PlumeLog.logDebug(ProfileTwitter.class, "===>TTL " + this + ": onSaveInstanceState save in cache touitList, friendsList, followersList, retweetList");
            ParcelableCache.getInstance().put(getClass(), BUNDLE_TWEETS, tweetList);
            ParcelableCache.getInstance().put(getClass(), BUNDLE_FRIENDS, friendsList);
            ParcelableCache.getInstance().put(getClass(), BUNDLE_FOLLOWERS, followersList);
            ParcelableCache.getInstance().put(getClass(), BUNDLE_RETWEET, retweetList);
        }
    }

    /**
     * Returns true for any user other than profileUser. For profileUser with a viewer and
     * relations, it returns the canDm flag of the viewer's relation, or true when no relation
     * belongs to the viewer; with no viewer or no relations it returns false. onCreateOptionsMenu
     * removes the direct-message item when this returns false.
     */
    public final boolean areRetweetsHidden(User<TwitterNetwork> user) {
        if (!user.equals(profileUser)) {
            return true;
        }

        boolean followed = false;
        if (viewerAccount != null && relations != null && !relations.isEmpty()) {
            for (int i = 0; i < relations.size(); i++) {
                if (relations.get(i) != null) {
                    if (viewerAccount.equals(relations.get(i).account)) {
                        followed = !relations.get(i).canDm;
                        break;
                    }
                }
            }
        } else {
            followed = true;
        }

        return !followed;
    }

    public final boolean isProfileOf(User<TwitterNetwork> user) {
        return profileUser.equals(user);
    }

    /**
     * Own profile gets the self menu with no relation items. Other profiles adjust the follow,
     * block and retweet items from relations, and the menu is rebuilt whenever the updaters or
     * onResult invalidate it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isOwnProfile) {
            getMenuInflater().inflate(R.menu.profile_twitter_self, menu);
        } else {
            getMenuInflater().inflate(R.menu.profile_twitter, menu);

            MenuItem followItem = menu.findItem(R.id.ButtonMenuFollow);
            MenuItem blockItem = menu.findItem(R.id.ButtonMenuBlock);
            MenuItem skipRTItem = menu.findItem(R.id.ButtonMenuBlockRT);

            // Direct messages are offered only when areRetweetsHidden is true for this user.
            if (!areRetweetsHidden(profileUser)) {
                menu.removeItem(R.id.itemNewDM);
            }

            if (!AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(TwitterNetwork.class)) {
                // Single authorized account: until relations are complete each title names both
                // choices, such as Follow/Unfollow; afterwards relations.get(0), the only
                // account's relation, decides each title.
                if (relations == null || relations.isEmpty() || !friendshipLoaded) {
                    followItem.setTitle(getString(R.string.menu_follow) + "/" + getString(R.string.menu_unfollow));
                    blockItem.setTitle(getString(R.string.menu_block) + "/" + getString(R.string.menu_unblock));
                    skipRTItem.setTitle(getString(R.string.menu_block_rt) + "/" + getString(R.string.menu_unblock_rt));
                } else {
                    followItem.setTitle(relations.get(0).following ? R.string.menu_unfollow : R.string.menu_follow);
                    blockItem.setTitle(!relations.get(0).blocking ? R.string.menu_block : R.string.menu_unblock);
                    // The retweet item applies only to a followed user; isRetweetMuted true gives
                    // the block title, false the unblock title.
                    if (relations.get(0).following) {
                        skipRTItem.setTitle(DBMutes.instance.isRetweetMuted(profileUser.getScreenName()) ? R.string.menu_block_rt : R.string.menu_unblock_rt);
                    } else {
                        menu.removeItem(R.id.ButtonMenuBlockRT);
                    }
                }
            } else {
                // Several accounts: generic titles, since each account's relation may differ; the
                // retweet item stays only when at least one account follows the user.
                followItem.setTitle(R.string.profile_followtitle);
                blockItem.setTitle(R.string.profile_blocktitle);
                boolean retweetable = false;
                if (relations != null && !relations.isEmpty() && friendshipLoaded) {
                    for (DTOAccountRelationship<Account<TwitterNetwork>> account : relations) {
                        if (account != null && account.following) {
                            retweetable = true;
                        }
                    }
                }
                if (retweetable) {
                    skipRTItem.setTitle(R.string.profile_blockrttitle);
                } else {
                    menu.removeItem(skipRTItem.getItemId());
                }
            }
        }
        return true;
    }

    /**
     * Both pickers open the system chooser for any openable image; the request code tells
     * onActivityResult whether the result is a banner, which is cropped first, or an avatar, which
     * is uploaded without cropping.
     */
    private void pickBannerImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getText(R.string.attach_uploadtitle)), REQUEST_BANNER_IMAGE);
    }

    private void pickProfileImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getText(R.string.attach_uploadtitle)), REQUEST_PROFILE_IMAGE);
    }

    /**
     * Handles the menu; every branch returns true except ids passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ThemedDialogs.ThemedDialogBuilder builder;
        boolean result = true;
        boolean permission;
        switch (item.getItemId()) {
            case R.id.itemNewDM:
                startDirectMessage(viewerAccount, profileUser);
                break;
            // Up navigation starts the main screen in a new task and closes this profile.
            case android.R.id.home:
                Intent intent = TouiteurMain.createIntent();
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.ButtonMenuBanner:
                pickBannerImage();
                break;
            // The avatar picker needs WRITE_EXTERNAL_STORAGE; without it PermissionsActivity asks,
            // and onActivityResult opens the picker when that screen returns RESULT_OK.
            case R.id.ButtonMenuPic:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    permission = true;
                else {
                    startActivityForResult(new Intent(this, PermissionsActivity.class).putExtra("permissions_for_ask", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}), REQUEST_PERMISSIONS);
                    permission = false;
                }

                if (permission)
                    pickProfileImage();
                break;
            // Edits the viewer account's bio in a dialog prefilled with the current description
            // and limited to 160 characters; the dialog opens only once userFull is loaded.
            case R.id.ButtonMenuBio:
                if (userFull != null) {
                    builder = ThemedDialogs.create(this);
                    builder.setTitle(R.string.dialog_bio_title);

                    final EditText input = new EditText(builder.getContext());
                    input.setSingleLine(false);
                    input.setMinLines(3);
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(160);
                    input.setFilters(FilterArray);
                    input.setText(userFull.descriptionSpan);

                    FrameLayout editLayout = new FrameLayout(builder.getContext());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(8, 0, 8, 0);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    editLayout.addView(input, lp);
                    builder.setView(editLayout);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The network update runs on a BusyThread; on success the returned
                            // user replaces userFull and one header refresh is posted, while
                            // errors only toast and log, leaving the header as it was.
                            new BusyThread() {
                                @Override
                                protected final void execute() {
                                    UserTwitterFull update = null;
                                    try {
                                        TwitterClient.ProfileUpdate apiRequest = new TwitterClient.ProfileUpdate(viewerAccount);
                                        apiRequest.description = input.getText().toString();
                                        update = apiRequest.updateProfile();
                                        viewerAccount.setCanShowRateLimit();
                                    } catch (TwitterException tex) {
                                        PlumeLog.logWarning(ProfileTwitter.class, "failed to update bio for " + String.valueOf(viewerAccount), tex);
                                        handleTwitterError(tex.getTwitterError(), R.string.toast_profileerror);
                                    } catch (TopheException tex) {
                                        PlumeLog.logWarning(ProfileTwitter.class, "failed to update bio for " + String.valueOf(viewerAccount), tex);
                                        ToastUtils.showLongToast(ProfileTwitter.this, R.string.toast_profileerror);
                                    }
                                    if (update != null) {
                                        userFull = update;
                                        handler.removeCallbacks(updateHeaderRunnable);
                                        if (!isFinishing()) {
                                            handler.post(updateHeaderRunnable);
                                        }
                                    }
                                }
                            };
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                break;
            // Same flow as the bio edit, for the location field: single line and with no length
            // limit.
            case R.id.ButtonMenuLocation:
                if (userFull != null) {
                    builder = ThemedDialogs.create(this);
                    builder.setTitle(R.string.dialog_location_title);

                    final EditText input = new EditText(builder.getContext());
                    input.setId(R.id.ButtonTag);
                    input.setSingleLine(true);
                    input.setText(userFull.location);

                    FrameLayout editLayout = new FrameLayout(builder.getContext());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(8, 0, 8, 0);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    editLayout.addView(input, lp);
                    builder.setView(editLayout);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            new BusyThread() {
                                @Override
                                protected final void execute() {
                                    UserTwitterFull reloaded = null;
                                    try {
                                        TwitterClient.ProfileUpdate apiRequest = new TwitterClient.ProfileUpdate(viewerAccount);
                                        apiRequest.location = input.getText().toString();
                                        reloaded = apiRequest.updateProfile();
                                        viewerAccount.setCanShowRateLimit();
                                    } catch (TwitterException tex) {
                                        PlumeLog.logWarning(ProfileTwitter.class, "failed to update profile for " + String.valueOf(viewerAccount), tex);
                                        handleTwitterError(tex.getTwitterError(), R.string.toast_profileerror);
                                    } catch (TopheException tex) {
                                        PlumeLog.logWarning(ProfileTwitter.class, "failed to update profile for " + String.valueOf(viewerAccount), tex);
                                        ToastUtils.showLongToast(ProfileTwitter.this, R.string.toast_profileerror);
                                    }
                                    if (reloaded != null) {
                                        userFull = reloaded;
                                        handler.removeCallbacks(updateHeaderRunnable);
                                        if (!isFinishing()) {
                                            handler.post(updateHeaderRunnable);
                                        }
                                    }
                                }
                            };
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                break;
            // Each relation action builds a fresh controller for profileUser, hands it the
            // relations when they are complete, then starts the chosen action; onResult clears it
            // when the task ends.
            case R.id.ButtonMenuBlock: {
                relationsController = new RelationshipController(this, profileUser, this);
                relationsController.refresh();
                if (friendshipLoaded) relationsController.setRelations(relations);
                relationsController.setAction(RelationAction.BLOCK);
            }
            break;
            case R.id.ButtonMenuBlockRT: {
                relationsController = new RelationshipController(this, profileUser, this);
                relationsController.refresh();
                if (friendshipLoaded) relationsController.setRelations(relations);
                relationsController.setAction(RelationAction.BLOCK_RT);
            }
            break;
            case R.id.ButtonMenuFollow: {
                relationsController = new RelationshipController(this, profileUser, this);
                relationsController.refresh();
                if (friendshipLoaded) relationsController.setRelations(relations);
                relationsController.setAction(RelationAction.FOLLOW);
            }
            break;
            // Loads the user's lists from the network unless the picker already has changes or
            // lacks the user, in which case it shows the lists it already holds.
            case R.id.ButtonMenuList:
                if (!listManager.changed && listManager.user != null) {
                    new UserListsLoader(listManager.activity, listManager, listManager.user).execute();
                } else {
                    listManager.showListPicker(listManager.lists);
                }
                break;
            // Own profile opens the account editor; any other profile opens the colour picker for
            // that user.
            case R.id.ButtonMenuColor:
                if (isOwnProfile) {
                    startActivity(TouiteurEditAccount.createIntent(viewerAccount));
                } else {
                    startActivity(TouiteurSelectUserColor.createIntent(profileUser));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Tells the upload thread whether to send the image as the avatar or the banner.
     */
    enum UploadTarget { PROFILE_PICTURE, PROFILE_BANNER }

    /**
     * Last upload thread; a new upload waits up to two seconds for it, and the thread sets this
     * back to null when it ends.
     */
    Thread updateThread;

    /**
     * Resolves the image to a file when possible, otherwise to a content stream with its length,
     * then uploads it on a BusyThread as the avatar or banner of viewerAccount. On success
     * userFull is replaced and a header refresh is posted; the stream is closed whether or not the
     * upload succeeds.
     */
    private void uploadProfileImage(final Uri imageUri, final UploadTarget target) {
        final File mediaFile = MediaFileUtils.getMediaFile(imageUri);
        final String mediaMimeType = getContentResolver().getType(imageUri);

        long imageLength = -1;
        InputStream mediaInput = null;

        // No file path: the content resolver is queried for the size column and a stream is opened
        // on the same uri.
        if (mediaFile == null) {
            Cursor c = getContentResolver().query(imageUri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        mediaInput = getContentResolver().openInputStream(imageUri);
                        int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                        // When the size is missing and the stream cannot mark, imageLength stays
                        // -1 and is sent as it is.
                        if(!c.isNull(sizeIndex)) {
                            String size = c.getString(sizeIndex);
                            imageLength = Long.parseLong(size);
                        } else if (mediaInput.markSupported()) {
                            // no size column: measure the stream and rewind it
                            mediaInput.mark(Integer.MAX_VALUE);
                            imageLength = mediaInput.skip(Integer.MAX_VALUE);
                            mediaInput.reset();
                        }
                    }
                } catch (IOException e) {
                    // the length stays unknown
                } finally {
                    c.close();
                }
            }
        }

        // With neither a file nor a stream nothing can be uploaded, so the pick is dropped after
        // logging.
        if (mediaFile == null && mediaInput == null) {
            PlumeLog.logWarning(ProfileTwitter.class, "Failed to get a path/stream for " + imageUri);
            return;
        }

        PlumeLog.logVerbose(ProfileTwitter.class, "setProfilePic for " + String.valueOf(profileUser) + " file=" + String.valueOf(mediaFile) + " / stream=" + String.valueOf(mediaInput) + " type=" + mediaMimeType + " target=" + String.valueOf(target));
        // Waits up to two seconds for an earlier upload; after that the new one starts anyway.
        try {
            if (updateThread != null)
                updateThread.join(2000);
        } catch (InterruptedException e) {
            PlumeLog.logError(ProfileTwitter.class, "The old update thread is still not dead");
        }
        // Copied to finals so the anonymous thread can capture them.
        final InputStream mediaStream = mediaInput;
        final long mediaLength = imageLength;
        updateThread = new BusyThread(getString(R.string.profile_pic_upload)) {
            @Override
            protected void execute() {
                UserTwitterFull user = null;
                try {
                    TwitterClient.ProfileUpdate apiRequest = new TwitterClient.ProfileUpdate(viewerAccount);
                    if (mediaFile != null) {
                        apiRequest.filePath = mediaFile.getAbsolutePath();
                    } else {
                        apiRequest.fileStream = mediaStream;
                        apiRequest.fileLength = mediaLength;
                        apiRequest.fileType = mediaMimeType;
                    }
                    // One request object sends either the avatar or the banner; both calls return
                    // the updated user.
                    switch (target) {
                        case PROFILE_PICTURE:
                            user = apiRequest.updateProfilePicture();
                            break;

                        case PROFILE_BANNER:
                            user = apiRequest.uploadBanner();
                            break;
                    }

                    viewerAccount.setCanShowRateLimit();
                } catch (TwitterException e) {
                    handleTwitterError(e.getTwitterError(), R.string.toast_profileerror);
                } catch (TopheException e) {
                    ToastUtils.showLongToast(ProfileTwitter.this, R.string.toast_profileerror);
                    PlumeLog.logWarning(ProfileTwitter.class, "problem uploading user profile image", e);
                } finally {
                    if (mediaStream != null) {
                        try {
                            mediaStream.close();
                        } catch (IOException e) {
                            // nothing left to do with the stream
                        }
                    }
                }
                // A null user means the upload failed, and the header is left as it was.
                if (user != null) {
                    userFull = user;
                    handler.removeCallbacks(updateHeaderRunnable);
                    if (!isFinishing()) {
                        handler.post(updateHeaderRunnable);
                    }
                }
                updateThread = null;
            }
        };
    }

    /**
     * Routes picker, permission and crop results. A granted permission reopens the avatar picker.
     * Picked images for one's own profile are checked as photo formats first; avatars upload
     * directly, banners go through UCrop, whose result comes back as UCrop.REQUEST_CROP and
     * uploads as the banner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSIONS) {
            if (resultCode == RESULT_OK) {
                pickProfileImage();
            }
            else {
                ToastUtils.showLongToast(getApplicationContext(), "Can't complete this action without permissions");
            }
        }

        // Picks count only on the user's own profile, with RESULT_OK and a returned intent.
        if (isOwnProfile && (requestCode == REQUEST_PROFILE_IMAGE || requestCode == REQUEST_BANNER_IMAGE) && resultCode == RESULT_OK && data != null) {
            Uri mGalleryPhotoUri = data.getData();

            // Anything not recognised as a photo format stops here with a toast.
            boolean isFileFormatChecked = MediaFileUtils.isPhotoFormat(this, mGalleryPhotoUri);
            PlumeLog.logInfo(FragmentNewTweet.class, "===> Pick photo from gallery: mGalleryPhotoUri = " + mGalleryPhotoUri + ", isPhotoFormat = " + isFileFormatChecked);

            if (!isFileFormatChecked) {
                MediaFileUtils.showUnsupportedFormatToast();
                return;
            }

            if (requestCode == REQUEST_PROFILE_IMAGE) {
                try {
                    // getUriBySdkVersion can throw TaskException, shown as a toast with its
                    // message or a generic format error, and TimelineException, shown as the video
                    // limit toast.
                    uploadProfileImage(MediaFileUtils.getUriBySdkVersion(mGalleryPhotoUri, this, false), UploadTarget.PROFILE_PICTURE);
                } catch (TaskException e) {
                    PlumeLog.logError(ProfileTwitter.class, e.getMessage());
                    String errorMessage = e.getMessage();
                    Toast.makeText(this,
                            errorMessage == null ? getString(R.string.error_media_not_supported_file_format) : errorMessage,
                            Toast.LENGTH_SHORT).show();
                } catch (TimelineException e) {
                    PlumeLog.logError(MessageActivity.class, e.getMessage(), e);
                    MediaFileUtils.showVideoLimitToast();
                }
            }
            else if (requestCode == REQUEST_BANNER_IMAGE) {
                // Crops to 3:1, at most 1500 by 500 pixels, as a PNG written to banner_cropped.png
                // in the app's pictures folder, the same file for every crop.
                Uri destinationUri = Uri.fromFile(new File(PictureUtils.getAppPicturesDirectory(), "banner_cropped.png"));
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(Color.WHITE);
                options.setCompressionFormat(Bitmap.CompressFormat.PNG);

                UCrop uCrop = UCrop.of(mGalleryPhotoUri, destinationUri);
                uCrop.withAspectRatio(3f, 1f);
                uCrop.withMaxResultSize(1500, 500);
                uCrop.withOptions(options);
                uCrop.start(this);
            }
        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // The crop result carries its output uri, which is uploaded as the banner.
            final Uri resultUri = data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            uploadProfileImage(resultUri, UploadTarget.PROFILE_BANNER);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = (Throwable) data.getSerializableExtra(UCrop.EXTRA_ERROR);
            cropError.printStackTrace();
        }
    }

    // cache the data to update the view when it becomes available
    private void applyProfileData(UserTwitterFull user, TwitterMediaVariants banner) {
        // Runs on the loading thread: stores the user and banners, builds any list not restored,
        // wires each to this activity with a distinct loader id, then posts headerRunnable to the
        // UI thread.
        userFull = user;
        // A protected user shows the overlay only after a relation check has found the viewer not
        // following; viewerFollowing starts true, so nothing is shown before that.
        if (userFull.isProtected()) {
            if (!viewerFollowing) {
                showUnresolved();
            }
        }

        banners = banner;

        if (tweetList == null) {
            tweetList = new TouitListUserTweets(profileUser);
        }
        tweetList.setProgressHandler(this);
        tweetList.setAccountProvider(this);
        // Loader ids 0 to 3, one per list, must stay distinct within this activity's loader
        // manager.
        tweetList.setLoaderManager(getSupportLoaderManager(), 0);

        if (friendsList == null) {
            friendsList = new TouitListFriends(profileUser, false);
        }
        friendsList.setProgressHandler(this);
        friendsList.setAccountProvider(this);
        friendsList.setLoaderManager(getSupportLoaderManager(), 1);

        if (followersList == null) {
            followersList = new TouitListFollowers(profileUser, false);
        }
        followersList.setProgressHandler(this);
        followersList.setAccountProvider(this);
        followersList.setLoaderManager(getSupportLoaderManager(), 2);

        if (retweetList == null) {
            // On one's own profile onCreate has already set viewerAccount, so the retweet list
            // gets a real account.
            if (isOwnProfile) {
                retweetList = new TouitListRetweets(viewerAccount);
            } else {
                retweetList = new TouitListUserFavorites(profileUser);
            }
        }
        retweetList.setLoaderManager(getSupportLoaderManager(), 3);
        retweetList.setProgressHandler(this);
        retweetList.setAccountProvider(this);

        runOnUiThread(headerRunnable);
    }

    /**
     * Sets the viewer only when none is set yet, so the first account chosen stays. When the
     * viewer's own user is the profile, the registry's copy is updated. The release of accountLock
     * is posted to the UI thread because only the thread that locked it in onCreate may unlock a
     * ReentrantLock.
     */
    private synchronized void setViewer(TwitterAccount newViewerAccount) {
        if (viewerAccount == null && newViewerAccount != null) {
            viewerAccount = newViewerAccount;
            if (userFull != null && userFull.equals(viewerAccount.getUser())) {
                AccountRegistry.getInstance().updateAccountUser(viewerAccount, userFull);
            }
            if (accountLock.isLocked()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            try {
                                accountLock.unlock();
                            } catch (IllegalMonitorStateException e) {
                                // the view has been destroyed so we no longer have the lock
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Complete or own-profile relations only refresh the header text. Otherwise any running
     * checkers are interrupted and given up to one second each to end, and a new checker is made
     * for each registered Twitter account.
     */
    private void refreshRelations() {
        // load relations with other accounts and viewer
        if (friendshipLoaded || isOwnProfile) {
            runOnUiThread(followingTextUpdater);
            runOnUiThread(mutingTextUpdater);

        } else {
            // Held while the checkers are created and started; onFinished takes the same lock, so
            // the map is complete before any checker's removal can be acted on.
            relationsLock.lock();
            try {
                for (final RelationshipChecker checker : relationThreads.values()) {
                    try {
                        checker.interrupt();
                        checker.join(1000);
                    } catch (InterruptedException e) {
                    }
                }
                relationThreads.clear();

                ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
                // One checker per account, each with this activity as its listener before any of
                // them starts.
                for (int i=0; i<accounts.size(); i++) {
                    RelationshipChecker checker = new RelationshipChecker(accounts.get(i));
                    relationThreads.put(accounts.get(i), checker);
                    checker.addListener(this);
                }

                // No accounts means no checker and no busy state, and friendshipLoaded stays
                // false.
                if (!relationThreads.isEmpty()) {
                    startRelationChecks();
                }

                for (final RelationshipChecker checker : relationThreads.values()) {
                    checker.start();
                }
            } finally {
                relationsLock.unlock();
            }
        }
    }

    /**
     * Selects the list for the tab. Before applyProfileData creates the lists the chosen list is
     * null, so neither the adapter nor displayMode changes; headerRunnable later calls this again
     * with displayMode.
     */
    @Override
    public final void onModeChanged(ProfileFragment.ProfileListener.ProfileTab mode) {
        PlumeLog.logVerbose(ProfileTwitter.class, "show " + String.valueOf(mode) + " for " + String.valueOf(profileUser) + " = " + String.valueOf(touitAdapter));
        if (mode == null || touitAdapter == null)
            return;

        switch (mode) {
            case TWEETS:
                currentList = tweetList;
                break;
            case FOLLOWERS:
                currentList = followersList;
                break;
            case FOLLOWING:
                currentList = friendsList;
                break;
            case RETWEETS:
                currentList = retweetList;
                break;
        }
        PlumeLog.logVerbose(ProfileTwitter.class, "show list " + currentList);

        if (currentList != null) {
            displayMode = mode;
            touitAdapter.setTouitList(currentList);
            touitAdapter.attachActionButton(floatingButton);
        }
    }

    @Override
    public final void onListModified() {
    }

    @Override
    public final void onCommitStarted() {
    }

    @Override
    public final void onLoadStatus(TouitListThreaded<?, ?, TwitterNetwork> list, TouitListThreaded.ProgressHandler.ProgressState stage) {
    }

    /**
     * Asks which account should follow or unfollow user. With several accounts the dialog lists
     * them and the one picked runs the FollowTask; with one, a confirmation names the user and
     * that single account runs it. With no account no dialog opens.
     */
    public final void confirmFollow(final User<TwitterNetwork> user, final boolean follow) {
        final ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
        if (accounts.isEmpty()) {
            return; // no accounts
        }

        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(this);
        builder.setTitle(R.string.profile_followtitle);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (accounts.size() > 1) {
            final AccountAdapter<TwitterNetwork> adapter = new AccountAdapter<>(this, TwitterNetwork.class, false);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    NetworkExecutor.executeOnPool(new FollowTask(ProfileTwitter.this, (TwitterAccount) adapter.getItem(which), follow), user);
                }
            });
        } else {
            if (follow) {
                builder.setMessage(getString(R.string.profile_follow_msg, user.getUserName()));
            } else {
                builder.setMessage(getString(R.string.profile_unfollow_msg, user.getUserName()));
            }
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    NetworkExecutor.executeOnPool(new FollowTask(ProfileTwitter.this, accounts.get(0), follow), user);
                }
            });
        }
        builder.show();
    }

    /**
     * Blocks off the UI thread until setViewer releases the lock taken in onCreate; on the UI
     * thread it returns at once, even null, because the lock is reentrant for its holder.
     */
    private TwitterAccount getViewerAccount() {
        accountLock.lock();
        try {
            return viewerAccount;
        } finally {
            accountLock.unlock();
        }
    }

    /**
     * Background check of how one registered account relates to profileUser; it adds the result to
     * relations and reports its end to onFinished through LocalizedThread.
     */
    final class RelationshipChecker extends LocalizedThread {
        private final TwitterAccount account;

        RelationshipChecker(TwitterAccount account) {
            super(ProfileTwitter.this, null);
            this.account = account;
        }

        @Override
        public final void doWork() {
            PlumeLog.logDebug(ProfileTwitter.class, "Checking relation between my account " + String.valueOf(account) + " and " + String.valueOf(profileUser));
            final DTOAccountRelationship<Account<TwitterNetwork>> userRelation = new DTOAccountRelationship<Account<TwitterNetwork>>(account);
            try {
                TwitterClient client = account.getClient();
                // Copies each relation flag from the response; canDm later decides the
                // direct-message menu item.
                Relationship relationship = client.relationFor(account.getUser(), profileUser);

                userRelation.following = relationship.isFollowing();
                userRelation.blocking = relationship.isBlocking();
                userRelation.followedBy = relationship.isFollowedBy();
                userRelation.blockedBy = relationship.isBlockedBy();
                userRelation.muting = relationship.isMuting();
                userRelation.canDm = relationship.canDm();

                // Shared with applyProfileData: a protected profile that this account does not
                // follow shows the overlay.
                viewerFollowing = userRelation.following;
                if (userFull != null && userFull.isProtected()) {
                    if (!viewerFollowing) {
                        showUnresolved();
                    }
                }

                if (!DBMutes.isMuteSyncDue()) {
                    DBMutes.instance.loadRetweetMutes(account);
                }
                // Retweets count as hidden when the relation does not report wantsRetweets, or when
                // the local mute list has this screen name (isRetweetMuted is true when it has not).
                // The mute list is loaded only when no mute sync is due.
                userRelation.blockingRetweets = !relationship.wantsRetweets() || !DBMutes.instance.isRetweetMuted(profileUser.getScreenName());
            } catch (TwitterException tex) {
                // An unauthorized response is not reported while other Twitter errors are; every
                // failure falls through to finally, which still adds the relation.
                if (tex.getStatusCode()!=HttpURLConnection.HTTP_UNAUTHORIZED) handleTwitterError(tex.getTwitterError(), R.string.toast_profileerror);
            } catch (TopheException tex) {
                ToastUtils.showLongToast(ProfileTwitter.this, R.string.toast_profileerror);
            } catch (NullPointerException npex) {
                PlumeLog.logWarning(ProfileTwitter.class, "relationship error for "+String.valueOf(profileUser), npex);
            } finally {
                // Adds the relation even after a failure, so each finished checker contributes one
                // entry.
                account.setCanShowRateLimit();
                // Appends under the list's monitor because the checkers run on their own threads
                // and can finish together.
                synchronized (relations) {
                    relations.add(userRelation);
                }
            }
        }
    }

    /**
     * Twitter errors from threads are shown with the access error text, and an OutOfMemoryError
     * re-initialises the image loader; other errors are ignored.
     */
    @Override
    public final void onError(final Throwable throwable) {
        if (throwable instanceof TwitterException) {
            handleTwitterError(((TwitterException) throwable).getTwitterError(), R.string.access_error);
            return;
        }

        if (throwable instanceof OutOfMemoryError) {
            ImageLoaderInit.initImageLoader();
        }
    }

    /**
     * Opens the full avatar in the in-app preview, falling back to the browser; nothing opens
     * without a connection.
     */
    @Override
    public final void onAvatarClick() {
        if (!AppUtils.hasNetworkConnection()) {
            ToastUtils.showLongToast(this, R.string.error_msg_no_connection);
            return;
        }

        String url = userFull.getPic(0);
        if (!showPicturePreview(url, url)) {
            BrowserLauncher.openUrl(this, url, true, null);
        }
    }

    @Override
    public final void onRestored() {
        touitPosition = null;
    }

    @Override
    public final void onCommitFinished(boolean itemsDisplayed) {
        if (touitPosition != null) {
            touitAdapter.restorePosition(touitPosition, this);
        }
    }

    /**
     * Picks the banner variant sized for profile_banner_width and opens it like the avatar;
     * nothing happens without a connection or banners.
     */
    @Override
    public final void onBannerClick() {
        if (!AppUtils.hasNetworkConnection()) {
            ToastUtils.showLongToast(this, R.string.error_msg_no_connection);
            return;
        }
        if (banners == null) {
            return;
        }

        String url = banners.getUrlForWidth(this.getResources().getDimensionPixelSize(R.dimen.profile_banner_width));
        if (!showPicturePreview(url, url)) {
            BrowserLauncher.openUrl(this, url, true, null);
        }
    }

    /**
     * On one's own profile a long press on the avatar opens the banner picker and consumes the
     * event.
     */
    @Override
    public final boolean onAvatarLongClick() {
        if (isOwnProfile) {
            pickBannerImage();
            return true;
        }
        return false;
    }

    /**
     * Called as each checker ends; a second report for an account already removed does nothing.
     * Only the removal that empties relationThreads marks relations complete and chooses the
     * viewer. Example: default account A does not follow the user and B does; the first pass finds
     * A but breaks without a choice, the second picks B. The header text is then refreshed and the
     * busy state ends.
     */
    @Override
    public final void onFinished(LocalizedThread thread) {
        if (thread instanceof RelationshipChecker) {
            relationsLock.lock();
            try {
                RelationshipChecker checker = (RelationshipChecker) thread;
                if (relationThreads.remove(checker.account) != null && relationThreads.isEmpty()) {
                    friendshipLoaded = true;
                    // pick the viewer: an account following the user, then one followed by an unblocked user,
                    // then any unblocked account, trying the default account first each time
                    TwitterAccount defaultAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
                    if (defaultAccount != null) {
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && defaultAccount.equals(relations.get(i).account)) {
                                if (relations.get(i).following) {
                                    setViewer((TwitterAccount) relations.get(i).account);
                                }
                                break;
                            }
                        }
                    }
                    if (viewerAccount == null) {
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && relations.get(i).following) {
                                setViewer((TwitterAccount) relations.get(i).account);
                                break;
                            }
                        }
                    }
                    if (defaultAccount != null && viewerAccount == null) {
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && defaultAccount.equals(relations.get(i).account)) {
                                if (!relations.get(i).blockedBy && relations.get(i).followedBy) {
                                    setViewer((TwitterAccount) relations.get(i).account);
                                }
                                break;
                            }
                        }
                    }
                    if (viewerAccount == null) {
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && !relations.get(i).blockedBy && relations.get(i).followedBy) {
                                setViewer((TwitterAccount) relations.get(i).account);
                                break;
                            }
                        }
                    }
                    if (defaultAccount != null && viewerAccount == null) {
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && defaultAccount.equals(relations.get(i).account)) {
                                if (!relations.get(i).blockedBy) {
                                    setViewer((TwitterAccount) relations.get(i).account);
                                }
                                break;
                            }
                        }
                    }
                    if (viewerAccount == null) {
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && !relations.get(i).blockedBy) {
                                setViewer((TwitterAccount) relations.get(i).account);
                                break;
                            }
                        }
                    }
                    // No usable account means the profile cannot be viewed, so the overlay shows
                    // the access error.
                    if (viewerAccount == null) {
                        showUnresolved();
                    }
                    runOnUiThread(followingTextUpdater);
                    runOnUiThread(mutingTextUpdater);
                    stopRelationChecks();
                }
            } finally {
                relationsLock.unlock();
            }
        }
    }

    /**
     * The relation checks and the relation tasks keep the activity busy while they run.
     */
    private void startRelationChecks() {
        showBusy();
    }

    /**
     * Pairs with startRelationChecks; called when the last checker ends and when a relation task
     * reports its result.
     */
    private void stopRelationChecks() {
        hideBusy();
    }

    /**
     * Marks the overlay as shown for saving, then shows it with the default access error text.
     */
    private void showUnresolved() {
        unresolvedShown = true;
        showUnresolvedMessage(null);
    }

    /**
     * Can be called from worker threads; the view work moves to the UI thread.
     */
    private void showUnresolvedMessage(final Integer messageId) {
        runOnUiThread(() -> displayUnresolved(messageId));
    }

    /**
     * A null message id falls back to access_error; showing the overlay also hides the action
     * button.
     */
    private void displayUnresolved(Integer messageId) {
        if (messageId != null) {
            ((TextView) unresolvedView.findViewById(R.id.text)).setText(messageId.intValue());
        } else {
            ((TextView) unresolvedView.findViewById(R.id.text)).setText(R.string.access_error);
        }
        unresolvedView.setVisibility(View.VISIBLE);
        if (floatingButton != null) {
            floatingButton.hide(true);
        }
    }

    /**
     * A relation task has started; it keeps the activity busy until onResult.
     */
    @Override
    public final void onStart2() {
        startRelationChecks();
    }

    /**
     * Runs on the UI thread: updates the matching account's relation from the finished task,
     * toasts the outcome and rebuilds the menu. BlockRetweetTask is tested before BlockTask
     * because it is also a BlockTask and would otherwise take the block branch. The controller is
     * dropped and the busy state ends even when user is null.
     */
    @Override
    public final void onResult(final User user, final AsyncTask<?, ?, ?> task) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (user != null && !isFinishing()) {
                    if (task instanceof BlockRetweetTask) {
                        BlockTask blockTask = (BlockRetweetTask) task;
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && relations.get(i).account.equals(blockTask.account)) {
                                relations.get(i).blockingRetweets = blockTask.block;
                                // Also records the retweet filter for this screen name in DBMutes,
                                // with the opposite of blockTask.block as its flag.
                                DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_RETWEET, userFull.getScreenName(), !blockTask.block, true);
                                String message = getString(blockTask.block
                                        ? R.string.profile_blocking_retweets_not
                                        : R.string.profile_blocking_rt,
                                        blockTask.account.getUser().getUserName(), user.getUserName());
                                ToastUtils.showShortToast(ProfileTwitter.this, message);
                                supportInvalidateOptionsMenu();
                                break;
                            }
                        }
                    } else if (task instanceof BlockTask) {
                        BlockTask blockTask = (BlockTask) task;
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && relations.get(i).account.equals(blockTask.account)) {
                                relations.get(i).blocking = blockTask.block;
                                String message = getString(blockTask.block
                                        ? R.string.profile_blocking
                                        : R.string.profile_blockingnot,
                                        blockTask.account.getUser().getUserName(), user.getUserName());
                                ToastUtils.showShortToast(ProfileTwitter.this, message);
                                supportInvalidateOptionsMenu();
                                break;
                            }
                        }
                    } else if (task instanceof FollowTask) {
                        FollowTask followTask = (FollowTask) task;
                        for (int i = 0; i < relations.size(); i++) {
                            if (relations.get(i) != null && relations.get(i).account.equals(followTask.account)) {
                                relations.get(i).following = followTask.follow;
                                // Unfollow, follow of a public user, and follow of a protected or
                                // not yet loaded user each get their own toast; the last is worded
                                // as a follow request.
                                if (!followTask.follow) {
                                    ToastUtils.showShortToast(ProfileTwitter.this, getString(R.string.profile_followingnot,
                                            followTask.account.getUser().getUserName(), user.getUserName()));
                                } else if (userFull != null && !userFull.isProtected()) {
                                    ToastUtils.showShortToast(ProfileTwitter.this, getString(R.string.profile_following,
                                            followTask.account.getUser().getUserName(), user.getUserName()));
                                } else {
                                    ToastUtils.showShortToast(ProfileTwitter.this, getString(R.string.profile_following_request,
                                            followTask.account.getUser().getUserName(), user.getUserName()));
                                }
                                supportInvalidateOptionsMenu();
                                break;
                            }
                        }
                    }
                }
                relationsController = null;
                stopRelationChecks();
            }
        });
    }

    /**
     * Error from a relation task. Block errors go to handleTwitterError with the block text;
     * follow errors map already_friend and unfollow_failed to their own toasts and always count as
     * handled; others use the friend error text.
     */
    @Override
    public final boolean onError(TwitterError error, Object task) {
        if (task instanceof BlockTask) {
            return handleTwitterError(error, R.string.toast_blockerror);
        }
        if (task instanceof FollowTask) {
            if ("already_friend".equals(error.errorMessage)) {
                ToastUtils.showLongToast(this, R.string.profile_alreadyfollowing);
            } else if ("unfollow_failed".equals(error.errorMessage)) {
                ToastUtils.showLongToast(this, R.string.profile_wasnotfollowing);
            } else {
                ToastUtils.showLongToast(this, R.string.toast_frienderror);
            }
            return true;
        }
        return handleTwitterError(error, R.string.toast_frienderror);
    }

    /**
     * Opens the column in its own screen under request code 4.
     */
    public final void openColumn(ColumnRestorableTouit<?, ?> column) {
        startActivityForResult(PlumeColumn.createIntent(column), 4);
    }

    /**
     * Replaces an edited touit in the shown list before the base class handles it.
     */
    @Override
    protected final void onTouitUpdated(TouitId<?> touitId, TimeStampedTouit<?> newTouit) {
        if (touitAdapter != null) {
            touitAdapter.replaceTouit(touitId, newTouit);
        }

        super.onTouitUpdated(touitId, newTouit);
    }

    /**
     * Removes the touit from the shown list and posts a TouitRef for it on the event bus, then
     * returns the base class's answer.
     */
    @Override
    protected final boolean isTouitAvailable(TouitId<?> touitId) {
        if (touitAdapter != null) {
            touitAdapter.removeTouit(touitId);
        }
        BusHolder.getInstance().bus.post(new TouitRef(touitAdapter, touitId));

        return super.isTouitAvailable(touitId);
    }

    /**
     * Overrides themeColor with the ExpandableBg colour, so each caller in this activity,
     * including the overlay and loading view set up in onCreate, uses that as the theme colour.
     */
    @Override
    public final ViewTouitSettings getTouitSettings() {
        ViewTouitSettings settings = super.getTouitSettings();
        settings.themeColor = settings.colorFor(ViewTouitSettings.ColorRole.ExpandableBg, 0);
        return settings;
    }
}
