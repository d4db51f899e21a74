/*
 * Reads media entities from streamed JSON or a JSONObject. The stream parser handles "media_url"
 * and the "video_info" variants itself and delegates every other field to UrlEntity.PARSER.
 * Variants are collected in the builder and copied into the entity, and getBestVariansUrl picks
 * the one with the highest bitrate. The JSONObject path reads only the media URL, so such entities
 * have no variants.
 */
package com.galdenix.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * twitter specific metadata for media
 */
public class MediaEntity extends UrlEntity {

    protected static final Entity.FieldParser<Builder> PARSER = new Entity.FieldParser<Builder>() {
        @Override
        public boolean parseField(final String name, final JsonReader reader, final Builder builder) throws IOException {
            if (name.equals("media_url")) {
                builder.mediaUrl = TwitterClient.readNullableString(reader);
                return true;
            } else if (name.equals("video_info")) {
                // Consumes the whole video_info object; within it only "variants" is read and any
                // other key is skipped.
                reader.beginObject();
                while (!reader.peek().equals(JsonToken.END_OBJECT)) {
                    if (reader.peek().equals(JsonToken.NAME)) {
                        final String infoName = reader.nextName();
                        if (infoName.equals("variants")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                VideoEntity.VideoVariant videoVariant = new VideoEntity.VideoVariant();
                                reader.beginObject();
                                while (!reader.peek().equals(JsonToken.END_OBJECT)) {
                                    if (reader.peek().equals(JsonToken.NAME)) {
                                        final String variantName = reader.nextName();
                                        if (variantName.equals("bitrate")) {
                                            videoVariant.bitrate = reader.nextInt();
                                        } else if (variantName.equals("content_type")) {
                                            // Only the exact content type "video/mp4" maps to
                                            // VIDEO; every other string maps to OTHER.
                                            videoVariant.contentType = reader.nextString().equals("video/mp4") ? VideoEntity.ContentType.VIDEO : VideoEntity.ContentType.OTHER;
                                        } else if (variantName.equals("url")) {
                                            videoVariant.url = reader.nextString();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                }
                                // A variant with bitrate 0, whether missing or explicit, and an
                                // .mp4 URL is marked ANIMATED_GIF, overriding the type read from
                                // content_type.
                                if (videoVariant.bitrate == 0 && videoVariant.url.contains(".mp4")) {
                                    videoVariant.contentType = VideoEntity.ContentType.ANIMATED_GIF;
                                }
                                // The list is created on the first variant, so a video_info with
                                // an empty variants array leaves it null.
                                if (builder.variants == null) {
                                    builder.variants = new ArrayList<>(2);
                                }
                                // Variants whose URL lacks ".mp4" are parsed but dropped.
                                if (videoVariant.url.contains(".mp4"))
                                    builder.variants.add(videoVariant);
                                reader.endObject();
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                }
                reader.endObject();
                return true;
            }
            // Fields not handled here, such as the URL fields, go to the base parser, which
            // returns false for names it does not know.
            return UrlEntity.PARSER.parseField(name, reader, builder);
        }
    };

    private List<VideoEntity.VideoVariant> extendedMediaVariantList = new ArrayList<>(0);
    private String mediaURL;
    @Expose
    @SerializedName("id")
    String id;

    /**
     * A null builder list leaves the entity with an empty variant list rather than null.
     */
    public MediaEntity(final Indices indices, final Builder builder) {
        super(indices, builder);
        this.mediaURL = builder.mediaUrl;
        if (builder.variants != null) {
            this.extendedMediaVariantList.addAll(builder.variants);
        } else {
            this.extendedMediaVariantList = new ArrayList<>(0);
        }
    }

    /**
     * Sets only the id; the media URL stays null and the variant list is empty.
     */
    public MediaEntity(String id) {
        this.id = id;
    }

    /**
     * Reads only "media_url"; no variants are parsed on this path.
     */
    MediaEntity(final JSONObject json) throws JSONException {
        super(json);
        this.mediaURL = json.optString("media_url");
    }

    static MediaEntity fromJSONObject(final JSONObject json) throws JSONException {
        return new MediaEntity(json);
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public List<VideoEntity.VideoVariant> getVariants() {
        return extendedMediaVariantList;
    }

    public boolean hasVariants() {
        return this.extendedMediaVariantList!=null && !this.extendedMediaVariantList.isEmpty();
    }

    public static MediaEntity fromJsonStream(final JsonReader reader) throws IOException {
        final Builder builder = new Builder();
        final Indices indices = fromJsonStream(reader, builder, PARSER);
        return new MediaEntity(indices, builder);
    }

    protected static class Builder extends UrlFields {
        public String mediaUrl;
        public List<VideoEntity.VideoVariant> variants;
    }

    /**
     * Returns null when there are no variants. Because the test is >=, a later variant with an
     * equal bitrate wins, and a list whose bitrates are all 0 yields the last URL. Example:
     * bitrates 320000 and 832000 return the second URL.
     */
    public String getBestVariansUrl() {
        String url = null;

        List<VideoEntity.VideoVariant> variants = getVariants();
        if (variants != null && !variants.isEmpty()) {
            int bestBitrate = 0;
            for (VideoEntity.VideoVariant v : variants) {
                if (v.bitrate >= bestBitrate) {
                    bestBitrate = v.bitrate;
                    url = v.url;
                }
            }
        }

        return url;
    }

}
