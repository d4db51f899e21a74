package com.belletec.logutils;

/**
 * Tagged logger on the plain {@link FLogger}.
 */
public class FLoggerTagged extends FLoggerWrapTagged {

    public FLoggerTagged(String tag) {
        // Each tagged logger gets a new FLogger of its own.
        super(new FLogger(), tag);
    }
}
