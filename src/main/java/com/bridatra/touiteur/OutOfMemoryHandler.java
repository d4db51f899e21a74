package com.bridatra.touiteur;

/**
 * Hook to handle OutOfMemoryError
 *
 */
public interface OutOfMemoryHandler {
	/**
	 * Called when an OutOfMemoryError is caught and handled.
	 * @param e
	 */
	public void onOutOfMemoryError(OutOfMemoryError e);

	/**
	 * Hands a caught OutOfMemoryError to the application's handler.
	 */
	public static void handle(OutOfMemoryError e) {
		OOMHandler.instance.onOutOfMemoryError(e);
	}
}
