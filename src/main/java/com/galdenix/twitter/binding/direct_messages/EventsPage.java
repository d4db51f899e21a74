/*
 * Holds one page of direct-message events with the cursor that continues the listing; the
 * constructor keeps the passed list and cursor without copying them.
 */
package com.galdenix.twitter.binding.direct_messages;

import com.bridatra.socialapi.User;

import java.util.List;

public class EventsPage {
    public static final class EventsPageBuilder<N extends Object> {

        public String cursor;
        public List<Event> events;
        public User<N> account;

    }

    public List<Event> events;
    public String cursor;

    public EventsPage(String nextCursor, List<Event> events) {
        this.cursor = nextCursor;
        this.events = events;
    }
}
