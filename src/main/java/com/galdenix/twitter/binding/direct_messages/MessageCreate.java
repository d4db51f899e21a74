/*
 * Carries the create-message payload: whom the message goes to and what it contains, plus sender,
 * recipient and app fields. The four-argument constructor takes parts already built, while the
 * three-string one, used by Event for outgoing messages, wraps the recipient id in a Target and
 * the text and optional media reference in a MessageData.
 */
package com.galdenix.twitter.binding.direct_messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.binding.direct_messages.message_create.MessageData;
import com.galdenix.twitter.binding.direct_messages.message_create.Target;

public class MessageCreate {

    /**
     * sender and recipient are set by neither constructor, so they stay null unless assigned
     * directly.
     */
    public User sender;
    public String senderId;
    public User recipient;

    String appId;

    @Expose
    @SerializedName("target")
    public Target target;

    @Expose
    @SerializedName("message_data")
    public MessageData messageData;

    public MessageCreate(Target target, String senderId, String appId, MessageData messageData) {
        this.target = target;
        this.senderId = senderId;
        this.appId = appId;
        this.messageData = messageData;
    }

    public MessageCreate(String recipientId, String messageText, String mediaIdOrUrl) {
        this.target = new Target(recipientId);
        this.messageData = new MessageData(messageText, mediaIdOrUrl);
    }

    public static final class MessageCreateBuilder<N extends Object> {
        public Target target;
        public String senderId;
        public String appId;
        public MessageData messageData;

    }
}
