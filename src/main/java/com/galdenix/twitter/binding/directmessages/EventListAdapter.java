/*
 * Gson read-only adapter for a page of direct message events. read expects a top-level object,
 * takes its events array and next_cursor string, and skips every other field before returning an
 * EventsPage. Each array element is parsed by a fresh EventReader bound to the same account.
 */
package com.galdenix.twitter.binding.directmessages;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.galdenix.twitter.binding.direct_messages.Event;
import com.galdenix.twitter.binding.direct_messages.EventsPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class EventListAdapter extends ReadOnlyTypeAdapter {

	protected final TwitterAccount account;
	
	public EventListAdapter(TwitterAccount account) {
		this.account = account;
	}

	/**
	 * beginArray throws IllegalStateException if the value is not an array. An empty array gives
	 * an empty list, while a missing events field leaves the page's events null.
	 */
	private List<Event> readEvents(JsonReader jsonReader) throws IOException {
	    List<Event> dms = new ArrayList<>();
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			EventReader eventReader = new EventReader(this.account);
			dms.add(eventReader.readEvent(jsonReader));
		}
		jsonReader.endArray();
		return dms;
	}

	@Override
	public final Object read(JsonReader jsonReader) throws IOException {
		EventsPage.EventsPageBuilder eventsPageBuilder = new EventsPage.EventsPageBuilder<>();

		// we need a notnull account for TimeStampedTouit
		if (this.account == null)
			throw new NullPointerException("we need an account to create a TimeStampedTouit");

		eventsPageBuilder.account = this.account.getUser();
		// A root that is not an object yields a page whose cursor and events are both null.
		if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
			jsonReader.beginObject();
			while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
				if (jsonReader.peek().equals(JsonToken.NAME)) {
					String name = jsonReader.nextName();
					switch (name) {
						case "events":
							eventsPageBuilder.events = this.readEvents(jsonReader);
							break;
						case "next_cursor":
							// nextString also accepts a numeric cursor and returns its digits as
							// text.
							eventsPageBuilder.cursor = jsonReader.nextString();
							break;
						default:
							jsonReader.skipValue();
							break;
					}
				}
			}
			jsonReader.endObject();
		}
		return new EventsPage(eventsPageBuilder.cursor, eventsPageBuilder.events);
	}
}
