/*
 * Signs in and waits for MessageBar's pending list to empty, then opens TouiteurMain. It steps the
 * main looper until the message bar has shown a text and hidden again, and checks that the bar
 * held a loading message and that nothing is left pending.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
public class MessageBarTest {

	@Test
	public void theLoadingMessageOfTouiteurMainClearsWhenTheRefreshEnds() throws Exception {
		StandInAccount.signIn();
		// refreshes of earlier tests whose ends were never delivered drop off after 30 s
		long clean = System.currentTimeMillis() + 40000;
		// The 40 s cap leaves 10 s beyond the 30 s drop-off.
		while (!MessageBar.instance.pending.isEmpty() && System.currentTimeMillis() < clean)
			Thread.sleep(200);
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		View bar = controller.get().findViewById(R.id.LinearLayoutMessage);
		TextView text = bar.findViewById(R.id.TextViewMessage);
		long end = System.currentTimeMillis() + 20000;
		// the bar shows the loading messages of the refresh TouiteurMain starts, until it ends
		while (System.currentTimeMillis() < end && (text.length() == 0 || bar.getVisibility() == View.VISIBLE)) {
			// idleFor moves the main looper's clock 200 ms and runs what falls due, and the sleep
			// gives other threads time. The loop ends once the text is non-empty and the bar is
			// not visible.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(50);
		}
		assertTrue(text.getText().toString().startsWith("Loading"));
		assertTrue(MessageBar.instance.pending.isEmpty());
		assertEquals(View.GONE, bar.getVisibility());
		controller.pause().stop().destroy();
	}
}
