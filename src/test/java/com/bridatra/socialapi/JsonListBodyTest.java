/*
 * Feeds GsonBody.asList(Place.class) an in-memory HttpResponse whose body is a JSON array of two
 * objects. It checks that the result has one Place per object, kept in array order, with string
 * and long fields filled.
 */
package com.bridatra.socialapi;

import static org.junit.Assert.assertEquals;

import com.bridatra.socialapi.request.GsonBody;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import co.tophe.HttpResponse;

import org.junit.Test;

/**
 * An API answer holding a JSON array is read as a list of typed elements (trend places, list members...).
 */
public class JsonListBodyTest {

	/**
	 * Its field names match the JSON keys, which is what Gson maps by.
	 */
	static class Place {
		String name;
		long woeid;
	}

	@Test
	public void anArrayAnswerIsReadAsTypedElements() throws Exception {
		final byte[] body = "[{\"name\":\"Paris\",\"woeid\":615702},{\"name\":\"Lyon\",\"woeid\":609125}]".getBytes(StandardCharsets.UTF_8);
		// Only getContentStream carries data; the other members return a fixed 200 status, a JSON
		// content type and no headers.
		HttpResponse response = new HttpResponse() {
			@Override public int getResponseCode() { return 200; }
			@Override public String getResponseMessage() { return "OK"; }
			@Override public String getContentType() { return "application/json; charset=utf-8"; }
			@Override public String getHeaderField(String name) { return null; }
			@Override public Map<String, List<String>> getHeaderFields() { return Collections.emptyMap(); }
			@Override public InputStream getContentStream() { return new ByteArrayInputStream(body); }
			@Override public void disconnect() { }
		};

		List<Place> places = GsonBody.asList(Place.class).transformData(response, null);

		assertEquals(2, places.size());
		// Index 1 is the second array object, which checks that the order is kept.
		assertEquals("Lyon", places.get(1).name);
		assertEquals(615702L, places.get(0).woeid);
	}
}
