/*
 * Inbox thread record whose JSON key names sit in constants. Its fields hold participants,
 * senders, messages, counts, a snippet and the last update time, and toTouitFacebook turns it into
 * a touit.
 */
package com.bridatra.socialapi.facebook;

import com.bridatra.socialapi.StringUrlSpan;

import java.util.ArrayList;
import java.util.Date;

public class FacebookInboxMessage {
    public static final String KEYWORD_FORMER_PARTICIPANTS = "former_participants";

    public static final String KEYWORD_ID = "id";

    public static final String KEYWORD_MESSAGECOUNT = "message_count";

    public static final String KEYWORD_MESSAGES = "messages";

    public static final String KEYWORD_PARTICIPANTS = "participants";

    public static final String KEYWORD_SENDERS = "senders";

    public static final String KEYWORD_SNIPPET = "snippet";

    public static final String KEYWORD_UNREADCOUNT = "unread_count";

    public static final String KEYWORD_UPDATEDTIME = "updated_time";

    public ArrayList<Participant> former_participants;
    public String id;
    public int messageCount;
    public ArrayList<FacebookMessage> messages;
    public ArrayList<Participant> participants;
    public ArrayList<Participant> senders;
    public String snippet;
    public ArrayList<String> tags;
    public int unreadCount;
    public Date updatedTime;

    /**
     * Person in a thread, with JSON key names for email, id and name.
     */
    public static class Participant {
        public static final String KEYWORD_EMAIL = "email";

        public static final String KEYWORD_ID = "id";

        public static final String KEYWORD_NAME = "name";

        public String email;
        public String id;
        public String name;
    }

    public FacebookInboxMessage(String id) {
        this.id = id;
    }

    public TouitFacebook toTouitFacebook(FacebookAccount account) {
        // Takes the last entry in senders as the touit sender, the snippet as text and updatedTime
        // in milliseconds. Senders must be non-null and non-empty and updatedTime non-null,
        // otherwise this throws.
        return new TouitFacebook(account, id, 7, new StringUrlSpan(snippet, null), senders.get(senders.size() - 1),
                updatedTime.getTime());
    }
}
