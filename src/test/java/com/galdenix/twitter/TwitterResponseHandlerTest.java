package com.galdenix.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridatra.http.twitter.TwitterError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The forms of a Twitter error body and the codes read from them.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterResponseHandlerTest {

	private static TwitterError error(String json) throws Exception {
		// A Builder with no request is enough here, since only the body is read.
		return TwitterResponseHandler.extractError(new JSONObject(json.replace('\'', '"')), new TwitterError.Builder(null));
	}

	@Test
	public void eachErrorFormGivesItsCodeAndMessage() throws Exception {
		// With several errors, only the first one's code and message are kept.
		TwitterError e = error("{'errors':[{'code':88,'message':'Rate limit exceeded'},{'code':1,'message':'other'}]}");
		assertEquals(88, e.errorCode);
		assertEquals("Rate limit exceeded", e.errorMessage);
		// a known message without a code gets the code of its string form
		assertEquals(135, error("{'errors':[{'message':'Timestamp out of bounds.'}]}").errorCode);
		// "errors" as a plain string
		e = error("{'errors':'Status is a duplicate.'}");
		assertEquals(187, e.errorCode);
		assertEquals("Status is a duplicate.", e.errorMessage);
		// "error" as a string, and as an object
		assertEquals(63, error("{'error':'Your account is suspended'}").errorCode);
		e = error("{'error':{'message':'Not authorized'}}");
		// The object form carries no code, so the code is 0 while the message is kept.
		assertEquals(0, e.errorCode);
		assertEquals("Not authorized", e.errorMessage);
		// With neither "errors" nor "error" the result is null, not an empty error.
		assertNull(error("{'message':'no error key'}"));
	}
}
