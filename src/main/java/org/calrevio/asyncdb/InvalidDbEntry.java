package org.calrevio.asyncdb;

/**
 * Thrown while reading a row that can't be turned into an item, carrying what is needed to remove
 * that row from its source.
 */
public class InvalidDbEntry extends Exception {
	private static final long serialVersionUID = 7206286624914720530L;

	/**
	 * What the source needs to find and delete the unreadable row after the read.
	 */
	private final InvalidEntry invalidEntry;

	public InvalidDbEntry(InvalidEntry invalidEntry) {
		this.invalidEntry = invalidEntry;
	}

	public InvalidEntry getInvalidEntry() {
		return invalidEntry;
	}
}
