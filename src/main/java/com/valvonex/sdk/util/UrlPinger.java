package com.valvonex.sdk.util;

import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;

import java.util.List;

/**
 * Sends a list of URLs and ignores the outcome; no result or failure is reported back to the
 * caller.
 */
public final class UrlPinger {

    /**
     * Requests each URL with HTTP GET, discarding the responses.
     *
     * @param input the URLs to request; nothing happens if null
     */
    public static void pingUrls(final List<String> input) {
        if (input == null) return;

        for (String url : input) {
            // Passes null as the third HttpTask argument for every request.
            HttpTask task = new HttpTask(url, HttpTask.HttpMethod.GET, null);
            task.withListener(new TaskListener() {
                @Override
                public final void onTaskResult(TaskResult result) {
                    // The task is destroyed from its own result callback, so each task releases
                    // itself once the result arrives.
                    task.destroy();
                }
            });
            // Called directly, not on a new thread, so the requests are issued one at a time on
            // the caller's thread.
            task.run();
        }
    }
}
