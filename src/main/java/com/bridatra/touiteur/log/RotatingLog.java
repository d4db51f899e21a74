/*
 * FileLogger set up with the app's private files directory and the name "Plume"; construction can
 * throw IOException.
 */
package com.bridatra.touiteur.log;

import android.content.Context;

import com.belletec.logutils.FileLogger;

import java.io.IOException;

public class RotatingLog extends FileLogger {
    public RotatingLog(Context context) throws IOException {
        super(context.getFilesDir(), "Plume");
    }
}
