/*
 * Parses one hashtag entity from streamed JSON. The shared Entity.fromJsonStream walks the object,
 * reads the index range and calls PARSER for each other field. PARSER captures "text" into an
 * AtomicReference, and the constructor reads the value out after parsing ends.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class HashtagEntity extends Entity {

    /**
     * Returning false for any other field name leaves that field to the base parser. The
     * AtomicReference acts as a mutable holder the callback can fill.
     */
    private static final FieldParser<AtomicReference<String>> PARSER = new FieldParser<AtomicReference<String>>() {
        @Override
        public boolean parseField(final String name, final JsonReader reader, final AtomicReference<String> builder) throws IOException {
            if (name.equals("text")) {
                builder.set(TwitterClient.readNullableString(reader));
                return true;
            }
            return false;
        }
    };

    private final String hashtag;

    HashtagEntity(final Indices indices, final AtomicReference<String> builder) {
        super(indices);
        // Null when the JSON had no "text" field or its value was null.
        this.hashtag = builder.get();
    }

    public String getHashtag() {
        return hashtag;
    }

    public static HashtagEntity fromJsonStream(final JsonReader reader) throws IOException {
        final AtomicReference<String> builder = new AtomicReference<>();
        final Indices indices = fromJsonStream(reader, builder, PARSER);
        return new HashtagEntity(indices, builder);
    }
}
