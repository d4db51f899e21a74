/*
 * Writes DMQueueRecord rows into a DMsTable on the test application and reads them back through a
 * DMCursor. The first test stores pages for two accounts with NEW, DONE and IN_PROGRESS states,
 * and DMsSelection("12345") must return only that account's NEW page. The second queues the same
 * account and cursor twice and expects a single row carrying the later timestamp.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMsQueueTest {

	@Test
	public void onlyTheAccountsPendingPagesAreReadBack() {
		DMsTable table = new DMsTable(RuntimeEnvironment.getApplication());
		assertNotNull(table.addItem(new DMQueueRecord(1000L, "12345", "-1", DMQueueItem.TaskStatus.NEW)));
		assertNotNull(table.addItem(new DMQueueRecord(1001L, "12345", "page2", DMQueueItem.TaskStatus.DONE)));
		assertNotNull(table.addItem(new DMQueueRecord(1002L, "12345", "page3", DMQueueItem.TaskStatus.IN_PROGRESS)));
		assertNotNull(table.addItem(new DMQueueRecord(1003L, "777", "-1", DMQueueItem.TaskStatus.NEW)));

		// Ordering by the table's _id gives a fixed row order, and the cast to DMCursor provides
		// the typed getters used below.
		DMCursor cursor = (DMCursor) table.queryItems(DMsColumns.PROJECTION, new DMsSelection("12345"), "dm_tasks_queue_table._id", null);
		try {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("12345", cursor.getAccount());
			assertEquals("-1", cursor.getNextCursor());
			assertEquals(1000L, cursor.getTimestamp());
			assertEquals(DMQueueItem.TaskStatus.NEW, cursor.getStatus());
		} finally {
			cursor.close();
		}
	}

	@Test
	public void queueingTheSamePageAgainReplacesIt() {
		DMsTable table = new DMsTable(RuntimeEnvironment.getApplication());
		table.addItem(new DMQueueRecord(1000L, "12345", "-1", DMQueueItem.TaskStatus.NEW));
		table.addItem(new DMQueueRecord(2000L, "12345", "-1", DMQueueItem.TaskStatus.NEW));

		DMCursor cursor = (DMCursor) table.queryItems(DMsColumns.PROJECTION, new DMsSelection("12345"), "dm_tasks_queue_table._id", null);
		try {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals(2000L, cursor.getTimestamp());
		} finally {
			cursor.close();
		}
	}
}
