/*
 * Tagged logger that wraps a new LogInFile with the given tag, for code that expects a tophe
 * LoggerTagged.
 */
package com.bridatra.touiteur.log;

import co.tophe.log.LoggerTagged;

import com.belletec.logutils.FLoggerWrapTagged;

public class SimpleLogger extends FLoggerWrapTagged implements LoggerTagged {

    public SimpleLogger(String tag) {
        super(new LogInFile(), tag);
    }

}
