/*
 * Marks a Facebook-account outbox row that has a recipient but no spam or favorite marker;
 * getSelectArgs returns its row id as the only argument.
 */
package com.bridatra.touiteur.outbox;

import org.calrevio.asyncdb.InvalidEntry;

final class BogusRecipientEntry implements InvalidEntry {
	final int itemId;
	final OutemElementHandler handler;

	BogusRecipientEntry(OutemElementHandler handler, int id) {
		this.handler = handler;
		this.itemId = id;
	}

	@Override
	public String[] getSelectArgs() {
		return new String[] {String.valueOf(itemId)};
	}

}
