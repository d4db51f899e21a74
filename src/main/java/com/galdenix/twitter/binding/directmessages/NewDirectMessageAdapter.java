/*
 * Reads the payload of a single new direct message, an object whose event field holds one event,
 * and wraps the result in a NewDirectMessage. EventReader parses the nested event. Its fields are
 * then copied into an outer builder that carries this adapter's account, and other top-level
 * fields are skipped.
 */
package com.galdenix.twitter.binding.directmessages;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.galdenix.twitter.binding.direct_messages.Event;
import com.galdenix.twitter.binding.direct_messages.NewDirectMessage;

import java.io.IOException;

public final class NewDirectMessageAdapter extends ReadOnlyTypeAdapter {

    protected final TwitterAccount account;

    public NewDirectMessageAdapter(TwitterAccount account) {
        this.account = account;
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        // If no event field is present, the built Event carries only the account.
        Event.EventBuilder eb = new Event.EventBuilder<>();
        eb.setAccount(this.account);
        if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            jsonReader.beginObject();
            while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                if (jsonReader.peek().equals(JsonToken.NAME)) {
                    String name = jsonReader.nextName();
                    switch (name) {
                        case "event": {
                                EventReader eventReader = new EventReader(this.account);
                                // If the event field repeats, each one overwrites all copied
                                // fields, so the last wins.
                                Event created = eventReader.readEvent(jsonReader);
                                eb.setAccount(this.account);
                                eb.timestamp = created.timestamp;
                                eb.id = created.id;
                                eb.quickReply= created.quickReply;
                                eb.messageCreate = created.messageCreate;
                                eb.type = created.type;
                            }
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            // A root that is not an object is not consumed and still returns a NewDirectMessage
            // with an account-only Event.
            jsonReader.endObject();
        }
        NewDirectMessage message = new NewDirectMessage();
        message.event = eb.build();
        return message;
    }
}
