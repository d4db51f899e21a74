/*
 * Streams a message_data JSON object into MessageData by hand instead of by Gson reflection. read
 * delegates to fromJsonStream, which walks the object's names, hands attachment and
 * quick_reply_response to the private helpers, parses the entities object inline, collects the
 * parts in a MessageDataBuilder and ends with the four-argument MessageData constructor. Each
 * helper is called with the reader positioned at the value of its name and returns after consuming
 * that value's closing token, so the caller's loop continues at the next name.
 */
package com.galdenix.twitter.binding.directmessages;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galdenix.twitter.HashtagEntity;
import com.galdenix.twitter.MediaEntity;
import com.galdenix.twitter.UrlEntity;
import com.galdenix.twitter.UserSummary;
import com.galdenix.twitter.binding.direct_messages.message_create.MessageData;
import com.galdenix.twitter.binding.direct_messages.message_create.message_data.Attachment;
import com.galdenix.twitter.binding.direct_messages.message_create.message_data.MessageEntities;
import com.galdenix.twitter.binding.direct_messages.message_create.message_data.QuickReplyData;

import java.io.IOException;
import java.util.ArrayList;

public final class MessageDataAdapter extends ReadOnlyTypeAdapter<MessageData> {

    /**
     * Builds on an empty Attachment and sets type and media only when their keys appear, so
     * missing keys keep the nulls of the no-argument constructor.
     */
    private static Attachment readAttachment(JsonReader reader) throws IOException {
        Attachment attachment = new Attachment();
        MediaEntity newMediaEntity = null;
        String callToAction = null;

        reader.beginObject();

        // Inside an object the next token is a name or the closing brace, so each pass consumes
        // one name and its value.
        while (!reader.peek().equals(JsonToken.END_OBJECT)) {

            if (reader.peek().equals(JsonToken.NAME)) {
                String name = reader.nextName();
                if (name.equals("type")) {
                    // The value, for example "media", is held here and copied into attachment.type
                    // after the object closes.
                    callToAction = reader.nextString();
                } else if (name.equals("media")) {
                    // Opens the media object here and closes it after MediaEntity.fromJsonStream
                    // has read its fields; if several objects followed in a row, the last one
                    // would win.
                    while (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                        reader.beginObject();
                        newMediaEntity = MediaEntity.fromJsonStream(reader);
                        reader.endObject();
                    }
                } else {
                    reader.skipValue();
                }
            }
        }

        reader.endObject();

        if (callToAction != null)
            attachment.type = callToAction;
        if (newMediaEntity != null)
            attachment.media = newMediaEntity;

        return attachment;
    }

    /**
     * Consumes a JSON null and returns null; for an object it keeps the type and metadata strings
     * it finds.
     */
    private static QuickReplyData readQuickReplyResponse(JsonReader reader) throws IOException {
        String option = null;
        String metadata = null;

        if (reader.peek().equals(JsonToken.NULL)) {
            reader.skipValue();
            return null;
        }

        reader.beginObject();

        while (!reader.peek().equals(JsonToken.END_OBJECT)) {

            if (reader.peek().equals(JsonToken.NAME)) {
                String name = reader.nextName();
                switch (name) {
                    case "type":
                        option = reader.nextString();
                        break;
                    case "metadata":
                        metadata = reader.nextString();
                        break;
                }
            }else{
                reader.skipValue();
            }
        }

        reader.endObject();

        // Returns null when neither key was present; for example {"type":"options"} gives
        // QuickReplyData("options", null), while {} gives null.
        if (option != null || metadata != null){
            return new QuickReplyData(option, metadata);
        }
        return null;
    }

    /**
     * When the next token is not an object nothing is consumed, and the result has null text,
     * quick reply and attachment, with entities being the builder's empty MessageEntities.
     */
    public static MessageData fromJsonStream(final JsonReader reader) throws IOException {
        MessageData.MessageDataBuilder builder = new MessageData.MessageDataBuilder();
        JsonToken next;

        if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            reader.beginObject();

            next = reader.peek();
            // next is refreshed at the top of each pass, so after the last value one more pass
            // peeks END_OBJECT, does nothing, and the check then ends the loop; for {"text":"hi"}
            // the passes see NAME and then END_OBJECT.
            while (!next.equals(JsonToken.END_OBJECT)) {
                next = reader.peek();

                if (next.equals(JsonToken.NAME)) {

                    String name = reader.nextName();

                    switch (name) {
                        case "attachment":
                            builder.attachment = readAttachment(reader);
                            break;
                        case "text":
                            builder.text = reader.nextString();
                            break;
                        case "entities":
                            // The entities value is read inline: urls, hashtags and user_mentions
                            // are each arrays of objects whose fields the entity parsers read
                            // between the beginObject and endObject calls made here, and any other
                            // entity kind is skipped.
                            MessageEntities newMessageEntities = new MessageEntities();

                            reader.beginObject();

                            while (!reader.peek().equals(JsonToken.END_OBJECT)) {
                                if (reader.peek().equals(JsonToken.NAME)) {
                                    String entityName = reader.nextName();
                                    if (entityName.equals("urls")) {
                                        reader.beginArray();

                                        while (reader.hasNext()) {
                                            reader.beginObject();
                                            UrlEntity newUrlEntity = UrlEntity.fromJsonStream(reader);

                                            // Lists are created on their first element, so a kind
                                            // that is absent or given as an empty array stays null
                                            // rather than empty.
                                            if (newMessageEntities.urls == null)
                                                newMessageEntities.urls = new ArrayList<>();

                                            newMessageEntities.urls.add(newUrlEntity);
                                            reader.endObject();
                                        }

                                        reader.endArray();
                                    } else if (entityName.equals("hashtags")) {
                                        reader.beginArray();

                                        while (reader.hasNext()) {
                                            reader.beginObject();
                                            HashtagEntity newHashtagEntity = HashtagEntity.fromJsonStream(reader);

                                            if (newMessageEntities.hashtags == null)
                                                newMessageEntities.hashtags = new ArrayList<>();

                                            newMessageEntities.hashtags.add(newHashtagEntity);

                                            reader.endObject();
                                        }

                                        reader.endArray();
                                    } else if (entityName.equals("user_mentions")) {
                                        reader.beginArray();

                                        while (reader.hasNext()) {
                                            reader.beginObject();
                                            UserSummary newUserSummary = UserSummary.parse(reader);

                                            if (newMessageEntities.userMentions == null)
                                                newMessageEntities.userMentions = new ArrayList<>();

                                            newMessageEntities.userMentions.add(newUserSummary);

                                            reader.endObject();
                                        }

                                        reader.endArray();
                                    } else
                                        reader.skipValue();
                                }

                            }

                            reader.endObject();

                            // Replaces the builder's initial empty entities even when no list was
                            // filled.
                            builder.entities = newMessageEntities;
                            break;
                        case "quick_reply_response":
                            builder.quickReply = readQuickReplyResponse(reader);
                            break;
                        default:
                            // Skipping the unknown value keeps the reader aligned on the next
                            // name, so extra fields in the JSON do not break parsing.
                            reader.skipValue();
                            break;
                    }
                }
            }

            // The loop can only end with next equal to END_OBJECT, including an empty {} that
            // never enters it, so this closes the object opened above.
            if (next.equals(JsonToken.END_OBJECT)) {
                reader.endObject();
            }

        }

        return new MessageData(builder.text, builder.entities, builder.quickReply, builder.attachment);
    }

    /**
     * Gson's entry point for this adapter; the same parsing is reachable directly through the
     * static fromJsonStream.
     */
    @Override
    public final MessageData read(JsonReader reader) throws IOException {
        return fromJsonStream(reader);
    }
}
