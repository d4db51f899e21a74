/*
 * Attaches user objects to the sender and recipient ids of each message_create event, looking them
 * up in the shared PeerCache for the Twitter network. The page is changed in place and the same
 * object is returned, so the call can be chained before conversion.
 */
package com.galdenix.twitter.binding.directmessages;

import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.PeerCache;
import com.galdenix.twitter.binding.direct_messages.Event;
import com.galdenix.twitter.binding.direct_messages.EventsPage;
import com.galdenix.twitter.binding.direct_messages.MessageCreate;
import com.galdenix.twitter.binding.direct_messages.message_create.Target;

public final class DirectMessageResolver {

    public static EventsPage resolveAccounts(EventsPage page) {
        if (page!=null && page.events!=null) {
            for (Event event: page.events) {
                MessageCreate create = event.messageCreate;
                if (create==null)
                    continue;
                String senderId = create.senderId;
                String targetId = null;
                Target target = create.target;
                if (target!=null) {
                    targetId = target.recipientId;
                }
                // A missing sender id or target leaves the matching user field as it was instead
                // of clearing it.
                if (senderId!=null) {
                    create.sender = PeerCache.getInstance().getUserById(TwitterNetwork.class, senderId);
                }
                if (targetId!=null) {
                    create.recipient = PeerCache.getInstance().getUserById(TwitterNetwork.class, targetId);
                }
            }
        }
        return page;
    }

}
