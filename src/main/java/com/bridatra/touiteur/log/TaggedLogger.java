/*
 * Gives tophe's LoggerTagged interface a new FirebaseLogger per instance, bound to one fixed tag.
 */
package com.bridatra.touiteur.log;

import co.tophe.log.LoggerTagged;

import com.belletec.logutils.FLoggerWrapTagged;

public final class TaggedLogger extends FLoggerWrapTagged implements LoggerTagged {
    public TaggedLogger(String loggerTag) {
        super(new FirebaseLogger(), loggerTag);
    }
}
