package com.bridatra.touiteur.columns;

import com.belletec.logutils.FLoggerWrapTagged;
import com.bridatra.touiteur.log.TouiteurLog;

/**
 * Logs of the columns' state, in the same file as the other logs.
 */
public final class ColumnLog {

	/**
	 * The "PlumeColumn" tag marks the column lines in the log shared through
	 * TouiteurLog.getLogger().
	 */
	public static final FLoggerWrapTagged column = new FLoggerWrapTagged(TouiteurLog.getLogger(), "PlumeColumn");

	private ColumnLog() {
	}
}
