/*
 * Streams a JSON object of named media sizes into a TwitterMediaVariants. Only entries with a
 * positive width, a positive height and a non-empty URL are kept. The size names are read and
 * discarded, so only the dimensions key each URL. Non-object input is skipped and yields an empty
 * result that is still mutable.
 */
package com.galdenix.twitter;

import android.graphics.Point;
import android.text.TextUtils;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public final class TwitterMediaVariantsAdapter extends ReadOnlyTypeAdapter<TwitterMediaVariants> {
    @Override
    public TwitterMediaVariants read(JsonReader in) throws IOException {
        // The byte constructor is used because only its map accepts the puts below.
        TwitterMediaVariants variants = new TwitterMediaVariants((byte) 0);
        final JsonToken token = in.peek();
        if (token.equals(JsonToken.BEGIN_OBJECT)) {
            String name;
            in.beginObject();
            while (in.hasNext()) {
                in.nextName();
                int width = -1;
                int height = -1;
                String url = null;
                // A value that isn't an object, such as null, is skipped, and with width still -1
                // it adds nothing.
                if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
                    in.beginObject();
                    while (in.hasNext()) {
                        name = in.nextName();
                        if (name.equals("w")) {
                            width = in.nextInt();
                        } else if (name.equals("h")) {
                            height = in.nextInt();
                        } else if (name.equals("url")) {
                            url = in.nextString();
                        } else {
                            in.skipValue();
                        }
                    }
                    in.endObject();
                } else {
                    in.skipValue();
                }

                if (width > 0 && height > 0 && !TextUtils.isEmpty(url)) {
                    final Point size = new Point(width, height);
                    // Point equality compares coordinates, so two entries with the same width and
                    // height keep the later URL.
                    variants.variants.put(size, url);
                }
            }
            in.endObject();
        } else {
            in.skipValue();
        }

        return variants;
    }
}
