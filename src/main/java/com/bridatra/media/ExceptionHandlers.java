/*
 * Wraps another uncaught-exception handler and calls RateLimitWall's onAppClose before passing the
 * crash on. Off the main thread, two known crashes are swallowed and skip both onAppClose and the
 * delegate. The first is a "Null or empty uri in lookupUri" message whose top stack frame is in
 * the ads safebrowsing package. The second is any "Unable to pause activity" message with a
 * non-empty stack. On the main thread, or for a null throwable, nothing is swallowed.
 */
package com.bridatra.media;

import android.os.Looper;

import com.galdenix.twitter.core.RateLimitWall;

public final class ExceptionHandlers {

	public static final class AppCloseHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler delegate;

		public AppCloseHandler(Thread.UncaughtExceptionHandler delegate) {
			this.delegate = delegate;
		}

		@Override
		public final void uncaughtException(Thread t, Throwable e) {
			boolean handled = false;
			if (e == null || Looper.getMainLooper().getThread() == Thread.currentThread()) {
				RateLimitWall.getInstance().onAppClose();
			} else {
				String topStack = null;
				if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
					topStack = e.getStackTrace()[0].toString();
				}
				if (topStack != null && e.getMessage() != null && e.getMessage().contains("Null or empty uri in lookupUri") && topStack.contains("com.google.android.gms.ads.safebrowsing")) {
					handled = true; // ignore this crash thrown inside the ads safebrowsing code
				} else if (topStack != null && e.getMessage() != null && e.getMessage().contains("Unable to pause activity")) {
					handled = true; // ignore failures to pause an activity
				} else {
					RateLimitWall.getInstance().onAppClose();
				}
			}
			if (!handled) {
				delegate.uncaughtException(t, e);
			}
		}
	}
}
