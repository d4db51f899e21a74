/*
 * Checks that InlineAdInjectionPosHandler, given text without tags, puts an ad at 90% just after a
 * nearby space.
 */
package com.garrotor.advert.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InlineAdInjectionPosHandlerTest {

	@Test
	public void anAdAt90PercentOfAPageWithoutTagsGoesAfterTheNearestSpace() {
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			html.append("word ");
		}
		// 300 characters: the first space in the window around 90% ends at 260.
		assertEquals(260, new InlineAdInjectionPosHandler(html.toString()).getInjectionPositionForPercentage(90));
	}
}
