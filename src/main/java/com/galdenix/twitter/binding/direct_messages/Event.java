/*
 * Models one direct-message event, either filled field by field through the nested builder or
 * created for sending from a recipient id, text and optional media reference. The three-argument
 * constructor fixes the type to "message_create" and hands the payload to MessageCreate, leaving
 * id, timestamp and quickReply at their defaults.
 */
package com.galdenix.twitter.binding.direct_messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;

public class Event {
    public static final class EventBuilder<N extends Object> {
        public String type;
        public String id;
        public long timestamp;
        public QuickReplyResponse quickReply;
        public MessageCreate messageCreate;
        User<N> account;

        /**
         * Throws NullPointerException on a null account before anything is stored; otherwise keeps
         * the account's user rather than the account itself.
         */
        public void setAccount(Account<N> account) {
            if (account == null) {
                throw new NullPointerException("we need an account to create a TimeStampedTouit");
            }

            this.account = account.getUser();
        }

        public Event build() {
            return new Event(type, id, timestamp, quickReply, messageCreate);
        }
    }

    @Expose
    @SerializedName("type")
    public String type;

    public String id;

    /**
     * Being transient, Gson neither writes nor reads this field.
     */
    public transient long timestamp;
    public QuickReplyResponse quickReply;
    @Expose
    @SerializedName("message_create")
    public MessageCreate messageCreate;

    public Event(String type, String id, long timestamp, QuickReplyResponse quickReply, MessageCreate messageCreate) {
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
        this.quickReply = quickReply;
        this.messageCreate = messageCreate;
    }

    public Event(String recipientId, String messageText, String mediaIdOrUrl) {
        this.type = "message_create";
        this.messageCreate = new MessageCreate(recipientId, messageText, mediaIdOrUrl);
    }


}
