/*
 * Abstract base for the column screens: it hosts the navigation drawer, toolbar, floating action
 * button and message bar around a subclass-supplied layout whose ViewPager shows the columns.
 * bindAdViews, onBeforeAdSetup and setupAds are override hooks of AdBlockingActivity; setupAds
 * inflates getContentView() and wires the drawer, FAB and toolbar animations. The drawer list
 * switches between the DrawerAdapter menu, a MuteFilterAdapter and a ColumnsManageAdapter, and
 * drawer actions come back through the ActionCallbacks and ColumnCallbacks methods. A download
 * receiver is live only between onStart and onStop. Visibility reports from
 * ActivityVisibilityTracker update atFront and call the onListModified hook.
 */
package com.bridatra.touiteur;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.flurry.android.FlurryAgent;
import com.bridatra.AppLifecycle;
import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;
import com.bridatra.touiteur.columns.fragments.touit.DMsFragment;
import com.bridatra.touiteur.drawer.ActionCallbacks;
import com.bridatra.touiteur.drawer.ColumnsManageAdapter;
import com.bridatra.touiteur.drawer.DrawerAdapter;
import com.bridatra.touiteur.permissions.PermissionHelper;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.PictureLoader;
import com.bridatra.touiteur.pictures.PhotoCache;
import com.belletec.recyclerview.ExpandableRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.AsynchronousDbHelper;

public abstract class ColumnActivity extends AdBlockingActivity implements ColumnEventListener, ActivityVisibilityTracker.VisibilityListener, ActionCallbacks, ColumnCallbacks {

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped with the locale chosen for the current account name, so
        // every resource this activity loads afterwards resolves in that locale.
        super.attachBaseContext(LocalizedThread.applyLocale(newBase, SocialApi.getAccountName()));
    }

    /**
     * Connects the toolbar's navigation button to the drawer; onOptionsItemSelected asks it first
     * so the button can open or close the drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Main drawer menu; showMuteFilterAdapter puts it back when the drawer closes, and
     * ColumnsManageAdapter is built around it.
     */
    protected DrawerAdapter columnAdapter;

    private ExpandableRecyclerView expandableList;
    protected DrawerLayout drawerLayout;

    protected int orientation;

    private MessageBarHandler messageLayout;

    protected View fullToolbar;
    protected FloatingActionButton fab;
    protected TranslateAnimation mAnimationToolbarIn;
    protected TranslateAnimation mAnimationToolbarOut;

    /**
     * Last visibility reported by the tracker. It starts at FALSE, so the first "visible" report
     * counts as a change and triggers onListModified.
     */
    private Boolean atFront = Boolean.FALSE;

    /**
     * The returned layout must contain every id looked up here: drawer_layout with the drawer as
     * child 1, toolbar, fabButton, expandableListView1, fullToolbar, LinearLayoutMessage and the
     * column_layout ViewPager.
     */
    protected abstract View getContentView();

    /**
     * Called from onKeyDown with true for volume up and false for volume down while volume
     * scrolling is on; its return value becomes the key event's handled result.
     */
    protected abstract boolean updateFabMargin(boolean up);

    @Override
    protected void bindAdViews(Bundle savedInstanceState) {
        this.fullToolbar = findViewById(R.id.fullToolbar);
        this.messageLayout = new MessageBarHandler(this, findViewById(R.id.LinearLayoutMessage));
        // The shared MessageBar keeps this handler until onDestroy removes it; without that
        // removal the singleton would keep a listener that refers to a destroyed activity.
        MessageBar.instance.addListener(this.messageLayout);
        super.bindAdViews(savedInstanceState);
    }

    /**
     * File name of the last download, set through setDownloadFileName and read by
     * download_receiver; null means nothing to scan.
     */
    protected String last_download_id = null;

    public final void setDownloadFileName(String file_name) {
        this.last_download_id = file_name;
    }

    /**
     * Reacts to any DOWNLOAD_COMPLETE broadcast without checking which download finished, and
     * passes Pictures/Plume/<last_download_id> to MediaScanner. It does nothing while no name has
     * been set.
     */
    protected BroadcastReceiver download_receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            MediaScanner scanner = new MediaScanner(Touiteur.appContext);
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Plume");
            if (last_download_id != null)
                scanner.scanFile(new File(folder, last_download_id));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so it only receives while the activity is
        // started; the two calls must stay paired because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerReceiver(this.download_receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
    }

    @Override
    public final void onDialogAttached(DialogFragment dialogFragment) {
        super.onDialogAttached(dialogFragment);
        // Attaching the new-tweet dialog shows the FAB again.
        if (dialogFragment instanceof FragmentNewTweet) {
            if (fab != null) fab.setHidden(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(this.download_receiver);
    }

    @Override
    protected void onBeforeAdSetup(Bundle savedInstanceState) {
        this.orientation = getResources().getConfiguration().orientation;
        if (null != Touiteur.logger)
            Touiteur.logger.i("ActivityColumn load ImageCache") ;

        AvatarCache.getInstance();

        super.onBeforeAdSetup(savedInstanceState);

        // Paired with removeListener in onDestroy; the tracker then calls onVisibilityChanged.
        ActivityVisibilityTracker.getInstance().addListener(this);
    }

    @Override
    protected void collectDbHelpers(List<AsynchronousDbHelper<?, ?>> dbList) {
        super.collectDbHelpers(dbList);

        // Adds the column session and column position stores to the parent's helpers.
        dbList.add(ColumnSessionDb.getInstance());
        dbList.add(ColumnPositionStore.getInstance());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AvatarCache.getInstance();
        // Drops the in-memory photo cache when the system is short of memory.
        PhotoCache.clearMemoryCache() ;
    }

    @Override
    protected final void setupAds(Bundle savedInstanceState) {
        setContentView(getContentView());

        this.drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackground(R.color.plume_flymenu_bg);

        // The smaller screen side in pixels, so the drawer gets the same width in both
        // orientations.
        int dpi = getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ? getResources().getDisplayMetrics().heightPixels : getResources().getDisplayMetrics().widthPixels;
        // The width is capped at FLYMENUWIDTH_DP_TOTAL dp, and FLYMENUWIDTH_DP_MARGIN dp is
        // subtracted. For 1080x1920 px at density 3, 360 dp minus 56 gives 304 dp, or 912 px. For
        // 1600x2560 px at density 2, the 800 dp side is capped to 450, giving 394 dp, or 788 px.
        int width = Math.min(FLYMENUWIDTH_DP_TOTAL, (int) (dpi / getResources().getDisplayMetrics().density));
        ((DrawerLayout.LayoutParams) this.drawerLayout.getChildAt(1).getLayoutParams()).width = (int) ((width - FLYMENUWIDTH_DP_MARGIN) * getResources().getDisplayMetrics().density);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        this.fab = findViewById(R.id.fabButton);
        this.fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks on a hidden FAB are ignored.
                if (fab.isHidden()) return;

                try {
                    ViewPager viewPager = findViewById(R.id.column_layout);

                    // instantiateItem returns the fragment already on the current page. If that
                    // fragment is a visible DMsFragment, the FAB starts an empty direct message
                    // instead of a tweet.
                    final Fragment fragmentToDisplay = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                    if (fragmentToDisplay != null && fragmentToDisplay instanceof DMsFragment) {
                        if (fragmentToDisplay.isMenuVisible()) {
                            startEmptyDirectMessage();
                            if (FlurryAgent.isSessionActive())
                                FlurryAgent.logEvent("NewTweet_DM");
                            return;
                        }
                    }

                } catch (NullPointerException ignored) {
                    // When the pager or its adapter is missing, the resulting NullPointerException
                    // falls back to scanning every attached fragment for a DMsFragment that is
                    // user-visible and has its menu visible.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof DMsFragment && fragment.getUserVisibleHint() && fragment.isMenuVisible()) {
                            startEmptyDirectMessage();
                            if (FlurryAgent.isSessionActive())
                                FlurryAgent.logEvent("NewTweet_DM");
                            return;
                        }
                    }
                }
                // In all other cases a new tweet is started with nothing prefilled.
                startTouit(null, null, null, null);
                if (FlurryAgent.isSessionActive())
                    FlurryAgent.logEvent("NewTweet_Bubble");
            }
        });

        // Slides the toolbar down from one toolbar height above into place, with the FAB's
        // duration and show interpolator; the toolbar is made visible when the slide starts.
        mAnimationToolbarIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        mAnimationToolbarIn.setDuration(this.fab.getShowHideDuration());
        mAnimationToolbarIn.setInterpolator(this.fab.getShowInterpolator());
        mAnimationToolbarIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fullToolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Reverse slide using the FAB's hide interpolator; the toolbar becomes GONE only when the
        // slide ends, so it stays visible while it moves.
        mAnimationToolbarOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        mAnimationToolbarOut.setDuration(this.fab.getShowHideDuration());
        mAnimationToolbarOut.setInterpolator(this.fab.getHideInterpolator());
        mAnimationToolbarOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fullToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Opening the drawer calls the onAvatarClick hook, which does nothing unless a subclass
        // overrides it.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, toolbar, 0, 0) {
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                onAvatarClick();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        // The drawer menu reports its actions and column choices back to this activity.
        this.columnAdapter = new DrawerAdapter(this);
        this.columnAdapter.setDrawerListener(this);
        this.columnAdapter.setColumnsListener(this);

        this.expandableList = findViewById(R.id.expandableListView1);
        this.expandableList.setLayoutManager(new LinearLayoutManager(this));
        this.expandableList.setExpandableAdapter(this.columnAdapter);

        this.getWindow().setBackgroundDrawable(null);

        // The parent setup runs last, after every view above is bound.
        super.setupAds(savedInstanceState);
    }

    protected void onAvatarClick() {
    }

    /**
     * Scrolls the pager to the chosen column with animation, then closes the drawer.
     */
    @Override
    public void onColumnPosition(int position) {
        ViewPager viewPager = findViewById(R.id.column_layout);
        viewPager.setCurrentItem(position, true);
        closeDrawer();
    }

    @Override
    public void onColumnRestored(ColumnRestorableTouit<?, ?> column) {
        // A column that is already open raises DuplicateColumnException, which is only logged; the
        // drawer closes in both cases.
        try {
            ColumnSessionDb.getInstance().addColumn(column);
        } catch (ColumnSessionDb.DuplicateColumnException e) {
            PlumeLog.logWarning(ColumnActivity.class, "column already open " + column);
        }
        closeDrawer();
    }

    @Override
    public void refresh() {
        onRefresh();
    }

    @Override
    public void mentions(Account account) {
        ViewPager viewPager = findViewById(R.id.column_layout);
        // Looks up the mentions column of this account by the MENTIONS priority. A negative index
        // means no such column is open, and nothing happens.
        int index = ((ColumnPagerAdapter) viewPager.getAdapter()).indexOfAccountType(new AccountTouitType(account, ColumnPositionStore.getPriority(ColumnPositionStore.ColumnKind.MENTIONS)));
        if (index >= 0)
            onColumnPosition(index);
    }

    @Override
    public void loadList(ColumnRestorableTwitterList list) {
        // Twitter lists are restored like any other column, including the duplicate check.
        onColumnRestored(list);
    }

    /**
     * Hook called each time the visibility in atFront flips; empty here.
     */
    protected void onListModified() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request 1 returns result 1 and the settings cannot apply live, a toast is shown and
        // the app exits after a 1.5 s sleep on a separate thread. An interrupted sleep still
        // exits.
        if ((requestCode == 1) && (resultCode == 1)) {
            if (!TouiteurPreferences.canApplyWithoutRestart(this)) {
                ToastUtils.showShortToast(this, R.string.msg_restart);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1500);
                        } catch (InterruptedException ignored) {
                        }
                        AppLifecycle.exitApp(ColumnActivity.this);
                    }

                }.start();
                return;
            }
        } else if (requestCode == DMsFragment.requestCode) {
            // Direct-message results are forwarded only to the first DMsFragment found.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment currentFragment : fragments) {
                if (currentFragment instanceof DMsFragment) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Teardown unregisters from the tracker, the touit settings and the MessageBar, and
        // detaches the drawer adapter so the views no longer reference it.
        ActivityVisibilityTracker.getInstance().removeListener(this);
        getTouitSettings().removeListener(this);

        if (null != this.messageLayout) {
            MessageBar.instance.removeListener(this.messageLayout);
            this.messageLayout = null;
        }

        this.drawerLayout = null;
        this.columnAdapter = null;

        if (null != this.expandableList) {
            this.expandableList.setExpandableAdapter(null);
            this.expandableList = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        PlumeLog.logVerbose(ColumnActivity.class, "onResume in " + this);
        // While this screen is resumed, REST background work is switched off, and streaming is
        // allowed unless the stream mode preference is Never.
        BackgroundManager.getInstance().setRestAllowed(false);
        BackgroundManager.getInstance().setStreamingAllowed(UserPreferences.getInstance().getEnum(UserPreferences.StreamMode2) != UserPreferences.StreamingMode.Never);
        PlumeLog.logVerbose(ColumnActivity.class, "onResume middle " + this);
        super.onResume();
        PlumeLog.logVerbose(ColumnActivity.class, "onResume out " + this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys scroll the columns only when the preference is on; otherwise they reach the
        // default handling.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
                || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN))
                && (UserPreferences.getInstance().getBoolean(UserPreferences.useVolumeScroll))) {

            return updateFabMargin((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP));

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press closes an open drawer. Repeated events from a held key fall
            // through to the default handling.
            if (event.getRepeatCount() == 0 && closeDrawer())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up is consumed as well, so neither half of a volume press reaches the
        // default volume handling.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
                || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN))
                && (UserPreferences.getInstance().getBoolean(UserPreferences.useVolumeScroll))) {

            return true;

        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns true only if the left drawer was open and has been closed; the back key handling
     * relies on this result.
     */
    protected boolean closeDrawer() {
        if (this.drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            this.drawerLayout.closeDrawers();
            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle may still be null if a configuration change arrives before setupAds has run.
        if (this.drawerToggle != null) this.drawerToggle.onConfigurationChanged(newConfig);
        Touiteur.refreshConfiguration(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        // Subclasses can hide the refresh item; the new-DM item is always removed from this menu.
        if (this.hidesRefreshItem())
            menu.removeItem(R.id.itemRefresh);

        menu.removeItem(R.id.itemNewDM);

        return ret;
    }

    /**
     * Turns off background work before closing, so the app exits without its services.
     */
    public static void onAvatarLongClick() {
        PlumeLog.logInfo(ColumnActivity.class, "Exit app without services");
        BackgroundManager.getInstance().setBackgroundAllowed(false);
        AppLifecycle.closeApp();
    }

    /**
     * The drawer's mute management entry: the drawer shows the mutes (MuteFilterAdapter) until it
     * closes, then its menu again.
     */
    public void showMuteFilterAdapter() {
        expandableList.setAdapter(new MuteFilterAdapter());
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                // The listener removes itself, so the menu is restored only once, on the first
                // close.
                drawerLayout.removeDrawerListener(this);
                expandableList.setExpandableAdapter(columnAdapter);
            }
        });
    }

    /**
     * The drawer's column management entry: the drawer lists the open columns, to move or remove.
     */
    public void showColumnsAdapter(boolean animate) {
        expandableList.setAdapter(new ColumnsManageAdapter(expandableList, columnAdapter));
    }

    /**
     * Opens the trends dialog, asking for the location first when needed.
     */
    public void doTrends() {
        closeDrawer();
        requestLocationPermission(this);
    }

    /**
     * Leaves the app; without notification the background services are stopped as well.
     */
    public void exit(boolean withNotification) {
        if (withNotification)
            AppLifecycle.closeApp();
        else
            onAvatarLongClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.drawerToggle.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == R.id.itemNewDM) {
            // Starts a direct message with no account or recipient preselected.
            startDirectMessage((TwitterAccount) null, (User) null);
            if (FlurryAgent.isSessionActive())
                FlurryAgent.logEvent("NewTweet_DM");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static void requestLocationPermission(TouiteurActivity holder) {

        // With coarse location granted, the trends busy dialog is built around a new TrendListBase
        // and kept in the static TrendListBase.dialog; otherwise the permission is requested, and
        // the dialog is not opened here.
        if (ContextCompat.checkSelfPermission(holder, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            TrendListBase.dialog = BusyDialogs.buildBusyDialog(holder, holder, new TrendListBase(holder));

        } else {
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            // 122 is the request code of the location permission
            PermissionHelper.askGeoTagPermissions(permissions, holder, true, 122);
        }
    }

    @Override
    public final void onVisibilityChanged(Activity activity, boolean visible) {
        PlumeLog.logVerbose(ColumnActivity.class, "onActivityFrontChanged isAtFront:" + visible + " was:" + String.valueOf(this.atFront));
        // Only a real change updates atFront and calls onListModified; repeated reports of the
        // same state are ignored.
        if (this.atFront.booleanValue() != visible) {
            this.atFront = visible;
            this.onListModified();
        }
    }

    protected final boolean isAtFront() {
        final Boolean atFront = this.atFront;
        return null == atFront ? false : atFront.booleanValue();
    }

    /**
     * Drawer sizes in dp: the total is capped at 450, and 56 of it is subtracted from the drawer
     * width.
     */
    public static final int FLYMENUWIDTH_DP_MARGIN = 56;
    public static final int FLYMENUWIDTH_DP_TOTAL = 450;
}
