/*
 * Pairs a quick-reply type with its metadata string; the nested builder makes both public, while
 * the class keeps them package-private.
 */
package com.galdenix.twitter.binding.direct_messages;

public final class QuickReplyResponse {
    public static final class QuickReplyResponseBuilder<N extends Object> {

        public String type;
        public String metadata;

    }

    String type;
    String metadata;

    public QuickReplyResponse(String type, String metadata) {
        this.type = type;
        this.metadata = metadata;
    }
}
