/*
 * Holds a quick-reply option type and its metadata, both package-private and set through the
 * constructor.
 */
package com.galdenix.twitter.binding.direct_messages.message_create.message_data;

public final class QuickReplyData {

    String type;
    String metadata;

    public QuickReplyData(String type, String metadata) {
        this.type = type;
        this.metadata = metadata;
    }
}
