/*
 * Streaming connection to the statuses/filter endpoint that tracks a fixed set of terms. The
 * constructor joins the terms into one comma-separated track value. createRequest sends it as the
 * sole parameter, with a handler that exposes the body as an HttpStream, and named stream messages
 * are skipped.
 */
package com.galdenix.twitter.stream;

import co.tophe.HttpStream;
import co.tophe.HttpUriParameters;
import co.tophe.UriParams;
import co.tophe.parser.BodyToHttpStream;

import com.google.gson.stream.JsonReader;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;

import java.io.IOException;
import java.util.Collection;

/**
 * Twitter FilterStream implementation
 */
public final class FilterStream extends AbstractUserStream {
    private final String track;

    public FilterStream(TwitterClient client, Collection<String> filter) {
        super(client);

        // For example ["java", "gson"] becomes "java,gson", and an empty collection gives an empty
        // string.
        StringBuilder track = new StringBuilder();
        for (String name : filter) {
            if (track.length()>0)
                track.append(',');
            track.append(name);
        }
        this.track = track.toString();
    }

    @Override
    protected HttpTwitterRequest<HttpStream> createRequest() {
        HttpUriParameters parameters = new UriParams(1);
        parameters.add("track", track);
        return client.buildRequest("statuses/filter", TwitterClient.EndpointKind.streamKind, parameters, null, new TwitterResponseHandler(BodyToHttpStream.INSTANCE));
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
        // Every named message, logged or not, has its value skipped so the reader is positioned at
        // the next item.
        reader.skipValue();
    }

    @Override
    public String toString() {
        return "FilterStream:" + track + ":" + client.account.getUser();
    }
}
