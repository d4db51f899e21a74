package com.bridatra.socialapi;

import static org.junit.Assert.assertEquals;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.Touiteur;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The order a loaded page of touits is shown in, for each TouitList sort order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class LoadedTouitsSortTest {

	private static final UserTwitter ME = new UserTwitter(1L, "standin", null, null);

	private static List<Long> sorted(TouitList.SortOrder order) {
		LoadedTouitsInMemory.Builder<Object> builder = new LoadedTouitsInMemory.Builder<Object>(order);
		// a retweet (id 30) of an old tweet lists at its own date; id 25 has no known date
		long[][] touits = { { 10, 1000 }, { 30, 3000 }, { 20, 2000 }, { 25, 0 }, { 21, 2000 } };
		// Each pair is {id, create date}. All are added in this order, which SORT_NONE keeps.
		for (long[] t : touits)
			builder.addTouit(new TouitTweet.Builder(ME, 1, t[0]).setSender(ME).setCreateDate(t[1]).build());
		List<Long> ids = new ArrayList<Long>();
		for (TimeStampedTouit<Object> t : builder.buildWith(null))
			ids.add(((TouitTweet) (Object) t).getLongId());
		return ids;
	}

	@Test
	public void newerFirstByDateThenByIdAndRefreshStartById() {
		// 21 and 20 share date 2000 and are put in id order. 25, dated 0, still lands between 30
		// and 21.
		assertEquals(List.of(30L, 25L, 21L, 20L, 10L), sorted(TouitList.SortOrder.NEWER_FIRST));
		// The refresh start order is ascending by id: 10 through 30.
		assertEquals(List.of(10L, 20L, 21L, 25L, 30L), sorted(TouitList.SortOrder.NEWER_LAST_REFRESH_START));
		assertEquals(List.of(10L, 30L, 20L, 25L, 21L), sorted(TouitList.SortOrder.SORT_NONE));
	}
}
