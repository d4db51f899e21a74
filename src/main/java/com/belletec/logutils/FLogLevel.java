package com.belletec.logutils;

/**
 * Log levels, from the most verbose to the most severe, so that compareTo orders them by severity.
 */
public enum FLogLevel {
    /**
     * Keep this order: FileLogger drops a line whose level compares below its threshold.
     */
    V,
    D,
    I,
    W,
    E,
    WTF
}
