/*
 * Fills an EntityBuilder from one media JSON object, one field at a time. The type string is
 * mapped onto ExtendedMediaEntity.TYPE. The video_info.variants array is walked and only variants
 * whose URL contains .mp4 are kept. Every other field goes to the shared base parser. The
 * builder's variant list is created on first use and re-sorted after each field handled here.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

final class ExtendedMediaEntityFieldParser implements FieldParser<EntityBuilder> {
    @Override
    public boolean parseField(String name, JsonReader reader, EntityBuilder entityBuilder) throws IOException {
        // Any value other than video or animated_gif, including null, becomes PHOTO; OTHER is
        // never set by this parser.
        if (name.equals("type")) {
            final String type = TwitterClient.readNullableString(reader);
            if (type!=null && type.equalsIgnoreCase("video"))
                entityBuilder.type = ExtendedMediaEntity.TYPE.VIDEO;
            else
            if (type!=null && type.equalsIgnoreCase("animated_gif"))
                entityBuilder.type = ExtendedMediaEntity.TYPE.GIF;
            else
                entityBuilder.type = ExtendedMediaEntity.TYPE.PHOTO;
        } else if (name.equals("video_info")) {
            reader.beginObject();
        while (!reader.peek().equals(JsonToken.END_OBJECT)) {
            if (reader.peek().equals(JsonToken.NAME)) {
                final String subname = reader.nextName();
                if (subname.equals("variants")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        MediaVariant mediaVariant = new MediaVariant();
                        reader.beginObject();
                        while (!reader.peek().equals(JsonToken.END_OBJECT)) {
                            if (reader.peek().equals(JsonToken.NAME)) {
                                final String variantName = reader.nextName();
                                // content_type is reduced to two values: exactly video/mp4 gives
                                // VIDEO, anything else gives PHOTO.
                                if (variantName.equals("bitrate"))
                                    mediaVariant.bitrate = reader.nextInt();
                                else if (variantName.equals("content_type"))
                                    mediaVariant.contentType = reader.nextString().equals("video/mp4") ? ExtendedMediaEntity.TYPE.VIDEO : ExtendedMediaEntity.TYPE.PHOTO;
                                else if (variantName.equals("url"))
                                    mediaVariant.url = reader.nextString();
                                else {
                                    // Unknown keys are skipped whole, nested values included, so
                                    // the reader stays positioned at the next name.
                                    reader.skipValue();
                                }
                            }
                        }
                        if (entityBuilder.variants == null)
                            entityBuilder.variants = new ArrayList<MediaVariant>(2);

                        // A variant whose URL lacks .mp4, such as one ending in .m3u8, is read in
                        // full but not kept.
                        if (mediaVariant.url.contains(".mp4"))
                            entityBuilder.variants.add(mediaVariant);

                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
        }
        reader.endObject();
            } else
            return BaseEntity.BASE_FIELD_PARSER.parseField(name, reader, entityBuilder);

        // Sorting uses MediaVariant's natural ordering.
        if (entityBuilder.variants!=null)
            Collections.sort(entityBuilder.variants);
        return true;
    }
}
