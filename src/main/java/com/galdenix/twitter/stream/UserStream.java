/*
 * Streaming connection to the user stream endpoint for one client account. createRequest builds a
 * request without parameters whose handler exposes the body as an HttpStream. Every named stream
 * message is skipped, with friends and delete only logged.
 */
package com.galdenix.twitter.stream;

import co.tophe.HttpStream;
import co.tophe.parser.BodyToHttpStream;

import com.google.gson.stream.JsonReader;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

import java.io.IOException;

public final class UserStream extends AbstractUserStream {
	public UserStream(TwitterClient client) {
		super(client);
	}

	@Override
	protected HttpTwitterRequest<HttpStream> createRequest() {
		return client.buildRequest("user", TwitterClient.EndpointKind.userStreamKind, null, null,
					new TwitterResponseHandler(BodyToHttpStream.INSTANCE));
	}

	@Override
	protected void handleNamedMessage(String forName, JsonReader reader) throws IOException {
		if (forName.equals("friends")) {
			// dont care
			if (log!=null)
				log.v(this+" discard stream friends");
		} else if (forName.equals("delete")) {
			// dont care
			if (log!=null)
				log.v(this+" discard stream delete");
		}
		reader.skipValue();
	}
	
	@Override
	public String toString() {
		// For example "{UserStream 1b6d3586 " followed by the user and "}"; the hex identity hash
		// tells apart several streams of the same account.
		StringBuilder sb = new StringBuilder(64);
		sb.append("{UserStream ");
		sb.append(Integer.toHexString(System.identityHashCode(this)));
		sb.append(' ');
		sb.append(client.account.getUser());
		sb.append('}');
		return sb.toString();
	}
}
