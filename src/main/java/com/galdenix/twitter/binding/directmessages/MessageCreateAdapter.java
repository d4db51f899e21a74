/*
 * Parses the message_create part of a direct message event into a MessageCreate holding the
 * target, sender id, source app id and message data. The target object is walked inline for
 * recipient_id, message_data is handed to MessageDataAdapter, and any other field is skipped.
 * EventReader calls the static readMessageCreate, and read only delegates to it for Gson.
 */
package com.galdenix.twitter.binding.directmessages;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galdenix.twitter.binding.direct_messages.MessageCreate;
import com.galdenix.twitter.binding.direct_messages.message_create.Target;

import java.io.IOException;

public final class MessageCreateAdapter extends ReadOnlyTypeAdapter {

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        return readMessageCreate(jsonReader);
    }

    public static MessageCreate readMessageCreate(JsonReader jsonReader) throws IOException {
        MessageCreate.MessageCreateBuilder mb = new MessageCreate.MessageCreateBuilder<>();
        if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            jsonReader.beginObject();
            JsonToken currentToken = jsonReader.peek();
            // As in EventReader, the loop ends one pass after the last value, when the peeked
            // END_OBJECT is seen, and that token is then consumed below.
            while (!currentToken.equals(JsonToken.END_OBJECT)) {
                currentToken = jsonReader.peek();
                if (currentToken.equals(JsonToken.NAME)) {
                    String valueName = jsonReader.nextName();
                    switch (valueName) {
                        case "target":
                            Target target = null;
                            // target stays null unless the value is an object containing
                            // recipient_id. If recipient_id repeats, the last one wins, and other
                            // inner names are skipped.
                            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                                jsonReader.beginObject();
                                JsonToken crt = jsonReader.peek();
                                while (!crt.equals(JsonToken.END_OBJECT)) {
                                    crt = jsonReader.peek();
                                    if (crt.equals(JsonToken.NAME)) {
                                        String crtName = jsonReader.nextName();
                                        switch (crtName) {
                                            case "recipient_id":
                                                target = new Target(jsonReader.nextString());
                                                break;
                                            default:
                                                jsonReader.skipValue();
                                                break;
                                        }
                                    }
                                }
                                if (crt.equals(JsonToken.END_OBJECT))
                                    jsonReader.endObject();
                            }
                            // Assigned even when null, so a later target field replaces an earlier
                            // one.
                            mb.target = target;
                            break;
                        case "source_app_id": // string
                            mb.appId = jsonReader.nextString();
                            break;
                        case "sender_id": // string
                            mb.senderId = jsonReader.nextString();
                            break;
                        // A fresh MessageDataAdapter reads the whole message_data value from the
                        // stream.
                        case "message_data":
                            MessageDataAdapter messageDataAdapter = new MessageDataAdapter();
                            mb.messageData = messageDataAdapter.fromJsonStream(jsonReader);
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            if (currentToken.equals(JsonToken.END_OBJECT))
                jsonReader.endObject();
        }
        // A root value that is not an object is left unread and gives a MessageCreate built from
        // the untouched builder fields.
        return new MessageCreate(mb.target, mb.senderId, mb.appId, mb.messageData);
    }

}
