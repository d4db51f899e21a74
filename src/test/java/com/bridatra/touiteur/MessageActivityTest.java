/*
 * Sends direct messages through the outbox to TwitterStandIn and checks them on the server. The
 * first test opens a conversation from the main screen, types and sends, and learns the result
 * from an OutboxListener that catches the OutemTwitterSendDM once the outbox removes it; it then
 * deletes the message from its expanded row. The second queues a text-only message straight into
 * OutboxDatabase with the Mobyto media host chosen and checks the server got the text unchanged.
 * standInMessages reads the server's message list with the account's token.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.outbox.OutboxDatabase;
import com.bridatra.touiteur.outbox.OutboxService;
import com.bridatra.touiteur.outbox.Outem;
import com.bridatra.touiteur.outbox.OutemTwitterSendDM;
import com.bridatra.touiteur.outbox.UploadPictureFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageActivityTest {

	/** The answer of the stand-in's direct_messages/events/list to the account. */
	private static String standInMessages() {
		try {
			// The header carries only StandInAccount.TOKEN, which ties the request to the
			// signed-in account.
			HttpURLConnection list = (HttpURLConnection) new URL("https://localhost:" + TwitterStandIn.start(0).getPort() + "/1.1/direct_messages/events/list.json").openConnection();
			list.setRequestProperty("Authorization", "OAuth oauth_token=\"" + StandInAccount.TOKEN + "\"");
			return new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// An IOException becomes an AssertionError, so the polling lambdas can call this
			// without checked exceptions and a failed read fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void aDirectMessageWrittenInTheConversationIsSentToThePeerThenDeleted() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		ActivityController<MessageActivity> conversation = null;
		final AtomicReference<TimeStampedTouit<?>> sent = new AtomicReference<>();
		OutboxListener listener = new OutboxListener() {
			@Override
			public void onOutemPosted(Outem<?> outem) {
			}

			@Override
			public void onOutemFinished(Outem<?> outem, boolean removed) {
				// Only a direct message that the outbox removed counts as sent. Anything else
				// leaves sent null, and the wait below then times out.
				if (outem instanceof OutemTwitterSendDM && removed)
					sent.set(((OutemTwitterSendDM) outem).getTouit());
			}

			@Override
			public void onOutboxEnabledChanged(boolean enabled) {
			}

			@Override
			public void onOutemFailed(Outem<?> outem, Throwable error, Account<?> account) {
			}
		};
		try {
			// startDirectMessage only starts MessageActivity through an intent, so the test builds
			// the conversation from that intent.
			screen.main.startDirectMessage(screen.account, new UserTwitter("penpal", null, null));
			Intent opened = shadowOf(screen.main).getNextStartedActivity();
			conversation = Robolectric.buildActivity(MessageActivity.class, opened).setup();
			screen.front = conversation.get();
			// The listener is added before the send and removed in finally, so it never outlives
			// the test.
			OutboxService.addListener(listener);
			// nanoTime keeps the text unique, so it matches only this run's message even if the
			// server's list holds messages of earlier tests.
			String text = "A direct message to a pen pal " + System.nanoTime();
			((TextView) conversation.get().findViewById(R.id.AutoCompleted)).setText(text);
			conversation.get().findViewById(R.id.ButtonSendTweet).performClick();
			assertTrue(screen.waitFor(() -> sent.get() != null));
			// the direct message the server answered: ours, to the peer of the conversation
			assertEquals(text, sent.get().getText());
			assertEquals(TouitTweet.TOUIT_DIRECT, sent.get().getType());
			assertTrue(sent.get().isOurOwn());
			// and shows in the conversation at once (the database holds no DMs until they are fetched)
			assertTrue(screen.waitFor(() -> screen.shows(text)));
			// the message expands and its delete reaches the stand-in
			screen.tapRow(text);
			screen.click(R.id.ButtonExpDelete);
			ComposeScreen.choose(DialogInterface.BUTTON_POSITIVE);
			// The server's list is polled until the text is gone from it.
			assertTrue(screen.waitFor(() -> !standInMessages().contains(text)));
		} finally {
			OutboxService.removeListener(listener);
			if (conversation != null)
				conversation.pause().stop().destroy();
			screen.close();
		}
	}

	@Test
	public void aDirectMessageOfTextOnlyWithTheMobypictureHostIsSentAsWritten() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			// With Mobyto chosen, getPictureString gives that host's placeholder, and a message
			// with an empty Uri array must reach the server without it.
			UserPreferences.getInstance().putStringEnum(UserPreferences.MediaHost, UserPreferences.MediaHostMode.Mobyto);
			String text = "Only words for a pen pal " + System.nanoTime();
			// as the conversation's send button queues it: the picture placeholder of the chosen host
			OutboxDatabase.INSTANCE.enqueueDirectMessage(screen.account, text, "penpal", -1,
					UploadPictureFactory.getPictureString(false, false), new Uri[0]);
			assertTrue(screen.waitFor(() -> standInMessages().contains(text)));
			// The quote right after the text shows the JSON string ends there, so nothing was
			// appended to the message.
			assertTrue(standInMessages().contains(text + "\""));
		} finally {
			screen.close();
		}
	}
}
