/*
 * Drives the Thumbnails strip without a screen. Items are added with a Uri, a path, a Twitter
 * media URL and a type, and the strip's media count and hasVideo flag are read back. The second
 * test lays the strip out at a fixed size so the RecyclerView with id grid binds its item views.
 * It then clicks a child of one item and checks both the strip's item list and the
 * ThumbnailActionListener callback.
 */
package com.bridatra.touiteur.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.widgets.thumbnails.ThumbnailAdapter;
import com.bridatra.touiteur.widgets.thumbnails.ThumbnailItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {

	@Test
	public void attachedMediaAreListedOnceAndATwitterVideoIsSeen() {
		Thumbnails strip = new Thumbnails(RuntimeEnvironment.getApplication());
		strip.addItem(Uri.parse("file:///sdcard/a.jpg"), "/sdcard/a.jpg", "https://pic.twitter.com/xxxxxxxx", ThumbnailItem.Type.IMG);
		// Adding the same item a second time leaves the count at 1, so repeating a pick of one
		// file does not list it twice.
		strip.addItem(Uri.parse("file:///sdcard/a.jpg"), "/sdcard/a.jpg", "https://pic.twitter.com/xxxxxxxx", ThumbnailItem.Type.IMG);
		assertEquals(1, strip.getMediaCount());
		assertFalse(strip.hasVideo());

		// A VIDEO item raises the count to 2 and turns hasVideo true.
		strip.addItem(Uri.parse("file:///sdcard/b.mp4"), "/sdcard/b.mp4", "https://pic.twitter.com/vvvvvvvv", ThumbnailItem.Type.VIDEO);
		assertEquals(2, strip.getMediaCount());
		assertTrue(strip.hasVideo());
	}

	@Test
	public void theRemoveButtonOfAThumbnailDropsItAndTellsTheComposer() {
		Thumbnails strip = new Thumbnails(RuntimeEnvironment.getApplication());
		final List<String> removed = new ArrayList<>();
		strip.setActionsListener(new ThumbnailAdapter.ThumbnailActionListener() {
			@Override
			public void onThumbnailClick(ThumbnailItem item) {
			}

			@Override
			public void onThumbnailRemove(ThumbnailItem item, int position) {
				removed.add(item.path + "@" + position);
			}
		});
		strip.addItem(Uri.parse("file:///sdcard/a.jpg"), "/sdcard/a.jpg", "https://pic.twitter.com/xxxxxxxx", ThumbnailItem.Type.IMG);
		strip.addItem(Uri.parse("file:///sdcard/b.jpg"), "/sdcard/b.jpg", "https://pic.twitter.com/xxxxxxxx", ThumbnailItem.Type.IMG);

		// A RecyclerView creates no item views until it is measured and laid out, so without these
		// two calls getChildCount would be 0. Both dimensions are given EXACTLY, as 1000 by 300.
		strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 1000, 300);
		RecyclerView grid = strip.findViewById(R.id.grid);
		assertEquals(2, grid.getChildCount());
		ViewGroup second = (ViewGroup) grid.getChildAt(1);
		// Child 1 of the item view at position 1 is clicked as that item's remove control.
		second.getChildAt(1).performClick();

		assertEquals(1, strip.getMediaCount());
		assertEquals("/sdcard/a.jpg", strip.getItems().get(0).path);
		assertEquals(1, removed.size());
		// The listener gets the removed item and the position it had, so the record reads path
		// plus "@1".
		assertEquals("/sdcard/b.jpg@1", removed.get(0));
	}
}
