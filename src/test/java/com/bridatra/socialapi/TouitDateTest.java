package com.bridatra.socialapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouitDateTest {

	/** created_at of a tweet and created_time of a Facebook post, read as UTC whatever the device. */
	@Test
	public void networkDatesAreReadInUtc() {
		// Both strings carry a +0000 offset, so the millis hold whatever the device's time zone.
		assertEquals(1219842525000L, DateUtil.getDate(DateUtil.DATE_FORMAT_TWITTER, "Wed Aug 27 13:08:45 +0000 2008", true).getTime());
		assertEquals(1282936962000L, DateUtil.getDate(DateUtil.DATE_FORMAT_FACEBOOK, "2010-08-27T19:22:42+0000", false).getTime());
	}

	@Test
	public void anUnreadableDateGivesNoDate() {
		// A string the format can't read gives null, not an exception.
		assertNull(DateUtil.getDate(DateUtil.DATE_FORMAT_TWITTER, "yesterday", false));
	}
}
