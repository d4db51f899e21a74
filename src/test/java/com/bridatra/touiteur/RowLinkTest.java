package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowLinkTest {

	@Test
	public void aLinkTappedInAColumnRowOpensInTheInternalBrowser() throws Exception {
		TwitterStandIn.start(0).post("friend", "A page worth reading https://example.com/page");
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> screen.shows("A page worth reading")));
			TextView row = find(screen.main.getWindow().getDecorView(), "A page worth reading");
			Layout layout = row.getLayout();
			// Three characters into example.com lands inside the link rather than on its edge, at
			// the m of example.
			int offset = row.getText().toString().indexOf("example.com") + 3;
			// x is the character's horizontal position plus the left padding, and y is the middle
			// of its line plus the top padding. Together they turn layout coordinates into view
			// coordinates.
			float x = layout.getPrimaryHorizontal(offset) + row.getTotalPaddingLeft();
			float y = (layout.getLineTop(layout.getLineForOffset(offset)) + layout.getLineBottom(layout.getLineForOffset(offset))) / 2f + row.getTotalPaddingTop();
			long now = SystemClock.uptimeMillis();
			// The up follows the down by 50 ms at the same point, so the pair reads as a tap.
			row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			Intent started = shadowOf(screen.main).getNextStartedActivity();
			// Other activities may have been started first, so recorded intents are skipped until
			// one targets TouiteurBrowser. A null intent or one without a component stops the
			// loop.
			while (started != null && started.getComponent() != null && !TouiteurBrowser.class.getName().equals(started.getComponent().getClassName()))
				started = shadowOf(screen.main).getNextStartedActivity();
			assertEquals(TouiteurBrowser.class.getName(), started.getComponent().getClassName());
			assertEquals("https://example.com/page", started.getDataString());
		} finally {
			screen.close();
		}
	}

	/**
	 * Returns the first shown TextView, depth first, whose text contains the string, or null.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
