/*
 * Feeds hand-built MotionEvents to SwipeTouchListener and records, one entry per callback, which
 * SwipeCallbacks method it calls. JUnit builds a new instance, and with it a new listener and an
 * empty calls list, for every test method, so counts never carry over between tests.
 */
package com.bridatra.touiteur.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeTouchListenerTest {

	private final List<String> calls = new ArrayList<>();

	private final SwipeTouchListener listener = new SwipeTouchListener(new SwipeCallbacks() {
		@Override
		public void onSwipeUp() {
			calls.add("up");
		}

		@Override
		public void onSwipeDown() {
			calls.add("down");
		}

		@Override
		public void onSwipeCancel() {
			calls.add("cancel");
		}
	});

	/**
	 * Every event uses x 10 and the current uptime as both down time and event time, so only the
	 * action and the y value differ between calls.
	 */
	private boolean touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		return listener.onTouch(view, MotionEvent.obtain(now, now, action, 10f, y, 0));
	}

	@Test
	public void aLongUpwardSwipeOnTheComposerIsConsumed() {
		View composer = new View(RuntimeEnvironment.getApplication());
		// Going from y 500 to y 300, 200 pixels toward the top, yields a single onSwipeDown call.
		// Only the ACTION_UP is consumed; the ACTION_DOWN returns false.
		assertFalse(touch(composer, MotionEvent.ACTION_DOWN, 500f));
		assertTrue(touch(composer, MotionEvent.ACTION_UP, 300f));
		assertEquals(1, calls.size());
		assertEquals("down", calls.get(0));
	}

	@Test
	public void aShortMoveIsNoSwipeAndAMoveCancels() {
		View composer = new View(RuntimeEnvironment.getApplication());
		touch(composer, MotionEvent.ACTION_DOWN, 300f);
		// A 50-pixel ACTION_MOVE after the down already triggers onSwipeCancel. The up at 380 adds
		// no further callback and is not consumed.
		assertFalse(touch(composer, MotionEvent.ACTION_MOVE, 350f));
		assertFalse(touch(composer, MotionEvent.ACTION_UP, 380f));
		assertEquals(1, calls.size());
		assertEquals("cancel", calls.get(0));
	}
}
