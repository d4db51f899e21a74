/*
 * Runs the whole start path against local servers. TwitterStandIn and LinkStandIn are started, the
 * REST server preference points to localhost, and a Twitter account is added, all before
 * TouiteurMain is built. The test then drives frames and the main looper by hand until a shown
 * TextView holds the seeded tweet text or 20 seconds pass. It saves a PNG of the screen in either
 * case and only then asserts, so a failed run still leaves its picture.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.UserTwitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import twitterstandin.TwitterStandIn;

/**
 * The start: TouiteurMain with one signed-in account against the Twitter stand-in. Run alone with
 * {@code mvn -q test -Dtest=TouiteurStartTest}; it saves a picture of the screen in target/touiteur-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouiteurStartTest {

	@Test
	public void theStartShowsTheHomeTimelineOfTheSignedInAccount() throws Exception {
		TwitterStandIn.start(0);
		linkstandin.LinkStandIn.start(); // the link services (shorteners, long tweets, oEmbed)
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		AccountRegistry.getInstance().waitForDataLoaded();
		SocialApi.getAccountProvider().addAccount(new UserTwitter("standin", null, null), StandInAccount.TOKEN, "standin-secret");

		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		TouiteurMain main = controller.get();
		View screen = main.getWindow().getDecorView();
		long end = System.currentTimeMillis() + 20000;
		// The loop stops on whichever comes first, the text showing or the 20 s deadline; the
		// assertion below decides the outcome.
		while (!shows(screen, "Hello from the Twitter stand-in") && System.currentTimeMillis() < end) {
			// frames are drawn as on a device: the list asks for its touits when its loading row shows
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			// idleFor also moves the looper clock 200 ms ahead, so messages posted with a delay on
			// the main thread run as well.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(50);
		}
		save(screen, new File("target/touiteur-start.png"));
		assertTrue(shows(screen, "Hello from the Twitter stand-in"));
		// The activity goes through pause, stop and destroy before the test ends.
		controller.pause().stop().destroy();
	}

	/**
	 * Depth-first search over the view tree. A TextView counts only when isShown is true, meaning
	 * it and every ancestor are visible and attached, so text in hidden views does not match.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static void save(View screen, File file) throws Exception {
		// Math.max(1, ...) keeps createBitmap from throwing when the screen has not been laid out
		// and has a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
