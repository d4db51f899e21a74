/*
 * Main screen activity: it builds the column pager in onCreate and checks for authorized accounts.
 * With none it opens the account-adding screen; otherwise it reloads the feeds on a fresh start.
 * Then it routes the launching intent. The static builders put a touit or an account type into
 * intents, and handleIntent turns each intent into a ViewIntentHandler kept in intentHandler;
 * retryIntent runs that handler again each time the pager adapter reports its pages updated.
 * openColumn swaps that listener for one that jumps to the new column, and puts retryIntent back
 * once the column appears. Drawer actions, column callbacks and back presses mostly go on to
 * pagerAdapter.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterFavorites;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;
import com.bridatra.touiteur.helpers.ViewIntentHandler;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The launcher activity: the columns of the accounts in a pager, the drawer, the floating button
 * of the composer; with no account yet it opens the adding of a Twitter account.
 */
public class TouiteurMain extends ColumnActivity implements ColumnHost {

	/**
	 * These actions and extra keys are shared by the static intent builders and handleIntent. Both
	 * sides must use the same key, or the extras read back as null or false.
	 */
	private static final String ACTION_VIEW_TOUIT = "com.bridatra.touiteur.intent.action.VIEW_TOUIT";
	private static final String ACTION_VIEW_ACCOUNTTYPE = "com.bridatra.touiteur.intent.action.VIEW_ACCOUNTTYPE";
	private static final String EXTRA_TOUIT = "touit";
	private static final String EXTRA_ACCOUNTTYPE = "accountType";
	private static final String EXTRA_FROM_WIDGET = "fromWidget";

	/**
	 * Created in onCreate after the base set-up. It stays null when onCreate returned early
	 * because the activity was finishing, which is why onResume, onPause and onBackPressed test
	 * it.
	 */
	public ColumnPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public final ReentrantLock pagerLock = new ReentrantLock();

	/**
	 * Holds the handler of the last handled intent, so retryIntent can run it again after the
	 * pager's pages change.
	 */
	private ViewIntentHandler intentHandler;

	/**
	 * Tries the intent again once the pager has read its columns: the column it shows may not be
	 * there yet when the intent comes.
	 */
	private final ColumnPagerAdapter.PageChangeListener retryIntent = new ColumnPagerAdapter.PageChangeListener() {
		@Override
		public void onPagesUpdated() {
			// Null until handleIntent has built a handler; an ACTION_SEND intent returns before
			// setting it.
			if (intentHandler != null)
				intentHandler.handleIntent();
		}
	};

	/**
	 * Plain launch intent; prepareToTweet reuses it and switches the action to ACTION_SEND.
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(Touiteur.appContext, TouiteurMain.class);
		intent.setAction(Intent.ACTION_MAIN);
		return intent;
	}

	/**
	 * @return the intent opening the column of the touit, on the touit when fromWidget or the
	 * OpenToTweet preference says so
	 */
	public static Intent createIntent(TimeStampedTouit<?> touit, boolean fromWidget) {
		// Built on Touiteur.appContext, so the caller needs no Activity.
		Intent intent = new Intent(Touiteur.appContext, TouiteurMain.class);
		intent.setAction(ACTION_VIEW_TOUIT);
		// handleIntent reads this back with getParcelableExtra under the same key.
		intent.putExtra(EXTRA_TOUIT, touit);
		intent.putExtra(EXTRA_FROM_WIDGET, fromWidget);
		return intent;
	}

	public static Intent getIntentJumpToAccountType(AccountTouitType accountType) {
		Intent intent = new Intent(Touiteur.appContext, TouiteurMain.class);
		intent.setAction(ACTION_VIEW_ACCOUNTTYPE);
		intent.putExtra(EXTRA_ACCOUNTTYPE, accountType);
		return intent;
	}

	/**
	 * Opens the composer, or the direct messages to dmTo when it is given.
	 */
	public static void prepareToTweet(Activity activity, TwitterAccount account, String text, String dmTo, TouitId<?> replyTo) {
		// The direct-message branch wins even when the activity could compose directly, and
		// replyTo is not used there.
		if (dmTo != null) {
			prepareToDM(activity, account, dmTo, text);
		} else if (activity instanceof TouiteurActivity) {
			((TouiteurActivity) activity).startTouit(account, text, replyTo, null);
		} else {
			// From another activity, the account is saved as the draft's account, then this
			// activity opens with ACTION_SEND; handleIntent turns that into startTouit with the
			// text. replyTo is not carried over on this path.
			FragmentNewTweet.saveAccountDraft(account);
			Intent intent = createIntent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(intent);
		}
	}

	public static void prepareToDM(Activity activity, TwitterAccount account, String screenName, String text) {
		// Only the screen name is known here, so the other UserTwitter fields are null.
		activity.startActivity(MessageActivity.createIntentNoReset(account, new UserTwitter(screenName, null, null)));
	}

	@Override
	protected View getContentView() {
		return getLayoutInflater().inflate(R.layout.touiteur_main, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate may already have finished the activity; then nothing below runs, not
		// even the pager set-up.
		if (isFinishing())
			return;

		viewPager = findViewById(R.id.column_layout);
		pagerAdapter = new ColumnPagerAdapter(this, 1);
		pagerAdapter.setFab(fab);
		// retryIntent is the default listener; openColumn replaces it only until its column shows.
		pagerAdapter.setPageChangeListener(retryIntent);
		viewPager.setAdapter(pagerAdapter);

		// Blocks until the accounts are loaded, so the count below is not read from partial data.
		AccountRegistry.getInstance().waitForDataLoaded();
		// With no authorized account the adding screen opens. Otherwise the feeds reload only on a
		// fresh start, not on a recreation with saved state.
		if (AccountRegistry.getInstance().countAuthorizedAccounts(Account.class) == 0)
			startActivity(AddTwitterAccount.createIntent(this));
		else if (savedInstanceState == null)
			RestUpdateManager.instance.reload(true, true, true);

		// On a recreation the earlier instance already handled the intent, so it is not replayed.
		if (savedInstanceState == null)
			handleIntent(getIntent());

		// the main screen sets up AppLovin's MAX: its banners, and those of the other screens, start once it is ready
		if (!AppUtils.shouldShowAds()) {
			AppLovinSdk.getInstance(this).setMediationProvider("max");
			AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
				@Override
				public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
					// The flag is kept on the application object, and onResume checks it to
					// restart the refresh.
					Touiteur.appContext.adsReady = true;
					// The callback may come after the activity started finishing; then no refresh
					// starts.
					if (!isFinishing())
						startAdRefresh();
				}
			});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it and not the launch intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Shared text opens the composer directly and skips the view handler, leaving
		// intentHandler unchanged.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			startTouit(null, intent.getStringExtra(Intent.EXTRA_TEXT), null, null);
			return;
		}
		ViewIntentHandler handler = new ViewIntentHandler(this, UserPreferences.getInstance());
		// The class loader must be set before the parcelable extras below are read, so their
		// classes can be found when unparcelled.
		intent.setExtrasClassLoader(handler.classLoader);
		handler.action = intent.getAction();
		handler.touit = intent.getParcelableExtra(EXTRA_TOUIT);
		handler.accountType = intent.getParcelableExtra(EXTRA_ACCOUNTTYPE);
		handler.fromWidget = intent.getBooleanExtra(EXTRA_FROM_WIDGET, false);
		if (handler.touit != null) {
			// the touit types are those of the notifications: 2 mentions, 3 direct messages
			if (handler.touit.getType() == 2)
				handler.pageType = ColumnPositionStore.ColumnKind.MENTIONS;
			else if (handler.touit.getType() == 3)
				handler.pageType = ColumnPositionStore.ColumnKind.DMS;
		}
		// Stored before the first run, so a try that finds no column yet is repeated by
		// retryIntent after the next page update.
		intentHandler = handler;
		handler.handleIntent();

		// Intents from a notification may carry its id; that notification is cancelled once the
		// intent is handled. -1 means there is none.
		int notificationId = intent.getIntExtra("NOTIFICATION_ID_EXTRA", -1);
		if (notificationId != -1)
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, which clears the flag before the base pause runs.
		if (pagerAdapter != null)
			pagerAdapter.setInUse(true);
		if (Touiteur.appContext.adsReady)
			startAdRefresh();
	}

	@Override
	public void onPause() {
		if (pagerAdapter != null)
			pagerAdapter.setInUse(false);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.touiteur_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads with the same three flags as a fresh start.
		if (item.getItemId() == R.id.itemRefresh) {
			RestUpdateManager.instance.reload(true, true, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Scrolls the list of the column shown by one screen, up or down.
	 */
	@Override
	protected boolean updateFabMargin(boolean up) {
		// Only the cached fragment of the current page is used; if it is not created yet, false is
		// returned and nothing scrolls.
		FragmentTouitColumn column = pagerAdapter.getCachedColumn(viewPager.getCurrentItem());
		RecyclerView list = column == null ? null : findList(column.getView());
		if (list == null)
			return false;
		// Scrolls by one whole list height, negative toward the top: an 800 px list moves by -800
		// or 800.
		list.smoothScrollBy(0, up ? -list.getHeight() : list.getHeight());
		return true;
	}

	/**
	 * Depth-first search that returns the first RecyclerView found, or null; the column's root
	 * view may itself be the list.
	 */
	private static RecyclerView findList(View view) {
		if (view instanceof RecyclerView)
			return (RecyclerView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		}
		return null;
	}

	private void showColumn(ColumnPositionStore.ColumnKind kind) {
		// A negative index means the pager has no such column; then only the drawer closes.
		int index = pagerAdapter.indexOfTouitType(kind);
		if (index >= 0)
			viewPager.setCurrentItem(index, true);
		closeDrawer();
	}

	@Override
	public void openHome() {
		showColumn(ColumnPositionStore.ColumnKind.TIMELINE);
	}

	@Override
	public void openSearch() {
		closeDrawer();
		new NewSearchDialog().show(getSupportFragmentManager(), "newSearch");
	}

	@Override
	public void openFavorites() {
		// Adds a favorites column only when the pager has none; otherwise it jumps to the one
		// already there.
		if (pagerAdapter.indexOfTouitType(ColumnPositionStore.ColumnKind.FAV) < 0)
			openColumn(new ColumnRestorableTwitterFavorites());
		else
			showColumn(ColumnPositionStore.ColumnKind.FAV);
	}

	@Override
	public void openColumn(final ColumnRestorableTouit<?, ?> column) {
		// the pager gets the new column once the session database has stored it and the adapter has read it
		pagerAdapter.setPageChangeListener(new ColumnPagerAdapter.PageChangeListener() {
			@Override
			public void onPagesUpdated() {
				// Runs on each page update until the new column is found; meanwhile intent retries
				// are paused, and retryIntent is restored on success.
				int index = pagerAdapter.indexOfColumnData(column);
				if (index >= 0) {
					pagerAdapter.setPageChangeListener(retryIntent);
					viewPager.setCurrentItem(index, true);
				}
			}
		});
		// The listener is installed before this call, so a page update it causes is not missed.
		onColumnRestored(column);
	}

	/**
	 * @return the Base64 form of the API key of Google's URL shortener: no key ships with the program
	 */
	public String getGshortenerKey() {
		return "";
	}

	@Override
	public void onStart3() {
	}

	@Override
	public void onStop2() {
	}

	@Override
	public void onTouitColumnChanged(ColumnRestorableTouit oldTouitColumn, ColumnRestorableTouit newTouitColumn) {
		pagerAdapter.onTouitColumnChanged(oldTouitColumn, newTouitColumn);
	}

	@Override
	public void onRefresh() {
		pagerAdapter.onRefresh();
	}

	/** Back closes the context page opened beside a zoomed column first. */
	@Override
	public void onBackPressed() {
		if (pagerAdapter != null && pagerAdapter.hasZoomColumn())
			onRefresh();
		else
			super.onBackPressed();
	}

	@Override
	public void onColumnUpdated(FragmentTouitColumn fragment, ColumnData cdata) {
		pagerAdapter.onColumnUpdated(fragment, cdata);
	}

	@Override
	public void onColumnRemoved(ColumnData cdata) {
		pagerAdapter.onColumnRemoved(cdata);
	}
}
