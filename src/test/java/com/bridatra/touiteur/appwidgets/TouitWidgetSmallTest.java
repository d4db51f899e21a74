package com.bridatra.touiteur.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bridatra.core.TouiteurCore;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.StandInAccount;
import com.bridatra.touiteur.TouitCounterListener;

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
@Config(shadows = TouitWidgetSmallTest.ProviderWideUpdate.class)
public class TouitWidgetSmallTest {

	/** Robolectric's widget manager with the provider-wide update the widget uses */
	@Implements(AppWidgetManager.class)
	public static class ProviderWideUpdate extends ShadowAppWidgetManager {
		@Implementation
		public void updateAppWidget(ComponentName provider, RemoteViews views) {
			for (int id : getAppWidgetIds(provider))
				updateAppWidget(id, views);
		}
	}

	@Test
	public void theWidgetShowsTheNewestMention() throws Exception {
		// the SocialApi the touits are read with (TouiteurCore sets it up)
		TouiteurCore.getInstance();
		UserTwitter me = new UserTwitter("me", "Me", null);
		UserTwitter friend = new UserTwitter("friend", "A Friend", null);
		TimeStampedTouit mention = new TouitTweet.Builder(me, 2, 42L)
				.setSender(friend)
				.setCreateDate(System.currentTimeMillis())
				.setText(new StringUrlSpan("@me hello widget", null))
				.build();
		// stored as a REST update stores it
		TouitCounterListener store = new TouitCounterListener();
		store.startBatch(2);
		store.addTouit(mention);
		store.endBatch(true, new TwitterAccount(me, null, null), 2);

		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widgetId = shadowOf(manager).createWidget(TouitWidgetSmall.class, R.layout.widgetsmall);

		TextView text = null;
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			View shown = shadowOf(manager).getViewFor(widgetId);
			text = shown.findViewById(R.id.TextTouitText);
			if (text.getText().length() > 0) break;
			Thread.sleep(50);
		}
		assertEquals("@me hello widget", text.getText().toString());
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

		standIn.post("friend", "@standin news for the widget");
		shadowOf(manager).getViewFor(widgetId).findViewById(R.id.ImageButtonCenter).performClick();

		TextView text = null;
		for (int i = 0; i < 400 && (text == null || !text.getText().toString().contains("news for the widget")); i++) {
			ShadowLooper.idleMainLooper();
			text = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.TextTouitText);
			Thread.sleep(50);
		}
		assertEquals("@standin news for the widget", text.getText().toString());
	}
}
