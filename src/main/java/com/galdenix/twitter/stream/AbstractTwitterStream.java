/*
 * Base for a streaming connection that reads on its own thread, while subclasses supply the HTTP
 * stream through openStream and handle each event through handleEvent. connect starts a thread
 * running the shared streamRunnable when none is live. disconnect works on a separate short-lived
 * thread: it takes the connection and source out of the fields under this object's lock,
 * interrupts the stream thread, and then closes the source outside the lock. streamThread,
 * connection, source and exceptionHandler are guarded by synchronizing on this instance, but
 * listener is not.
 */
package com.galdenix.twitter.stream;

import co.tophe.HttpStream;
import co.tophe.TopheException;
import co.tophe.log.LoggerTagged;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.bridatra.net.result.Result;
import com.bridatra.socialapi.LogManager;
import com.bridatra.socialapi.BasicLoggerTagged;
import com.bridatra.socialapi.stream.SocialStream;
import com.bridatra.socialapi.stream.StreamExceptionHandler;
import com.bridatra.socialapi.stream.StreamListener;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.ErrorReporter;
import com.galdenix.twitter.TwitterClient;

import java.io.IOException;

import okio.BufferedSource;

public abstract class AbstractTwitterStream implements SocialStream<TwitterNetwork> {

    public static final LoggerTagged LOGGER =
            new BasicLoggerTagged("PlumeStream");

    public StreamListener<TwitterNetwork> listener;
    public PlumeStreamListener<TwitterNetwork> plumeListener;
    Thread streamThread;
    HttpStream connection;
    BufferedSource source;
    StreamExceptionHandler<TwitterNetwork> exceptionHandler;
    /**
     * The same runnable instance, built with this stream, is handed to every thread that connect
     * creates.
     */
    private final Runnable streamRunnable = new UserStreamRunnable(this);
    final TwitterClient client;

    AbstractTwitterStream(TwitterClient client) {
        this.client = client;
    }

    @Override
    public final void unregisterListener(StreamListener<TwitterNetwork> listener) {
        // Compares by identity. A different listener is only logged, and the current one stays
        // registered.
        if (listener == this.listener) {
            this.listener = null;
        } else {
            LogManager.getLogger().w("PlumeSocial", "Trying to remove a different stream listener " + listener);
        }
    }

    @Override
    public final synchronized void setExceptionHandler(StreamExceptionHandler<TwitterNetwork> exceptionHandler) {
        // Replaces any existing handler. An earlier handler is logged as an error but is still
        // overwritten.
        if (this.exceptionHandler != null)
            LogManager.getLogger().e("PlumeSocial", "Trying to set a different stream exception handler " + exceptionHandler + " from " + this.exceptionHandler);
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public final synchronized void clearExceptionHandler(StreamExceptionHandler<TwitterNetwork> exceptionHandler) {
        // Clears the handler only when the same instance is passed in. A mismatch with a set
        // handler is logged, and when no handler is set the call does nothing.
        if (exceptionHandler == this.exceptionHandler) {
            this.exceptionHandler = null;
        } else if (this.exceptionHandler != null) {
            LogManager.getLogger().wtf("PlumeSocial", "Trying to remove a different stream exception handler " + exceptionHandler + " from " + this.exceptionHandler);
        }
    }

    @Override
    public final synchronized boolean isConnected() {
        // An interrupted thread counts as disconnected even before it ends, which is the same test
        // connect uses to decide whether to start a new thread.
        return streamThread != null && !streamThread.isInterrupted();
    }

    @Override
    public final synchronized void connect() {
        if (LOGGER != null) LOGGER.v(this + " connect stream thread:" + streamThread);
        // Starts a thread only when none exists or the last one was interrupted, so repeated calls
        // while connected do nothing. The thread name ends in this object's hash code in hex; for
        // example, a hash of 255 gives "ff".
        if (streamThread == null || streamThread.isInterrupted()) {
            streamThread = new Thread(streamRunnable, "UserStream " + client.twitter.getUser().getUserName() + " " + Integer.toHexString(hashCode()));
            streamThread.start();
        }
    }

    @Override
    public final void disconnect() {
        // The work runs on a new thread, so the caller does not wait for the lock or for the
        // source to close.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                BufferedSource closeSource = null;
                synchronized (AbstractTwitterStream.this) {
                    if (LOGGER != null)
                        LOGGER.d(AbstractTwitterStream.this + " disconnect stream "
                                + streamThread + " connection:" + connection);
                    if (streamThread == null || streamThread.isInterrupted()) {
                        // nothing to disconnect
                    } else {
                        // The fields are cleared while the lock is held, so a concurrent connect
                        // or isConnected sees no thread and connect may start a fresh one.
                        HttpStream closeStream = connection;
                        connection = null;
                        closeSource = source;
                        source = null;
                        streamThread.interrupt();
                        streamThread = null;
                    }
                }
                // Closing happens after the lock is released, so a slow close cannot hold up
                // connect or isConnected.
                if (closeSource != null) {
                    try {
                        // The stream thread may still be reading while the source closes.
                        // IOException, ArrayIndexOutOfBoundsException and NullPointerException are
                        // ignored here, while IllegalStateException and IllegalArgumentException
                        // are reported.
                        closeSource.close();
                    } catch (IOException ignore) {
                        // it's ok, we closed the connection
                    } catch (IllegalStateException ignore) {
                        ErrorReporter.report(AbstractTwitterStream.class, "Okio IllegalStateException", ignore);
                    } catch (ArrayIndexOutOfBoundsException ignore) {
                        // it's ok, we closed the connection
                    } catch (NullPointerException ignore) {
                        // it's ok, we closed the connection
                    } catch (IllegalArgumentException ignore) {
                        ErrorReporter.report(AbstractTwitterStream.class, "Okio IllegalArgumentException", ignore);
                    }
                }
            }
        }, "Disconnect " + this).start();
    }

    /**
     * The subclass supplies the HTTP stream to read from.
     */
    protected abstract Result<HttpStream> openStream() throws TopheException;

    /**
     * The subclass handles one event by its type and reads the event body from the given reader.
     */
    protected abstract void handleEvent(String eventType, JsonReader jsonReader) throws IOException;

    /**
     * The constants are declared in the order of their trailing numbers, so ordinal() equals that
     * number; for example, Stall is 4.
     */
    enum DisconnectReason {
        Unknown, // 0
        Shutdown, // 1
        DuplicateStream, // 2
        ControlRequest, // 3
        Stall, // 4
        Normal, // 5
        TokenRevoked, // 6
        AdminLogout, // 7
        Internal, // 8
        MaxMessageLimit, // 9
        StreamException, // 10
        BrokenStall, // 11
        ShedLoad // 12
    }

    /**
     * Gson fills these fields from the JSON keys named in SerializedName, and it can use the
     * private no-argument constructor through reflection.
     */
    static class DisconnectEvent {

        @SerializedName("stream_name")
        String streamName;

        @SerializedName("code")
        int code;

        @SerializedName("reason")
        String reason;

        private DisconnectEvent() {}
    }

    /**
     * Holds only the event name, which is read from the "event" key.
     */
    static class StreamEvent {
        @SerializedName("event")
        String eventName;

        private StreamEvent() {}
    }
}
