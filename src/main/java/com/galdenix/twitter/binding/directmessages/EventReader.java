/*
 * Parses one direct message event object into an Event bound to the reader's account. The loop
 * reads type, id and created_timestamp directly, parses initiated_via inline into a
 * QuickReplyResponse and hands message_create to MessageCreateAdapter. EventListAdapter and
 * NewDirectMessageAdapter each create one EventReader per event they read.
 */
package com.galdenix.twitter.binding.directmessages;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.galdenix.twitter.binding.direct_messages.Event;
import com.galdenix.twitter.binding.direct_messages.QuickReplyResponse;

import java.io.IOException;

/**
 * Reads one direct message event object field by field; the values of unknown names are skipped.
 */
public final class EventReader extends ReadOnlyTypeAdapter {

    protected final TwitterAccount account;

    public EventReader(TwitterAccount account) {
        this.account = account;
    }

    public final Event readEvent(JsonReader jsonReader) throws IOException {
        Event.EventBuilder eb = new Event.EventBuilder<>();
        eb.setAccount(this.account);
        if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            jsonReader.beginObject();
            JsonToken currentToken = jsonReader.peek();
            // The token is peeked at the top of each pass and tested at the next loop check. After
            // the last value, one extra pass peeks END_OBJECT, does nothing and ends the loop,
            // which is why that END_OBJECT is consumed after the loop.
            while (!currentToken.equals(JsonToken.END_OBJECT)) {
                currentToken = jsonReader.peek();
                if (currentToken.equals(JsonToken.NAME)) {
                    String valueName = jsonReader.nextName();
                    switch (valueName) {
                        case "type":  // String
                            eb.type = jsonReader.nextString();
                            break;
                        case "id": // String
                            eb.id = jsonReader.nextString();
                            break;
                        case "created_timestamp": // String
                            // The timestamp arrives as a string of digits, so "12345" becomes
                            // 12345L; non-numeric text throws NumberFormatException.
                            eb.timestamp = Long.parseLong(jsonReader.nextString());
                            break;
                        case "initiated_via":
                            // A JSON null is consumed and leaves no quick reply. Any other value
                            // that is not an object makes beginObject throw IllegalStateException.
                            if (jsonReader.peek().equals(JsonToken.NULL)) // value is null
                            {
                                jsonReader.skipValue();
                                eb.quickReply = null;
                                break;
                            }
                            jsonReader.beginObject();
                            QuickReplyResponse.QuickReplyResponseBuilder qb = new QuickReplyResponse.QuickReplyResponseBuilder<>();
                            while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                                if (jsonReader.peek().equals(JsonToken.NAME)) {
                                    String name = jsonReader.nextName();
                                    // This switch has no default, so an unknown name leaves its
                                    // value unread. The next pass then sees a token that is not a
                                    // NAME, and the else branch skips it.
                                    switch (name) {
                                        // tweet_id is stored as the builder's type and
                                        // welcome_message_id as its metadata.
                                        case "tweet_id":
                                            qb.type = jsonReader.nextString();
                                            break;
                                        case "welcome_message_id":
                                            qb.metadata = jsonReader.nextString();
                                            break;
                                    }
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                            eb.quickReply = new QuickReplyResponse(qb.type, qb.metadata);
                            break;
                        case "message_create": {
                            MessageCreateAdapter messageCreateAdapter = new MessageCreateAdapter();
                            eb.messageCreate = messageCreateAdapter.readMessageCreate(jsonReader);
                            break;
                        }
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            if (currentToken.equals(JsonToken.END_OBJECT))
                jsonReader.endObject();

        }
        // A root value that is not an object is left unread and yields an Event carrying only the
        // account.
        return eb.build();
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        return readEvent(jsonReader);
    }
}
