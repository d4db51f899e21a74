/*
 * Gson adapter for AbstractUserStream.StreamEvent, whose only handled field is event, which the
 * injected NameReader and NameWriter map to index 14. A JSON null maps to a null StreamEvent in
 * both directions, and any other name read is skipped.
 */
package com.galdenix.twitter.stream;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class ValueTypeAdapter extends TypeAdapter implements json.optimized.adapter.FieldAdapter {
    private Gson gson;
    private json.optimized.adapter.NameReader reader;
    private json.optimized.adapter.NameWriter writer;

    public ValueTypeAdapter(Gson gson, json.optimized.adapter.NameReader nameReader, json.optimized.adapter.NameWriter nameWriter) {
        this.gson = gson;
        this.reader = nameReader;
        this.writer = nameWriter;
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
        if (obj == null) {
            jsonWriter.nullValue();
            return;
        }
        AbstractUserStream.StreamEvent streamEvent = (AbstractUserStream.StreamEvent) obj;
        json.optimized.adapter.NameWriter nameWriter = this.writer;
        jsonWriter.beginObject();
        if ((Object) streamEvent != streamEvent.event) {
            nameWriter.writeName(jsonWriter, 14);
            jsonWriter.value(streamEvent.event);
        }
        jsonWriter.endObject();
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.skipValue();
            return null;
        }
        AbstractUserStream.StreamEvent streamEvent = new AbstractUserStream.StreamEvent();
        json.optimized.adapter.NameReader nameReader = this.reader;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            int read = nameReader.read(jsonReader);
            // Peeked once right after the name, so the case knows whether the value is null before
            // reading it.
            boolean notNull = jsonReader.peek() != JsonToken.NULL;
            switch (read) {
                case 14:
                    // A string or number is stored as text and a boolean as "true" or "false"; a
                    // repeated event field overwrites the earlier value.
                    if (notNull) {
                        if (jsonReader.peek() != JsonToken.BOOLEAN) {
                            streamEvent.event = jsonReader.nextString();
                            break;
                        } else {
                            streamEvent.event = Boolean.toString(jsonReader.nextBoolean());
                            break;
                        }
                    } else {
                        // Unlike OptionsTypeAdapter, the null is consumed right here, so nothing
                        // after the switch has to read it.
                        streamEvent.event = null;
                        jsonReader.nextNull();
                        break;
                    }
                default:
                    // Unknown indexes have their whole value skipped, which keeps hasNext and the
                    // next name read aligned.
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        return streamEvent;
    }
}
