/*
 * Holds a message's text, entities, quick-reply data and attachment. The four-argument constructor
 * takes already-parsed parts, as MessageDataAdapter supplies them; the two-string constructor is
 * for sending and adds a "media" attachment only when a media id or URL is given.
 */
package com.galdenix.twitter.binding.direct_messages.message_create;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galdenix.twitter.MediaEntity;
import com.galdenix.twitter.binding.direct_messages.message_create.message_data.Attachment;
import com.galdenix.twitter.binding.direct_messages.message_create.message_data.MessageEntities;
import com.galdenix.twitter.binding.direct_messages.message_create.message_data.QuickReplyData;

public class MessageData {
    public static final class MessageDataBuilder<N extends Object> {
        public MessageEntities entities;
        public QuickReplyData quickReply;
        public Attachment attachment;

        public String text;

        /**
         * Starts with an empty MessageEntities, so a builder never hands the constructor null
         * entities unless a caller replaces them.
         */
        public MessageDataBuilder(){
            entities = new MessageEntities();

        }
    }

    public MessageEntities entities;

    @Expose
    @SerializedName("text")
    public String text;


    public MessageData(String text, MessageEntities entities, QuickReplyData quickReply, Attachment attachment) {
        this.text = text;
        this.entities = entities;
        this.quickReply = quickReply;
        this.attachment = attachment;
    }

    QuickReplyData quickReply;

    @Expose
    @SerializedName("attachment")
    public Attachment attachment;

    public MessageData(String messageText, String mediaIdOrUrl) {
        this.text = messageText;
        // A null reference means a text-only message and attachment stays null; for example ("hi",
        // "123") gives an Attachment of type "media" wrapping MediaEntity("123").
        if (mediaIdOrUrl != null){
            MediaEntity mediaEntity = new MediaEntity(mediaIdOrUrl);
            this.attachment = new Attachment("media", mediaEntity);
        }
    }
}
