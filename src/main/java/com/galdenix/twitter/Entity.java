/*
 * Base for entities that carry a start/end index pair. The pair is read either from an org.json
 * object's "indices" array or while streaming an object with Gson's JsonReader. fromJsonStream
 * walks the rest of an already opened object and reads "indices" itself. Every other field name
 * goes to a FieldParser, which fills a builder supplied by the caller, and fields the parser
 * declines are skipped. The returned Indices are then passed to a subclass constructor.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Entity {
    private Indices indices;

    Entity(JSONObject json) throws JSONException {
        // Only the first two elements are read, and getInt throws JSONException if "indices" is
        // missing or has fewer than two elements.
        final JSONArray indicesArray = json.getJSONArray("indices");
        this.indices = new Indices(indicesArray.getInt(0), indicesArray.getInt(1));
    }

    Entity(Indices indices) {
        this.indices = indices;
    }

    public Entity() {
    }

    /**
     * Positions 0 and 1 become start and end, and extra elements are skipped. A missing element
     * leaves -1, so [5] yields Indices(5, -1).
     */
    private static Indices parseIndices(JsonReader jsonReader) throws IOException {
        int start = -1, end = -1;
        int index = 0;
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            if( index == 0 )
            {
                start = jsonReader.nextInt();
            } else if( index==1) {
                end = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
            index++;
        }
        jsonReader.endArray();
        return new Entity.Indices(start, end);
    }

    public int getStart() {
        return this.indices.start;
    }

    public int getEnd() {
        return this.indices.end;
    }

    protected interface FieldParser<BUILDER> {
        boolean parseField(String name, JsonReader in, BUILDER builder) throws IOException;
    }

    /**
     * The caller must already have called beginObject and must call endObject afterwards, since
     * the loop stops at END_OBJECT without consuming it. Returns null when no "indices" field
     * appears.
     */
    public static <BUILDER> Entity.Indices fromJsonStream(JsonReader in, BUILDER builder, FieldParser<BUILDER> parser) throws IOException {
        String name;
        Entity.Indices entityIndices = null;
        while (!in.peek().equals(JsonToken.END_OBJECT)) {
            if (in.peek().equals(JsonToken.NAME)) {
                name = in.nextName();
                if( name.equals("indices") ) {
                    entityIndices = parseIndices(in);
                } else if (!parser.parseField(name, in, builder)) {
                    in.skipValue();
                }
            }
        }
        return entityIndices;
    }

    public static final class Indices {
        final int start;
        final int end;

        Indices(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
