/*
 * Creates a RateLimitAsyncTask for every task it builds, so calls routed through it are checked
 * against the rate limit first.
 */
package com.bridatra.touiteur.ratelimit;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.AsyncTaskFactory;

import java.util.concurrent.Callable;

public final class RateLimitAsyncTaskFactory<T> implements AsyncTaskFactory<T> {

	/**
	 * A raw-typed shared instance, usable for any result type.
	 */
	public final static RateLimitAsyncTaskFactory INSTANCE = new RateLimitAsyncTaskFactory();

	public final AsyncTask<T> createAsyncTask(Callable<T> callable, AsyncCallback<T> callback) {
		return new RateLimitAsyncTask<T>(callable, callback);
	}
	
}
