/*
 * Runs network work on a fixed pool of twice the processor count, for example 8 threads on 4
 * cores. It takes Runnables through execute and AsyncTasks through executeOnPool. execute logs and
 * drops a job once the pool is shut down; executeOnPool has no such check.
 */
package com.bridatra.media;

import android.os.AsyncTask;

import com.bridatra.touiteur.log.PlumeLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkExecutor {
	private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;
	private static final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);

	/**
	 * Execute a runnable with a network thread
	 */
	public static void execute(Runnable command) {
		if (!executor.isShutdown()) {
			executor.execute(command);
		} else {
			PlumeLog.logInfo(NetworkExecutor.class, "Network executor is dead, silently discard job " + command);
		}
	}

	public static <INPUT> void executeOnPool(AsyncTask<INPUT, ?, ?> task, INPUT... params) {
		task.executeOnExecutor(executor, params);
	}
}
