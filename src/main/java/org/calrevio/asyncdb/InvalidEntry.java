package org.calrevio.asyncdb;

/**
 * A stored row that can't be turned into an item. Its select arguments go with the element
 * handler's select clause to find the row and delete it.
 */
public interface InvalidEntry {
	/**
	 * Arguments for the placeholders of the select clause given no item.
	 */
	String[] getSelectArgs();
}
