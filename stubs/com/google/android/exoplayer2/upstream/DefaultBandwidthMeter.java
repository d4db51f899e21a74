/*
 * Stand-in for ExoPlayer's DefaultBandwidthMeter (exoplayer 2.x is not served by the registry):
 * a transfer listener that adds up the bytes it is told of; there is no player to estimate for.
 */
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements TransferListener<Object> {

    private long bytesTransferred;

    public synchronized void onBytesTransferred(Object source, int bytes) {
        bytesTransferred += bytes;
    }

    public synchronized long getBytesTransferred() {
        return bytesTransferred;
    }
}
