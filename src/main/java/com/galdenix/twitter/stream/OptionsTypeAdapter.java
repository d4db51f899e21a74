/*
 * Gson adapter for AbstractUserStream.DisconnectMessage with its code, reason and detail fields.
 * Field names are not spelled out here: the injected NameReader turns each JSON name into an
 * index, and NameWriter writes the name for an index. Index 1 is code, 0 is reason and 7 is
 * detail. A JSON null maps to a null message in both directions.
 */
package com.galdenix.twitter.stream;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class OptionsTypeAdapter extends TypeAdapter implements json.optimized.adapter.FieldAdapter {
    private Gson gson;
    private json.optimized.adapter.NameReader reader;
    private json.optimized.adapter.NameWriter writer;

    public OptionsTypeAdapter(Gson gson, json.optimized.adapter.NameReader nameReader, json.optimized.adapter.NameWriter nameWriter) {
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
        AbstractUserStream.DisconnectMessage disconnectMessage = (AbstractUserStream.DisconnectMessage) obj;
        json.optimized.adapter.NameWriter nameWriter = this.writer;
        jsonWriter.beginObject();
        // code is always written, boxed as an Integer, before the optional string fields.
        nameWriter.writeName(jsonWriter, 1);
        jsonWriter.value(Integer.valueOf(disconnectMessage.code));
        if ((Object) disconnectMessage != disconnectMessage.detail) {
            nameWriter.writeName(jsonWriter, 7);
            jsonWriter.value(disconnectMessage.detail);
        }
        if ((Object) disconnectMessage != disconnectMessage.reason) {
            nameWriter.writeName(jsonWriter, 0);
            jsonWriter.value(disconnectMessage.reason);
        }
        jsonWriter.endObject();
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        boolean notNull;
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.skipValue();
            return null;
        }
        AbstractUserStream.DisconnectMessage disconnectMessage = new AbstractUserStream.DisconnectMessage();
        json.optimized.adapter.NameReader nameReader = this.reader;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            // The value token is peeked right after the name so each case knows whether it is
            // null.
            int read = nameReader.read(jsonReader);
            if (jsonReader.peek() != JsonToken.NULL) {
                notNull = true;
            } else {
                notNull = false;
            }
            switch (read) {
                // reason accepts a string, a number read as text, or a boolean stored as "true" or
                // "false". A null sets it to null, and the null itself is consumed after the
                // switch.
                case 0:
                    if (notNull) {
                        if (jsonReader.peek() != JsonToken.BOOLEAN) {
                            disconnectMessage.reason = jsonReader.nextString();
                            break;
                        } else {
                            disconnectMessage.reason = Boolean.toString(jsonReader.nextBoolean());
                            break;
                        }
                    } else {
                        disconnectMessage.reason = null;
                        break;
                    }
                case 1:
                    if (notNull) {
                        try {
                            // nextInt also parses a quoted number, so "6" gives 6. A fractional or
                            // non-numeric value raises NumberFormatException, which is rethrown as
                            // JsonSyntaxException, and a null keeps the previous code.
                            disconnectMessage.code = jsonReader.nextInt();
                            break;
                        } catch (NumberFormatException e) {
                            throw new JsonSyntaxException(e);
                        }
                    }
                    break;
                case 7:
                    if (notNull) {
                        if (jsonReader.peek() != JsonToken.BOOLEAN) {
                            disconnectMessage.detail = jsonReader.nextString();
                            break;
                        } else {
                            disconnectMessage.detail = Boolean.toString(jsonReader.nextBoolean());
                            break;
                        }
                    } else {
                        disconnectMessage.detail = null;
                        break;
                    }
                // Unknown indexes skip their whole value, a null included. They continue past the
                // null check below so that no token is consumed twice.
                default:
                    jsonReader.skipValue();
                    continue;
            }
            // Consumes the null left unread by the cases above, keeping the reader aligned for the
            // next name.
            if (!notNull) {
                jsonReader.nextNull();
            }
        }
        jsonReader.endObject();
        return disconnectMessage;
    }
}
