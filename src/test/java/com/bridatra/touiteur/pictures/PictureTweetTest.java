/*
 * Follows pictures through the app: attached in the composer and opened from the row's thumbnail
 * into the preview pager, uploaded by OutemTwitterSendStatus with failures and retries, read from
 * a linked page served by LinkStandIn, and queued for download by the preview's save button.
 * Statuses run on their own thread while waitFor polls until that thread ends. State that outlives
 * a test is reset by reflection: FileProvider's sCache of roots, and the exhausted map of
 * TwitterStandIn, which is cleared again in a finally block. row and thumbnail search a view tree
 * depth first for the views the tests wait on.
 */
package com.bridatra.touiteur.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bridatra.touiteur.ComposeScreen;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.outbox.OutemTwitterSendStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import linkstandin.LinkStandIn;
import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTweetTest {

	@Test
	public void picturesPostedThroughTheComposerShowTheirThumbnailWhichOpensThePreview() throws Exception {
		// the device's layout: the public folders lie in the external storage (FileProvider's external-path)
		ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
		ComposeScreen screen = new ComposeScreen();
		try {
			// A 64 by 48 PNG written in the app's cache folder serves as the picked picture.
			File file = new File(screen.main.getCacheDir(), "pic_shot_1.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			screen.main.findViewById(R.id.fabButton).performClick();
			// The floating button opens the composer, found by its newTweet tag.
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
			DialogFragment composer = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
			((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).setText("A picture from the composer");
			for (int i = 0; i < 2; i++) { // the gallery's answers: two pictures
				// Each result hands the composer the same file Uri, as the gallery picker would;
				// two calls attach two pictures.
				composer.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
				Thread.sleep(5);
			}
			composer.getDialog().findViewById(R.id.ButtonSendTweet).performClick();
			assertTrue(screen.waitFor(() -> screen.showsAtTop("A picture from the composer")));
			ImageView[] thumb = new ImageView[1];
			// The one-element array lets the polling lambda keep the thumbnail it found, since a
			// lambda captures only effectively final locals.
			assertTrue(screen.waitFor(() -> (thumb[0] = thumbnail(screen.main.getWindow().getDecorView())) != null));
			thumb[0].performClick();
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("LargePreview") != null));
			DialogFragment preview = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("LargePreview");
			// The preview is ready once a PicturePreviewFragment appears among its child
			// fragments.
			assertTrue(screen.waitFor(() -> preview.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PicturePreviewFragment)));
			ViewPager pager = preview.getDialog().findViewById(R.id.PreviewPager);
			// Both attached pictures became pages of the pager.
			assertEquals(2, pager.getAdapter().getCount());
			pager.setCurrentItem(1);
			assertTrue(screen.waitFor(() -> pager.getCurrentItem() == 1));
			// Back closes the preview, and its LargePreview fragment is then removed.
			preview.getDialog().onBackPressed();
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("LargePreview") == null));
		} finally {
			screen.close();
		}
	}

	@Test
	public void aStatusWhoseSecondPictureFailsKeepsBothPicturesForItsRetry() throws Exception {
		// a new process: FileProvider keeps the folders of the first application it saw
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		ComposeScreen screen = new ComposeScreen();
		try {
			File file = new File(screen.main.getCacheDir(), "pic_shot_2.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The second Uri is not a file written here; the test expects the send to fail on it.
			Uri[] pictures = { Uri.fromFile(file), Uri.parse("standin://gone/pic_shot_3.png") };
			OutemTwitterSendStatus status = new OutemTwitterSendStatus(0, screen.account,
					"Two pictures https://pic.twitter.com/xxxxxxxx https://pic.twitter.com/xxxxxxxx", null, null, pictures, new String[0], 0L, null);
			// The status is a Runnable and runs to its end on a thread of its own.
			Thread sending = new Thread(status);
			sending.start();
			assertTrue(screen.waitFor(() -> !sending.isAlive()));
			assertFalse(status.isSuccess());
			// After the failure both Uris are still held, in their order, for a later retry.
			assertEquals(Arrays.asList(pictures), status.getMediaUris());
		} finally {
			screen.close();
		}
	}

	@Test
	public void aPictureStatusWhosePostFailedKeepsItsPictureWhenRetried() throws Exception {
		// a new process: FileProvider keeps the folders of the first application it saw
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		TwitterStandIn standIn = TwitterStandIn.start(0);
		// exhausted belongs to the TwitterStandIn instance; clearing it lets refused endpoints
		// answer again.
		java.lang.reflect.Field spent = TwitterStandIn.class.getDeclaredField("exhausted");
		spent.setAccessible(true);
		ComposeScreen screen = new ComposeScreen();
		try {
			File file = new File(screen.main.getCacheDir(), "pic_shot_4.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			OutemTwitterSendStatus status = new OutemTwitterSendStatus(0, screen.account,
					"A picture sent again https://pic.twitter.com/xxxxxxxx", null, null, new Uri[]{ Uri.fromFile(file) }, new String[0], 0L, null);
			standIn.exhaust("statuses/update"); // the picture is uploaded, its status is refused
			Thread sending = new Thread(status);
			sending.start();
			assertTrue(screen.waitFor(() -> !sending.isAlive()));
			assertFalse(status.isSuccess());
			((java.util.Map<?, ?>) spent.get(standIn)).clear();
			// The same status object is run again, reusing what it kept from the first run.
			Thread retry = new Thread(status);
			retry.start();
			assertTrue(screen.waitFor(() -> !retry.isAlive()));
			assertTrue(status.isSuccess());
			assertTrue(status.getTouit().getLinkText().contains("/photo/1")); // the tweet carries the picture
		} finally {
			((java.util.Map<?, ?>) spent.get(standIn)).clear();
			screen.close();
		}
	}

	@Test
	public void aMediaHostLinkShowsThePictureOfItsPage() throws Exception {
		// The page's og:image meta tag names the picture the row is expected to show.
		LinkStandIn.start().putPage("https://vine.co/v/standin1", "<html><head><title>A clip</title>"
				+ "<meta property=\"og:image\" content=\"https://localhost/standin/friend_normal.png\"/></head><body/></html>");
		TwitterStandIn.start(0).post("friend", "A clip worth seeing https://vine.co/v/standin1");
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> screen.showsAtTop("A clip worth seeing")));
			// the row of that tweet shows the picture that oEmbed read from the page
			assertTrue(screen.waitFor(() -> thumbnail(row(screen.main.getWindow().getDecorView(), "A clip worth seeing")) != null));
		} finally {
			screen.close();
		}
	}

	@Test
	public void theSaveButtonOfThePreviewQueuesTheDownloadOfThePicture() throws Exception {
		// A bare FragmentActivity hosts the preview alone, without the main screen.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		PicturePreviewFragment preview = new PicturePreviewFragment();
		// commitNow creates the fragment's view before setPicture and the click below use it.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();
		preview.setPicture("https://localhost/standin/friend_normal.png", null, null);
		preview.getView().findViewById(R.id.SaveGallery).performClick();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) Touiteur.appContext.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
		// Polls for up to 200 rounds, each advancing the main looper by 100 ms and sleeping 50 ms,
		// until the shadow download manager holds a request.
		for (int i = 0; i < 200 && downloads.getRequestCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// One click queues exactly one download.
		assertEquals(1, downloads.getRequestCount());
	}

	/** The shown list row whose text holds this text, or null. */
	private static android.view.View row(android.view.View view, String text) {
		// A shown TextView containing the text is the match; from it the search climbs to the view
		// directly inside a RecyclerView.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
			while (view != null && !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
				view = view.getParent() instanceof android.view.View ? (android.view.View) view.getParent() : null;
			return view;
		}
		// Children are searched in order, depth first, and the first match wins.
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = row(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A shown picture thumbnail of the rows, with its picture loaded. */
	private static ImageView thumbnail(android.view.View view) {
		// Matches only a shown TweetPic01 image whose drawable is set, so an image view still
		// without its picture does not count.
		if (view instanceof ImageView && view.getId() == R.id.TweetPic01 && view.isShown() && ((ImageView) view).getDrawable() != null)
			return (ImageView) view;
		// Same depth-first order as row; null when no loaded thumbnail is shown.
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ImageView found = thumbnail(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
