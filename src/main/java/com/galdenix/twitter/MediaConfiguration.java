/*
 * Holds media and URL limits read from a JSON configuration object by a Gson streaming adapter.
 * The adapter starts from MediaConfigurationBuilder defaults, overwrites only the fields present
 * in the JSON, then copies the builder's values into the public final fields of a new
 * MediaConfiguration. Input that is not a JSON object yields an all-default configuration.
 */
package com.galdenix.twitter;

import android.graphics.Point;

import androidx.collection.SimpleArrayMap;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

@JsonAdapter(MediaConfiguration.MediaConfigurationAdapter.class)
public class MediaConfiguration {
    public final int charactersReservedPerMedia;
    public final int photoSizeLimit;
    public final int shortUrlLength;
    public final int shortUrlLengthHttps;
    public final SimpleArrayMap<String, Point> photoSizes;
    public final int dmTextCharacterLimit;

    private MediaConfiguration(int charactersReservedPerMedia, int photoSizeLimit, int shortUrlLength, int shortUrlLengthHttps, SimpleArrayMap<String, Point> photoSizes, int dmTextCharacterLimit) {
        this.charactersReservedPerMedia = charactersReservedPerMedia;
        this.photoSizeLimit = photoSizeLimit;
        this.shortUrlLength = shortUrlLength;
        this.shortUrlLengthHttps = shortUrlLengthHttps;
        // Copies the builder's map, so later changes to that map don't reach this instance.
        this.photoSizes = new SimpleArrayMap<String, Point>(photoSizes);
        this.dmTextCharacterLimit = dmTextCharacterLimit;
    }

    /**
     * Defaults used for any field missing from the JSON. The four named photo sizes are preloaded
     * so that a configuration without "photo_sizes" still has them.
     */
    public static final class MediaConfigurationBuilder {
        int charactersReservedPerMedia = 24;
        int photoSizeLimit = 3145728;
        int shortUrlLength = 23;
        int shortUrlLengthHttps = 23;
        final SimpleArrayMap<String, Point> photoSizes = new SimpleArrayMap<String, Point>(4);
        int dmTextCharacterLimit = 10000;

        public MediaConfigurationBuilder() {
            photoSizes.put("large", new Point(1024, 2048));
            photoSizes.put("medium", new Point(600, 1200));
            photoSizes.put("small", new Point(340, 480));
            photoSizes.put("thumb", new Point(150, 150));
        }
    }

    public static final class MediaConfigurationAdapter extends ReadOnlyTypeAdapter<MediaConfiguration> {
        @Override
        public MediaConfiguration read(JsonReader in) throws IOException {
            // Only peeked here. An input that isn't an object skips the parsing block and returns
            // the defaults.
            final JsonToken token = in.peek();
            final MediaConfigurationBuilder builder = new MediaConfigurationBuilder();
            if( token.equals(JsonToken.BEGIN_OBJECT))
            {
                String name;
                in.beginObject();
                // Names are matched exactly. Unknown fields go through skipValue, so nested
                // objects or arrays under them are passed over whole.
                while (!in.peek().equals(JsonToken.END_OBJECT)) {
                    if (in.peek().equals(JsonToken.NAME)) {
                        name = in.nextName();
                        if ("characters_reserved_per_media".equals(name)) {
                            builder.charactersReservedPerMedia = in.nextInt();
                        } else if ("dm_text_character_limit".equals(name)) {
                            builder.dmTextCharacterLimit = in.nextInt();
                        } else if ("photo_size_limit".equals(name)) {
                            builder.photoSizeLimit = in.nextInt();
                        } else if ("short_url_length".equals(name)) {
                            builder.shortUrlLength = in.nextInt();
                        } else if ("short_url_length_https".equals(name)) {
                            builder.shortUrlLengthHttps = in.nextInt();
                        } else if ("photo_sizes".equals(name)) {
                            // Collected in a separate map so that the builder's sizes are replaced
                            // in one step once the whole "photo_sizes" object has been read.
                            final SimpleArrayMap<String, Point> photoSizes = new SimpleArrayMap<String, Point>();
                            in.beginObject();
                            while (in.hasNext()) {
                                String sizeKey = in.nextName();
                                in.beginObject();
                                // -1 marks a missing dimension. An entry lacking "w" or "h", or
                                // with a value of zero or below, is dropped, so {"w":600} is not
                                // added.
                                int width = -1;
                                int height = -1;
                                while (in.hasNext()) {
                                    name = in.nextName();
                                    if ("h".equals(name)) {
                                        height = in.nextInt();
                                    } else if ("w".equals(name)) {
                                        width = in.nextInt();
                                    } else {
                                        in.skipValue();
                                    }
                                }
                                in.endObject();
                                if( width > 0 && height > 0 )
                                    photoSizes.put(sizeKey, new Point(width,height));
                            }
                            in.endObject();
                            // Replaces rather than merges: when "photo_sizes" is present, default
                            // keys it doesn't list are gone, and an empty object leaves no sizes
                            // at all.
                            builder.photoSizes.clear();
                            builder.photoSizes.putAll(photoSizes);
                        } else {
                            in.skipValue();
                        }
                    }
                }
                in.endObject();
            }

            // Every value comes from the builder, so fields absent from the JSON keep the defaults
            // set in MediaConfigurationBuilder.
            return new MediaConfiguration(builder.charactersReservedPerMedia, builder.photoSizeLimit, builder.shortUrlLength, builder.shortUrlLengthHttps, builder.photoSizes, builder.dmTextCharacterLimit);
        }

    }
}
