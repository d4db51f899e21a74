/*
 * Marks an outbox row whose account key matches no registered account; getSelectArgs returns its
 * row id as the only argument.
 */
package com.bridatra.touiteur.outbox;

import org.calrevio.asyncdb.InvalidEntry;

final class BogusAccountEntry implements InvalidEntry {
	final int itemId;
	final OutemElementHandler handler;

	BogusAccountEntry(OutemElementHandler handler, int id) {
		this.handler = handler;
		this.itemId = id;
	}

	@Override
	public String[] getSelectArgs() {
		return new String[] {String.valueOf(itemId)};
	}

}
