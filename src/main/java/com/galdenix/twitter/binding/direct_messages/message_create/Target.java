/*
 * Names the recipient of a direct message, which Gson writes as recipient_id.
 */
package com.galdenix.twitter.binding.direct_messages.message_create;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Target {
    @Expose
    @SerializedName("recipient_id")
    public String recipientId;

    public Target(String recipientId) {
        this.recipientId = recipientId;
    }
}
