package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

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
			// The fab only requests the fragment; it can be found once the fragment transaction
			// has run, hence the wait.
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
			// Tapping the row expands it, which brings up ButtonExpReply.
			screen.tapRow("Hello from the Twitter stand-in");
			screen.click(R.id.ButtonExpReply);
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
			DialogFragment composer = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
			((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).append(" see you soon");
			// Pause and stop without destroy: by this point the unsent text must already be in the
			// "draft" preferences under "tweet".
			screen.controller.pause().stop();
			assertTrue(screen.main.getSharedPreferences("draft", 0).getString("tweet", "").contains("see you soon"));
			// Returns to resumed, so close starts from a running screen.
			screen.controller.start().resume();
		} finally {
			screen.close();
		}
	}

	@Test
	public void aVideoWhoseSizeIsUnknownIsTurnedDownWithTheRetryDialog() throws Exception {
		// a new process: FileProvider keeps the folders of the first application it saw
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		// The cache is a static field, so it is read with a null receiver and emptied before this
		// test builds its screen.
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		// the device's layout: the public folders lie in the external storage (FileProvider's external-path)
		ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
		ComposeScreen screen = new ComposeScreen();
		try {
			// The clip is written in the app's cache folder and handed to prepareAndUploadVideo
			// directly as a file Uri, as a picked video would be.
			File clip = new File(screen.main.getCacheDir(), "clip.mp4");
			try (FileOutputStream out = new FileOutputStream(clip)) {
				out.write(new byte[64]); // no width nor height in its metadata
			}
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			screen.main.findViewById(R.id.fabButton).performClick();
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
			FragmentNewTweet composer = (FragmentNewTweet) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
			composer.prepareAndUploadVideo(Uri.fromFile(clip));
			// The error comes as a framework android.app.AlertDialog, the type imported here, with
			// the lower-resolution-limit message.
			assertTrue(screen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
			assertEquals(screen.main.getString(R.string.error_video_lower_resolution_limit),
					shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		} finally {
			screen.close();
		}
	}
}
