/*
 * Runs AsyncTasks on one shared single-thread executor, so tasks passed to executeSerially run one
 * at a time in the order they were submitted.
 */
package com.bridatra.media;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncTaskExecutor {
	public static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

	public static <INPUT> void executeSerially(AsyncTask<INPUT, ?, ?> task, INPUT... params) {
		task.executeOnExecutor(serialExecutor, params);
	}
}
