/*
 * Wraps one outgoing direct message under the JSON key "event", building the nested Event from
 * recipient id, text and optional media reference; the no-argument constructor leaves event null.
 */
package com.galdenix.twitter.binding.direct_messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewDirectMessage {

    @Expose
    @SerializedName("event")
    public Event event;

    public NewDirectMessage(String recipientId, String messageText, String mediaIdOrUrl) {
        this.event = new Event(recipientId, messageText, mediaIdOrUrl);
    }

    public NewDirectMessage() {
    }
}
