package com.bridatra.touiteur.logging;

import com.belletec.logutils.FLoggerTagged;

/**
 * Traces the read positions the columns store and save, to follow a position that gets lost.
 * Nothing is written unless {@link #logger} is set.
 */
public final class PositionTracer {

	/**
	 * Set it to start tracing; it is read on every call, so a change applies from the next trace.
	 */
	public static FLoggerTagged logger = null;

	private static final PositionTracer INSTANCE = new PositionTracer();

	private PositionTracer() {
	}

	public static PositionTracer getInstance() {
		return INSTANCE;
	}

	/**
	 * @param position the position kept in memory by a column
	 */
	public void traceStored(String position) {
		// The message is only built while a logger is set.
		if (logger != null)
			logger.d("stored " + position);
	}

	/**
	 * @param position the position written for the next start
	 */
	public void traceSaved(String position) {
		if (logger != null)
			logger.d("saved " + position);
	}
}
