package com.bridatra.touiteur;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.UserTwitter;

import twitterstandin.TwitterStandIn;

/** Shared setup of the profile/search tests: the stand-in, the API host setting, one account; frames drawn while idling. */
final class StandInScreen {

	/**
	 * Call before building TouiteurMain. The Twitter account is added only when none is registered
	 * yet, so calling this again in one process still leaves a single account.
	 */
	static void signIn() throws Exception {
		TwitterStandIn.start(0);
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		// The registry finishes loading its stored accounts first, so the check below sees an
		// account that is already registered.
		AccountRegistry.getInstance().waitForDataLoaded();
		if (AccountRegistry.getInstance().getDefaultAccountForType(com.bridatra.socialapi.twitter.TwitterAccount.class) == null)
			SocialApi.getAccountProvider().addAccount(new UserTwitter("standin", null, null), StandInAccount.TOKEN, "standin-secret");
	}

	/** Signs in and starts TouiteurMain, as the user opens the app. */
	static org.robolectric.android.controller.ActivityController<TouiteurMain> openMain() throws Exception {
		signIn();
		return org.robolectric.Robolectric.buildActivity(TouiteurMain.class).setup();
	}

	/** Draws frames and idles the main looper until the screen shows the text or 20 s pass. */
	static boolean waitFor(View screen, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (shows(screen, text))
				return true;
			frame(screen);
		}
		// One last look after the deadline, so text that the last frame drew still counts.
		return shows(screen, text);
	}

	static void frame(View screen) throws InterruptedException {
		// A view that is not laid out yet has a zero size, and Bitmap.createBitmap rejects a zero
		// width or height.
		if (screen.getWidth() > 0 && screen.getHeight() > 0)
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// Runs 200 ms of main-looper time, then gives background threads 50 ms of real time to
		// post their results.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Thread.sleep(50);
	}

	/** Waits for the pager's new last column (after the first {@code columns}), swipes to it and waits for the text. */
	static boolean lastColumnShows(TouiteurMain main, int columns, String text) throws InterruptedException {
		View screen = main.getWindow().getDecorView();
		androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.column_layout);
		// Waits at most 50 frames for the pager to grow past the first {@code columns}. If it
		// never grows, the swipe goes to the old last column and waitFor decides.
		for (int i = 0; i < 50 && pager.getAdapter().getCount() <= columns; i++)
			frame(screen);
		// false: jumps to the page without the scroll animation.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		return waitFor(screen, text);
	}

	/** Removes the columns a test added after the first {@code columns}, then closes the screen. */
	static void close(org.robolectric.android.controller.ActivityController<TouiteurMain> controller, int columns) throws InterruptedException {
		// Always removes the column at index {@code columns}, so added columns go one by one and
		// the first {@code columns} are kept.
		while (ColumnSessionDb.getInstance().getColumns().size() > columns)
			ColumnSessionDb.getInstance().removeColumn(columns);
		frame(controller.get().getWindow().getDecorView());
		controller.pause().stop().destroy();
	}

	static boolean shows(View view, String text) {
		return find(view, text) != null;
	}

	/** The shown text view that holds the text, or null. */
	static TextView find(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		// Depth-first in child order, so the first matching shown view wins. The match is searched
		// again to return it.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i), text) != null)
					return find(((ViewGroup) view).getChildAt(i), text);
		return null;
	}

	/** Clicks the shown text, or the first view above it that takes clicks. */
	static void tap(View screen, String text) {
		View view = find(screen, text);
		// The text must be shown: find returns null otherwise.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/** Types the query in TouiteurMain's search dialog and starts the search (of users or tweets). */
	static void search(TouiteurMain main, boolean users, String query) throws InterruptedException {
		main.openSearch();
		// The frame commits the dialog fragment, so it can be found by its tag.
		frame(main.getWindow().getDecorView());
		NewSearchDialog dialog = (NewSearchDialog) main.getSupportFragmentManager().findFragmentByTag("newSearch");
		((android.widget.CompoundButton) dialog.getDialog().findViewById(R.id.SwitchSearch)).setChecked(users);
		dialog.composer.setText(query);
		dialog.getDialog().findViewById(R.id.ButtonSearchDo).performClick();
	}
}
