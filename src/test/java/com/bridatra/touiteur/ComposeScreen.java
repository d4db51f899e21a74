package com.bridatra.touiteur;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.outbox.OutboxService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import twitterstandin.TwitterStandIn;

/**
 * Shared setup of the compose/outbox tests: TouiteurMain with the stand-in's account, and frames
 * drawn while idling the main looper (list rows ask for their data when drawn).
 */
public final class ComposeScreen {

	public final ActivityController<TouiteurMain> controller;
	public final TouiteurMain main;
	public final TwitterAccount account;
	/** The activity whose screen is drawn and read: TouiteurMain unless a test opens another. */
	public android.app.Activity front;

	public ComposeScreen() throws Exception {
		// a new process: JobIntentService keeps the job scheduler of the first application it saw
		java.lang.reflect.Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((java.util.Map<?, ?>) enqueuers.get(null)).clear();
		TwitterStandIn.start(0);
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		AccountRegistry.getInstance().waitForDataLoaded();
		account = (TwitterAccount) SocialApi.getAccountProvider().addAccount(new UserTwitter("standin", null, null), StandInAccount.TOKEN, "standin-secret");
		controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		main = controller.get();
		front = main;
	}

	public void close() {
		controller.pause().stop().destroy();
	}

	/** Draws frames and runs the main looper until done, at most 20 s; returns done. */
	public boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline is 20 s, checked between rounds; done is checked once more for the result.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			View screen = front.getWindow().getDecorView();
			// The window must be laid out: a zero width or height makes createBitmap throw.
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			// Robolectric doesn't run scheduled jobs, so the outbox job is run here at each round.
			runOutboxJob();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	/** Plays the system's job scheduler: runs the outbox job the program enqueued. */
	private void runOutboxJob() {
		JobScheduler scheduler = main.getSystemService(JobScheduler.class);
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			if (OutboxService.class.getName().equals(job.getService().getClassName())) {
				// The job is cancelled before it runs, so the next round doesn't run it again.
				scheduler.cancel(job.getId());
				// A fresh service is built for each run; the intent carries no extras.
				Robolectric.buildService(OutboxService.class).create().get().onHandleWork(new Intent());
			}
		}
	}

	/** Scrolls the lists shown to their top, where the newest touits are, as the user does. */
	public void scrollToTop() {
		scrollToTop(front.getWindow().getDecorView());
	}

	private static void scrollToTop(View view) {
		// Only shown lists are scrolled; those on hidden pages keep their position.
		if (view instanceof RecyclerView && view.isShown())
			((RecyclerView) view).scrollToPosition(0);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				scrollToTop(((ViewGroup) view).getChildAt(i));
	}

	/** Whether the newest touits at the top of the shown lists hold the text. */
	public boolean showsAtTop(String text) {
		scrollToTop();
		return shows(text);
	}

	public boolean shows(String text) {
		return shows(front.getWindow().getDecorView(), text);
	}

	static boolean shows(View view, String text) {
		return find(view, text) != null;
	}

	/** The shown text view (not an edited one) that holds the text, or null. */
	static View find(View view, String text) {
		// Edited text is skipped, so words typed in the composer don't count as shown.
		if (view instanceof TextView && !(view instanceof EditText) && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i), text) != null)
					return find(((ViewGroup) view).getChildAt(i), text);
		return null;
	}

	/** Clicks the shown view of that id, once shown. */
	public void click(int id) throws InterruptedException {
		// Fails if the view isn't shown within 20 s.
		org.junit.Assert.assertTrue(waitFor(() -> front.findViewById(id) != null && front.findViewById(id).isShown()));
		front.findViewById(id).performClick();
	}

	/** Picks a row of the dialog shown, or one of its buttons (DialogInterface.BUTTON_*). */
	public static void choose(int which) {
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Negative values are the DialogInterface.BUTTON_* constants; rows count from 0.
		if (which < 0)
			dialog.getButton(which).performClick();
		else
			dialog.getListView().performItemClick(null, which, which);
	}

	/** Taps the list row that shows the text, as the user does; returns the row's holder. */
	public RecyclerView.ViewHolder tapRow(String text) {
		// The text must be shown, or find gives null and the walk below fails.
		View view = find(front.getWindow().getDecorView(), text);
		// Climbs to the direct child of the RecyclerView, which is the row itself.
		while (!(view.getParent() instanceof RecyclerView))
			view = (View) view.getParent();
		view.performClick();
		return ((RecyclerView) view.getParent()).getChildViewHolder(view);
	}
}
