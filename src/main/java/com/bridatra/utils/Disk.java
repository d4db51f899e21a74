/*
 * Runs AsyncTasks on one shared single-thread executor, so tasks submitted here run one at a time
 * in submission order.
 */
package com.bridatra.utils;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Disk {
	public static final ExecutorService THREAD_POOL = Executors.newSingleThreadExecutor();

	public static <INPUT> void execute(AsyncTask<INPUT, ?, ?> task, INPUT... params) {
		task.executeOnExecutor(THREAD_POOL, params);
	}
}
