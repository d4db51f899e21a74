package com.bridatra.touiteur;

/**
 * The receiving object will be notified when the last read item of a written column has been saved successfully
 *
 */
public interface LastViewedReceiver {
	/**
	 * The last read position of the column was written
	 * @param columnWritten
	 * @param columnLastViewed
	 * @param success
	 */
	public void writtenColumnLastViewed(final ColumnView columnWritten, final RestorableTouitPos columnLastViewed, final boolean success);
	
	/**
	 * The object was notified of the last read position of the column
	 * @param columnReceived
	 * @param columnLastViewed
	 */
	public void receivedColumnLastViewed(final ColumnView columnReceived, final RestorableTouitPos columnLastViewed);
}
