package com.bridatra.touiteur;

/**
 * Type of stream behavior for a column in current app status
 */
public enum StreamStatus {
	/** stream is offline */
	OFFLINE,
	/** stream is online */
	STREAM_ONLINE,
	/** stream is connecting */
	STREAM_CONNECTING;
}
