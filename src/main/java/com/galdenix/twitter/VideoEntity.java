/*
 * A media entity for video or animated-GIF content that keeps its MP4 variants sorted by ascending
 * bitrate. parse() fills a VideoEntityBuilder by streaming fields through Entity.fromJsonStream
 * with VIDEO_PARSER. That parser handles "type" and "video_info" and passes every other field to
 * MediaEntity.PARSER. The constructor copies the collected variants, and getBestVariansUrl returns
 * the URL of the highest-bitrate variant.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VideoEntity extends MediaEntity {

    /**
     * Integer codes used both for the entity's type and for each variant's content type.
     */
    public static final class ContentType {
        public static final int OTHER = 1;
        public static final int VIDEO = 2;
        public static final int ANIMATED_GIF = 3;
        public static final int COUNT = 4;

        private static final int[] VALUES = {
                OTHER, VIDEO, ANIMATED_GIF, COUNT
        };

        protected ContentType() {
        }
    }

    /**
     * Ordered by bitrate alone, so variants with equal bitrates compare as 0 whatever their URLs.
     * compareTo throws ClassCastException for anything that is not a VideoVariant.
     */
    public static final class VideoVariant implements Comparable {
        public int bitrate;

        public int contentType;


        public String url;

        @Override
        public final int compareTo(Object o) {
            final VideoVariant vv = ((VideoVariant) o);
            if (this.bitrate < vv.bitrate) {
                return -1;
            } else if (this.bitrate > vv.bitrate) {
                return 1;
            }
            return 0;
        }
    }


    private final int type;

    private List<VideoVariant> variants;

    @Override
    public final List<VideoVariant> getVariants() {
        return variants;
    }

    @Override
    public final boolean hasVariants() {
        return this.variants != null && !this.variants.isEmpty();
    }

    /**
     * Variants are copied into a new list, so later changes to the builder's list don't affect
     * this entity. With no variants the list is empty, never null.
     */
    private VideoEntity(Indices indices, VideoEntityBuilder builder) {
        super(indices, builder);
        this.variants = new ArrayList<>(0);

        this.type = builder.type;
        if ( builder.mp4Variants != null) {
            this.variants.addAll(builder.mp4Variants);
        } else {
            this.variants = new ArrayList<>(0);
        }
    }

    /**
     * Two video entities are equal when their variant counts and expanded URLs match. Otherwise
     * the superclass comparison decides.
     */
    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof VideoEntity)) {
            return false;
        }
        if (this.variants.size() == ((VideoEntity) o).variants.size() && this.getExpandedURL().equals(((VideoEntity) o).getExpandedURL())) {
            return true;
        }
        return super.equals(o);
    }

    public static VideoEntity parse(JsonReader json) throws IOException {
        final VideoEntityBuilder builder = new VideoEntityBuilder();

        // The reader must be positioned inside the entity's object. The indices are null when the
        // JSON has no "indices" field.
        final Indices indices = Entity.fromJsonStream(json, builder, VIDEO_PARSER);

        return new VideoEntity(indices, builder);
    }

    /**
     * Uses >= so that the last of several equal top bitrates wins. Bitrates 0, 832000 and 2176000
     * pick the 2176000 URL. Returns null when there are no variants.
     */
    @Override
    public final String getBestVariansUrl() {
        final List<VideoVariant> entityVariants = this.getVariants();
        int bestRate = 0;
        String bestUrlVariant = null;
        if (entityVariants != null && !entityVariants.isEmpty()) {
            for (VideoEntity.VideoVariant vv : entityVariants) {
                if (vv.bitrate >= bestRate) {
                    bestUrlVariant = vv.url;
                    bestRate = vv.bitrate;
                }
            }
        }
        return bestUrlVariant;
    }

    static final class VideoEntityBuilder extends MediaEntity.Builder {
        public int type;
        public List<VideoVariant> mp4Variants;

        private VideoEntityBuilder() {
        }
    }

    private static final FieldParser<VideoEntityBuilder> VIDEO_PARSER = new FieldParser<VideoEntityBuilder>() {
        public final boolean parseField(String name, JsonReader json, VideoEntityBuilder builder) throws IOException {
            // Matched ignoring case. A null or unrecognised type, such as "photo", becomes OTHER.
            if (name.equals("type")) {
                final String typeName = TwitterClient.readNullableString(json);
                if (typeName != null && typeName.equalsIgnoreCase("video")) {
                    builder.type = ContentType.VIDEO;
                } else if (typeName != null && typeName.equalsIgnoreCase("animated_gif")) {
                    builder.type = ContentType.ANIMATED_GIF;
                } else {
                    builder.type = ContentType.OTHER;
                }
            } else if ( name.equals("video_info")) {
                json.beginObject();
                while (!json.peek().equals(JsonToken.END_OBJECT)) {
                    if (json.peek().equals(JsonToken.NAME)) {
                        name = json.nextName();
                        if( name.equals("variants")) {
                            json.beginArray();
                            while( json.hasNext()) {
                                final VideoVariant vv = new VideoVariant();
                                json.beginObject();
                                while (!json.peek().equals(JsonToken.END_OBJECT)) {
                                    if (json.peek().equals(JsonToken.NAME)) {
                                        name = json.nextName();
                                        if (name.equals("bitrate")) {
                                            vv.bitrate = json.nextInt();
                                        } else if (name.equals("content_type")) {
                                            // Any content type other than video/mp4 becomes OTHER.
                                            vv.contentType = json.nextString().equals("video/mp4") ? ContentType.VIDEO : ContentType.OTHER;
                                        } else if (name.equals("url")) {
                                            vv.url = json.nextString();
                                        } else {
                                            json.skipValue();
                                        }
                                    }
                                }
                                // The list is created on the first variant even if that variant is
                                // not kept, so video_info with only non-MP4 variants yields an
                                // empty list that is not null.
                                if (builder.mp4Variants == null) {
                                    builder.mp4Variants = new ArrayList<>(2);
                                }
                                // Only URLs containing ".mp4" are kept, so a URL ending in .m3u8
                                // is dropped.
                                if (vv.url.contains(".mp4")) {
                                    builder.mp4Variants.add(vv);
                                }
                                json.endObject();
                            }
                            json.endArray();
                        }else {
                            json.skipValue();
                        }
                    }
                }
                json.endObject();

            } else {
                // Fields this parser doesn't handle go to MediaEntity.PARSER, and its result
                // decides whether fromJsonStream skips the value.
                return MediaEntity.PARSER.parseField(name, json, builder);
            }
            // Runs after both "type" and "video_info" are handled, so the list is in ascending
            // bitrate order whenever the builder reaches the constructor.
            if (builder.mp4Variants != null) {
                Collections.sort(builder.mp4Variants);
            }
            // Returning true tells fromJsonStream that the value was consumed, so it does not skip
            // it.
            return true;
        }
    };
}
