package com.bridatra.touiteur;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * Creates tasks that produce a URL from a short URL and reports any task that fails.
 */
public interface UrlTaskHandler {

	/**
	 * @return task to create URL
	 */
	Callable<String> createTask(String shortUrl);
	
	/**
	 * called when the task failed with the given cause
	 */
	void handleFailure(Callable<String> shortenTask, Throwable cause, Context context);

}
