/*
 * Robolectric tests of loaded touit lists. They cover the order of a built page under each sort
 * order, the indices after one touit is replaced, a paged list parcelled and restored with its
 * has-more flag, and where a Facebook post without an id lands. sorted builds five tweets from
 * (id, date) pairs and returns their ids in the built order.
 */
package com.bridatra.socialapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.facebook.UserFacebook;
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

	/**
	 * One user is both the account and the sender of every tweet.
	 */
	private static final UserTwitter ME = new UserTwitter(1L, "standin", null, null);

	private static List<Long> sorted(TouitList.SortOrder order) {
		LoadedTouitsInMemory.Builder<Object> builder = new LoadedTouitsInMemory.Builder<Object>(order);
		// a retweet (id 30) of an old tweet lists at its own date; id 25 has no known date
		long[][] touits = { { 10, 1000 }, { 30, 3000 }, { 20, 2000 }, { 25, 0 }, { 21, 2000 } };
		for (long[] t : touits)
			builder.addTouit(new TouitTweet.Builder(ME, 1, t[0]).setSender(ME).setCreateDate(t[1]).build());
		List<Long> ids = new ArrayList<Long>();
		for (TimeStampedTouit<Object> t : builder.buildWith(null))
			ids.add(((TouitTweet) (Object) t).getLongId());
		return ids;
	}

	@Test
	public void newerFirstByDateThenByIdAndRefreshStartById() {
		// Newer first orders by date, descending, and by descending id on equal dates (21 before
		// 20 at 2000). The undated 25 lands between 30 and 21, in its id order.
		assertEquals(List.of(30L, 25L, 21L, 20L, 10L), sorted(TouitList.SortOrder.NEWER_FIRST));
		// The refresh-start order is the exact reverse of newer first.
		assertEquals(List.of(10L, 20L, 21L, 25L, 30L), sorted(TouitList.SortOrder.NEWER_LAST_REFRESH_START));
		// No sort keeps the insertion order.
		assertEquals(List.of(10L, 30L, 20L, 25L, 21L), sorted(TouitList.SortOrder.SORT_NONE));
	}

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void aReplacedTouitLeavesTheOtherTouitsAtTheirPlaces() throws Exception {
		LoadedTouitsInMemory.Builder<Object> builder = new LoadedTouitsInMemory.Builder<Object>(TouitList.SortOrder.NEWER_FIRST);
		// Ids 1 to 3 dated 1000 to 3000, so newer first lists 3, 2, 1.
		for (long id = 1; id <= 3; id++)
			builder.addTouit(new TouitTweet.Builder(ME, 1, id).setSender(ME).setCreateDate(id * 1000).build());
		LoadedTouits list = builder.buildWith(null);
		TimeStampedTouit edited = new TouitTweet.Builder(ME, 1, 2).setSender(ME).setCreateDate(2000).build();
		// Replaces id 2 with a copy of the same date: it keeps index 1 and its neighbors keep 0
		// and 2.
		LoadedTouits replaced = new LoadedTouitsReplaced.Builder(list, edited.getId(), edited).build(list);
		assertEquals(1, replaced.getTouitIndex(edited.getId(), ExactPositionStrategy.INSTANCE, null));
		assertEquals(0, replaced.getTouitIndex(((TouitTweet) list.get(0)).getId(), ExactPositionStrategy.INSTANCE, null));
		assertEquals(2, replaced.getTouitIndex(((TouitTweet) list.get(2)).getId(), ExactPositionStrategy.INSTANCE, null));
	}

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void aListRestoredFromItsSavedStateKeepsItsEndAndItsNextPage() {
		LoadedTouitsPaged.Builder paged = new LoadedTouitsPaged.Builder(new LoadedTouitsInMemory.Builder<Object>(TouitList.SortOrder.NEWER_FIRST));
		// The page after the first, which the restored builder must report as page 2.
		paged.setLoadMorePage(ListPagingInteger.getFirstPage().nextPage());
		LoadedTouitsHasMore.Builder hasMore = new LoadedTouitsHasMore.Builder(paged);
		hasMore.setHasMore(false);
		Parcel parcel = Parcel.obtain();
		// Round trip through a Parcel: write it, rewind to 0, read it with the test's class
		// loader.
		parcel.writeParcelable(hasMore.build(null).toParcelable(), 0);
		parcel.setDataPosition(0);
		LoadedTouits.Builder restored = parcel.readParcelable(getClass().getClassLoader());
		assertFalse(restored.hasMore());
		// After restoring, the paged builder is found inside the has-more wrapper.
		LoadedTouitsPaged.Builder restoredPaged = (LoadedTouitsPaged.Builder) restored.findLoadedTouitsBuilderByClass(LoadedTouitsPaged.Builder.class);
		assertEquals(2, ((ListPagingInteger) restoredPaged.getLoadMorePage()).page);
	}

	/** A Facebook post read without an id (PostAdapter leaves it unset) sorts and compares with the others. */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void aPostWithoutAnIdListsAfterThePostsWithOne() {
		UserFacebook me = new UserFacebook("100001", "Stand-in User", null);
		// The anonymous subclass reaches the no-argument constructor, so the id stays unset.
		TouitFacebook.Builder noIdBuilder = new TouitFacebook.Builder() {};
		noIdBuilder.setAccount(me);
		TimeStampedTouit noId = noIdBuilder.setSender(me).build();
		TimeStampedTouit other = new TouitFacebook.Builder(me, TouitFacebook.TOUIT_FB_HOME, "100001_1", 1000).setSender(me).build();
		LoadedTouitsInMemory.Builder<Object> builder = new LoadedTouitsInMemory.Builder<Object>(TouitList.SortOrder.NEWER_FIRST);
		builder.addTouit(noId);
		builder.addTouit(other);
		List<Object> sorted = new ArrayList<Object>();
		for (TimeStampedTouit<Object> t : builder.buildWith(null))
			sorted.add(t);
		// The dated post comes first and the post without an id last.
		assertEquals(List.of(other, noId), sorted);
		assertFalse(noId.equals(other));
	}
}
