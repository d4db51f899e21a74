/*
 * Describes a message attachment as a type string plus a media entity, both exposed to Gson; the
 * empty constructor lets the reader create one and fill only the fields found in the JSON.
 */
package com.galdenix.twitter.binding.direct_messages.message_create.message_data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galdenix.twitter.MediaEntity;

public class Attachment {
    @Expose
    @SerializedName("type")
    public String type;
    @Expose
    @SerializedName("media")
    public MediaEntity media;

    public Attachment(String type, MediaEntity media) {
        this.type = type;
        this.media = media;
    }

    public Attachment() {
    }
}
