package com.bridatra.touiteur.columns;

import com.belletec.logutils.FLoggerTagged;

/**
 * Debug log of the columns, off (null) in the released app.
 */
public final class ColumnDebug {
	/**
	 * Always null here, so every caller must test it before logging.
	 */
	public static final FLoggerTagged logger = null;

	private ColumnDebug() {
	}
}
