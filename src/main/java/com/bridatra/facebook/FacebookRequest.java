/*
 * Builds Graph API requests for an account. setNode stores the node path and its parameters, and
 * must be called before buildRequest. buildRequest then adds the optional fields parameter, joins
 * the node to the versioned graph base URL, and builds through the superclass builder.
 */
package com.bridatra.facebook;

import android.text.TextUtils;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.http.HttpRequestForAccount;

/**
 * Request of a node of the Facebook Graph API for an account, answered as T or as a
 * {@link FacebookServerException}.
 */
public class FacebookRequest<T> extends HttpRequestForAccount<T, FacebookServerException, FacebookNetwork> {

	public static final String GRAPH_URL = "https://graph.facebook.com/v2.2/";

	public static final class Builder<T> extends AbstractBuilder<T, FacebookServerException, FacebookNetwork, FacebookRequest<T>, Builder<T>> {

		private String graphNode;
		private HttpUriParameters uriParams;
		/** comma separated fields to ask, null lets the server choose */
		public String fields;

		public Builder(Account<FacebookNetwork> account) {
			super(account);
		}

		public Builder<T> setNode(String graphNode, HttpUriParameters uriParams) {
			this.graphNode = graphNode;
			this.uriParams = uriParams;
			return this;
		}

		public FacebookRequest<T> buildRequest() {
			// A null or empty node is rejected, so the URL is never only the base.
			if (TextUtils.isEmpty(graphNode))
				throw new NullPointerException("No Facebook Graph node provided");

			if (fields != null) {
				// With fields set to id,name and no parameters given, a UriParams sized for one
				// entry is created just to hold it.
				if (uriParams == null)
					uriParams = new UriParams(1);
				uriParams.add("fields", fields);
			}

			setUrl(GRAPH_URL + graphNode, uriParams);
			return build();
		}

		@Override
		protected FacebookRequest<T> build(Builder<T> builder) {
			// Creates the request from this builder's settings.
			return new FacebookRequest<T>(builder);
		}
	}

	protected FacebookRequest(Builder<T> builder) {
		super(builder);
	}
}
