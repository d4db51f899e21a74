/*
 * Runs Runnables and AsyncTasks on one shared fixed thread pool, sized at twice the available
 * processor count.
 */
package com.bridatra.utils;

import android.os.AsyncTask;

import com.bridatra.touiteur.log.TouiteurLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Network {

    /**
     * The size is read once at class initialization; for example, 4 processors give 8 threads.
     */
    private static final int poolSize = Runtime.getRuntime().availableProcessors()*2;
    private static final ExecutorService executor = Executors.newFixedThreadPool(poolSize);

    public static void execute(Runnable command) {
        if (!executor.isShutdown()) {
            executor.execute(command);
        } else {
            // After shutdown the job is dropped with an info log, so no RejectedExecutionException
            // reaches the caller.
            TouiteurLog.i(Network.class, "Network executor is dead, silently discard job " + command);
        }
    }

    public static <INPUT> void execute(AsyncTask<INPUT, ?, ?> task, INPUT... params) {
        task.executeOnExecutor(executor, params);
    }
}
