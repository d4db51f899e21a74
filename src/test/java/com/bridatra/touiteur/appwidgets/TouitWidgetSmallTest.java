package com.bridatra.touiteur.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bridatra.core.TouiteurCore;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.StandInAccount;
import com.bridatra.touiteur.TouitCounterListener;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: the app, its databases and handlers are made once a process on a device
@Config(shadows = TouitWidgetSmallTest.ProviderWideUpdate.class, instrumentedPackages = "com.bridatra.touiteur.background")
public class TouitWidgetSmallTest {

	/** Robolectric's widget manager with the provider-wide update the widget uses */
	@Implements(AppWidgetManager.class)
	public static class ProviderWideUpdate extends ShadowAppWidgetManager {
		/**
		 * Robolectric's manager only updates by widget id. This sends a provider-wide update to
		 * every id of that provider, and does nothing when it has none.
		 */
		@Implementation
		public void updateAppWidget(ComponentName provider, RemoteViews views) {
			for (int id : getAppWidgetIds(provider))
				updateAppWidget(id, views);
		}

		/** One update at a time, as the system's widget host applies them */
		@Override
		@Implementation
		public synchronized void updateAppWidget(int id, RemoteViews views) {
			super.updateAppWidget(id, views);
		}
	}

	@Test
	public void theWidgetShowsTheNewestMentionAndNextStepsOneMentionAtATime() throws Exception {
		// the SocialApi the touits are read with (TouiteurCore sets it up)
		TouiteurCore.getInstance();
		UserTwitter me = new UserTwitter("me", "Me", null);
		UserTwitter friend = new UserTwitter("friend", "A Friend", null);
		// stored as a REST update stores them
		TouitCounterListener store = new TouitCounterListener();
		store.startBatch(2);
		// Three mentions a minute apart: i = 1 is two minutes old, i = 2 one minute, i = 3 now.
		// The newest, "widget 3", is shown first.
		for (int i = 1; i <= 3; i++)
			store.addTouit(new TouitTweet.Builder(me, 2, 40L + i)
					.setSender(friend)
					.setCreateDate(System.currentTimeMillis() - 60000 * (3 - i))
					.setText(new StringUrlSpan("@me hello widget " + i, null))
					.build());
		store.endBatch(true, new TwitterAccount(me, null, null), 2);

		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widgetId = shadowOf(manager).createWidget(TouitWidgetSmall.class, R.layout.widgetsmall);

		// shown waits until the text ends with "3", so a widget still drawing is not read too
		// early.
		assertEquals("@me hello widget 3", shown(manager, widgetId, "3"));
		for (int i = 0; i < 20; i++) { // the first display's refreshes end, its avatar shows
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// the widget receives what Next (ImageButtonRight) sends: REFRESH from the index shown
		new TouitWidgetSmall().onReceive(RuntimeEnvironment.getApplication(),
				new Intent("com.bridatra.touiteur.action.REFRESH").putExtra("currentIndex", 0));
		// Index 0 is the newest mention, so Next from it shows the next older one, "widget 2".
		assertEquals("@me hello widget 2", shown(manager, widgetId, "2"));
	}

	@Test
	public void anAvatarArrivingAfterNextLeavesTheSteppedToMentionShown() throws Exception {
		TwitterStandIn.start(0); // serves the avatars
		TouiteurCore.getInstance();
		UserTwitter me = new UserTwitter("me", "Me", null);
		TouitCounterListener store = new TouitCounterListener();
		store.startBatch(2);
		// newcomer has no avatar URL, while reporter's mention has one and is a second newer.
		// reporter is therefore shown first, and its avatar is the one fetched.
		store.addTouit(new TouitTweet.Builder(me, 2, 51L).setSender(new UserTwitter("newcomer", "New", null))
				.setCreateDate(System.currentTimeMillis() - 1000).setText(new StringUrlSpan("@me welcome aboard", null)).build());
		store.addTouit(new TouitTweet.Builder(me, 2, 52L).setSender(new UserTwitter("reporter", "Reporter", "http://localhost/standin/reporter_normal.png"))
				.setCreateDate(System.currentTimeMillis()).setText(new StringUrlSpan("@me first widget news", null)).build());
		store.endBatch(true, new TwitterAccount(me, null, null), 2);

		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widgetId = shadowOf(manager).createWidget(TouitWidgetSmall.class, R.layout.widgetsmall);
		assertEquals("@me first widget news", shown(manager, widgetId, "news"));
		// Next before the first mention's avatar is fetched: its load waits on the main looper
		new TouitWidgetSmall().onReceive(RuntimeEnvironment.getApplication(),
				new Intent("com.bridatra.touiteur.action.REFRESH").putExtra("currentIndex", 0));
		// The step happens at once, before the main looper has run the first mention's avatar
		// load.
		assertEquals("@me welcome aboard", shown(manager, widgetId, "aboard"));
		for (int i = 0; i < 40; i++) { // the first mention's avatar arrives (Volley hands it on 100 ms later)
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// The late avatar must not bring the first mention back: the text stays on the mention
		// stepped to.
		assertEquals("@me welcome aboard", shown(manager, widgetId, "aboard"));
	}

	/**
	 * The widget's text once it ends with the end, or after 20 s. The main looper stays still: the
	 * avatar the widget's thread posts there changes the views that thread shows.
	 */
	private static String shown(AppWidgetManager manager, int widgetId, String end) throws InterruptedException {
		TextView text = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.TextTouitText);
		// At most 400 rounds of 50 ms, about 20 s. The text is returned whatever it is, so the
		// caller's assertEquals shows the last text seen.
		for (int i = 0; i < 400 && !text.getText().toString().endsWith(end); i++)
			Thread.sleep(50);
		return text.getText().toString();
	}

	@Test
	public void theRefreshButtonLoadsTheNewMentionsIntoTheWidget() throws Exception {
		TwitterStandIn standIn = StandInAccount.signIn();
		StandInAccount.startWorkManager();
		// a device lists the widgets of the installed apps
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(RuntimeEnvironment.getApplication(), TouitWidgetSmall.class);
		shadowOf(manager).addInstalledProvider(info);
		int widgetId = shadowOf(manager).createWidget(TouitWidgetSmall.class, R.layout.widgetsmall);
		// the widget binds its buttons once it has drawn
		for (int i = 0; i < 100 && !shadowOf(manager).getViewFor(widgetId).findViewById(R.id.ImageButtonCenter).hasOnClickListeners(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}

		// The post comes after the widget first drew, so only the click's load can bring it in.
		standIn.post("stranger", "@standin news for the widget");
		shadowOf(manager).getViewFor(widgetId).findViewById(R.id.ImageButtonCenter).performClick();

		TextView text = null;
		// Up to 400 rounds of 50 ms. Idling the main looper lets the load's results reach the
		// widget, and text stays null until the first read.
		for (int i = 0; i < 400 && (text == null || !text.getText().toString().contains("news for the widget")); i++) {
			ShadowLooper.idleMainLooper();
			text = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.TextTouitText);
			Thread.sleep(50);
		}
		assertEquals("@standin news for the widget", text.getText().toString());
	}
}
