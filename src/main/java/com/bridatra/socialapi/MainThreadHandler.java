package com.bridatra.socialapi;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class MainThreadHandler extends Handler
{
	public MainThreadHandler()
	{
		// Bound to the main looper whichever thread constructs it.
		super(Looper.getMainLooper());
	}

	public final void runOnMain(final @NonNull Runnable runnable)
	{
		// Runs synchronously when already on the main thread, so the runnable may execute before
		// this method returns.
		if ( isMainThread() )
			runnable.run();
		else
			post(runnable);
	}

	public static boolean isMainThread()
	{
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * Throw an exception if it's not on UI thread
	 * @throws IllegalThreadStateException Thrown if it's not on a UI thread
	 */
	public static void checkMainThread() throws IllegalThreadStateException
	{
		if ( !isMainThread() ) throw new IllegalThreadStateException();
	}

	/**
	 * Throw an exception if it's on UI thread
	 * @throws IllegalThreadStateException Thrown if it's on a UI thread
	 */
	public static void checkNotMainThread() throws IllegalThreadStateException
	{
		if ( isMainThread() ) throw new IllegalThreadStateException();
	}
}
