/*
 * Builds Facebook Graph API requests for an account by pinning every URL to the Graph v2.2 base. A
 * caller names a node with its parameters, or hands a full Graph URL to setUri, and may list
 * fields. build then joins the base, the node and a "fields" parameter into the URL it passes up
 * to the account request builder.
 */
package com.bridatra.http.facebook;

import android.net.Uri;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.http.HttpRequestForAccount;

public class HttpFacebookRequest<T> extends HttpRequestForAccount<T, FacebookServerException, FacebookNetwork> {

    public static final class Builder<T> extends AbstractBuilder<T, FacebookServerException, FacebookNetwork, HttpFacebookRequest<T>, Builder<T>> {

        private String graphNode;
        private String fields;
        private HttpUriParameters uriParams;

        public Builder(Account<FacebookNetwork> account) {
            super(account);
        }

        public Builder<T> setGraphNode(@NonNull String graphNode, HttpUriParameters uriParams) {
            this.graphNode = graphNode;
            this.uriParams = uriParams;
            return this;
        }

        /**
         * Joins the names with commas, so {"id","name"} becomes "id,name"; null clears any earlier
         * list.
         */
        public Builder<T> setFields(String[] fields) {
            if (fields == null)
                this.fields = null;
            else
                this.fields = TextUtils.join(",", fields);
            return this;
        }

        @Override
        public final Builder<T> setUri(Uri uri) {
            // Only URLs under the v2.2 Graph base are accepted; any other host or version throws
            // IllegalArgumentException.
            final String url = uri.toString();
            if (!url.startsWith("https://graph.facebook.com/v2.2/"))
                throw new IllegalArgumentException("trying to use the Facebook client with a non Facebook URL:"+uri);

            // Fields set earlier are dropped, so setFields must be called after setUri to add
            // fields to this URI.
            this.fields = null;
            // Uri.getPath() starts with "/v2.2/", which build() adds again with the base URL, so
            // only the part after it is kept as the node.
            return setGraphNode(uri.getPath().substring("/v2.2/".length()), new UriParams(uri));
        }

        @Override
        @Deprecated
        public Builder<T> setUrl(String graphNode, HttpUriParameters uriParams) {
            return super.setUrl(graphNode, uriParams);
        }

        @Override
        public HttpFacebookRequest<T> build() {
            // A missing or empty node fails here with NullPointerException, before any URL is
            // built.
            if (TextUtils.isEmpty(graphNode))
                throw new NullPointerException("No Facebook Graph node provided");

            // Example: node "me" with fields "id,name" and no parameters gets a new one-entry
            // parameter set holding fields=id,name, and the URL becomes the v2.2 base followed by
            // "me".
            if (fields != null) {
                if (uriParams == null)
                    uriParams = new UriParams(1);
                uriParams.add("fields", fields);
            }

            super.setUrl("https://graph.facebook.com/v2.2/"+graphNode, uriParams);
            return super.build();
        }

        @Override
        protected HttpFacebookRequest<T> build(Builder<T> builder) {
            return new HttpFacebookRequest<T>(builder);
        }
    }

    protected HttpFacebookRequest(Builder<T> builder) {
        super(builder);
    }
}
