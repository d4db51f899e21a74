package org.calrevio.asyncdb.adapter;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler of the main (UI) thread, with checks of the thread the caller runs on.
 */
public class UIHandler extends Handler {

	public UIHandler() {
		// Bound to the main looper whatever thread builds it.
		super(Looper.getMainLooper());
	}

	public static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static void assertUIThread() {
		if (!isUIThread())
			throw new IllegalStateException("not running in the UI thread");
	}

	public static void assertNotUIThread() {
		if (isUIThread())
			throw new IllegalStateException("running in the UI thread");
	}

	/**
	 * Runs the job now when called on the UI thread, otherwise posts it there.
	 */
	public void runOnUiThread(Runnable job) {
		// On the UI thread the job runs before this returns; from any other thread it runs later,
		// in posting order.
		if (isUIThread())
			job.run();
		else
			post(job);
	}
}
