/*
 * Singleton OutOfMemoryHandler whose callback forwards each error to the static handleOutOfMemory.
 */
package com.bridatra.touiteur;

public class OOMHandler implements OutOfMemoryHandler {

	static public final OOMHandler instance = new OOMHandler();

	private OOMHandler() {
	}

	static public void handleOutOfMemory(OutOfMemoryError e) {
	}

	@Override
	public void onOutOfMemoryError(OutOfMemoryError e) {
		handleOutOfMemory(e);
	}
}
