package com.garrotor.advert.internal.mraidtools;

/**
 * Progress of a download: bytes read so far out of the total length (-1 when unknown).
 */
public class ProgressUpdate {
    /**
     * The fields are doubles, so current / totalLength divides without integer truncation, e.g.
     * 512 / 2048 = 0.25. Check for -1 before dividing.
     */
    private final double totalLength;
    private final double current;
    private final String host;
    private final String fileName;

    public ProgressUpdate(double totalLength, double current, String host, String fileName) {
        this.totalLength = totalLength;
        this.current = current;
        this.host = host;
        this.fileName = fileName;
    }

    public double getTotalLength() {
        return totalLength;
    }

    public double getCurrent() {
        return current;
    }

    public String getHost() {
        return host;
    }

    public String getFileName() {
        return fileName;
    }
}
