/*
 * File logger named Plume, stored in the app's internal files directory; construction may throw
 * IOException.
 */
package com.bridatra.touiteur.log;

import android.content.Context;

import com.belletec.logutils.FileLogger;

import java.io.IOException;

public final class PlumeFileLogger extends FileLogger {
    public PlumeFileLogger(Context ctx) throws IOException {
        super(ctx.getFilesDir(), "Plume");
    }
}
