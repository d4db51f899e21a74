/*
 * Groups the user mentions, URLs and hashtags of a message; each list is null until set, and
 * MessageDataAdapter creates one only when it meets a first entry of that kind.
 */
package com.galdenix.twitter.binding.direct_messages.message_create.message_data;

import com.galdenix.twitter.HashtagEntity;
import com.galdenix.twitter.UrlEntity;
import com.galdenix.twitter.UserSummary;

import java.util.List;

public final class MessageEntities {
    public List<UserSummary> userMentions;
    public List<UrlEntity> urls;
    public List<HashtagEntity> hashtags;
}
