/*
 * Gates each HTTP task against a per-account, per-path rate limit before running it. GET requests
 * are looked up in RateLimitWall under the account name, "::" and the URL path. When the call is
 * not allowed, the request is never sent and the callback gets a RateLimitException built on a
 * RateLimitFakeHttpResponse.
 */
package com.bridatra.touiteur.ratelimit;

import co.tophe.HttpException;
import co.tophe.HttpRequestInfo;
import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;

import co.tophe.HttpEngine;
import com.bridatra.http.twitter.TwitterSigner;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.galdenix.twitter.core.RateLimitException;
import com.galdenix.twitter.core.RateLimitFakeHttpResponse;
import com.galdenix.twitter.core.RateLimitWall;

import java.util.concurrent.Callable;

public class RateLimitAsyncTask<T> extends AsyncTask<T> {

	public Callable<T> callable;
	AsyncCallback<T> callback;

	public RateLimitAsyncTask(Callable<T> callable,  AsyncCallback<T> callback) {
		super(callable, callback);
		this.callable = callable;
		this.callback = callback;
	}
	

	@Override
	public void run() {

		// The cast assumes every callable is an HttpEngine; any other Callable throws
		// ClassCastException before the task runs.
		HttpRequestInfo request = ((HttpEngine) callable).getHttpRequest();
		boolean can = true;

		// only GET calls are checked against the rate limit wall
		if (request.getHttpMethod().equals("GET")) {

			String url = request.getUri().getPath();
			TwitterAccount accountByName = (TwitterAccount) ((TwitterSigner) request.getRequestSigner()).getOAuthUser();
			// Account name a and path /p give the config key a::/p.
			can = RateLimitWall.getInstance().apiConfig().getConfig(accountByName.getAccountName()+"::"+url).isAPICallAllowed();
		} 
		
		if (can)
			super.run();
		else {
			// With no callback, a blocked call ends with no notice.
			if (callback != null)
			{
				HttpException.Builder builder = new HttpException.Builder(request, new RateLimitFakeHttpResponse());
				builder.setCause(null);
				builder.setErrorMessage("RateLimit");
				callback.onAsyncFailed(new RateLimitException(builder));
			}
		}

	}
}
