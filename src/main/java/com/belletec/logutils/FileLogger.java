/*
 * Appends timestamped lines to a log file and drops levels below the configured one. Once the file
 * passes a byte limit, it rotates the file and keeps one older file. The constructor creates the
 * folder and the file up front and throws IOException if it cannot. FLog calls write, which
 * reopens the file in append mode for each line.
 */
package com.belletec.logutils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines into {@code <name>.log} in a folder; when the file grows past the maximum size
 * it is renamed to {@code <name>.log.1} and a new file is started.
 */
public class FileLogger {

    private final File file;
    private final File previous;
    /**
     * V is the lowest level, so by default every message is written.
     */
    private FLogLevel logLevel = FLogLevel.V;
    /**
     * The limit is in bytes and is checked before each write, so the file can exceed it by one
     * entry.
     */
    private long maxFileSize = 100000L;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(File folder, String name) throws IOException {
        if (folder == null) throw new IOException("no folder for " + name);
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("can't create " + folder);
        this.file = new File(folder, name + ".log");
        this.previous = new File(folder, name + ".log.1");
        if (!file.exists() && !file.createNewFile()) throw new IOException("can't create " + file);
    }

    public void setLogLevel(FLogLevel level) {
        this.logLevel = level;
    }

    public void setMaxFileSize(long maxSize) {
        this.maxFileSize = maxSize;
    }

    public File getFile() {
        return file;
    }

    synchronized void write(FLogLevel level, String tag, String msg, Throwable tr) {
        if (level.compareTo(logLevel) < 0) return;
        if (file.length() > maxFileSize) {
            // The previous file is deleted before the rename, so only one older file is kept.
            previous.delete();
            file.renameTo(previous);
        }
        // Opening in append mode for each line means a file that was just renamed away is
        // recreated by this write. Try-with-resources closes the writer.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(dateFormat.format(new Date()) + ' ' + level + '/' + tag + ": " + msg);
            if (tr != null) out.println(Log.getStackTraceString(tr));
        } catch (IOException e) {
            // A write failure only produces an Android warning, and the caller carries on.
            Log.w("FileLogger", "can't write to " + file, e);
        }
    }
}
