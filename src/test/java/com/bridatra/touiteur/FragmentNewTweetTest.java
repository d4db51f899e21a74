package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentNewTweetTest {

	@Test
	public void aTweetWrittenInTheComposerIsSentAndShowsInTheHomeTimeline() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			screen.main.findViewById(R.id.fabButton).performClick();
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
			DialogFragment composer = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
			((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).setText("My first tweet from the composer");
			composer.getDialog().findViewById(R.id.ButtonSendTweet).performClick();
			assertTrue(screen.waitFor(() -> screen.showsAtTop("My first tweet from the composer")));
		} finally {
			screen.close();
		}
	}

	@Test
	public void aReplyLeftUnsentKeepsItsDraftWhenTheScreenStops() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			screen.tapRow("Hello from the Twitter stand-in");
			screen.click(R.id.ButtonExpReply);
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
			DialogFragment composer = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
			((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).append(" see you soon");
			screen.controller.pause().stop();
			assertTrue(screen.main.getSharedPreferences("draft", 0).getString("tweet", "").contains("see you soon"));
			screen.controller.start().resume();
		} finally {
			screen.close();
		}
	}
}
