/*
 * Keeps one background thread that opens a streaming HTTP request built by the subclass, reads its
 * newline-delimited JSON and routes each line. Direct messages and tweets go to tweetListener,
 * event lines are parsed and dropped, a disconnect message ends the thread, and any other named
 * message goes to handleNamedMessage. connect, disconnect, isConnected and the reader thread share
 * streamThread, connection and source under the instance lock. When the reader exits, it reports
 * any error to the exception handler, clears the shared state only if it still owns it, and then
 * notifies the listener.
 */
package com.galdenix.twitter.stream;

import android.text.TextUtils;

import co.tophe.HttpException;
import co.tophe.HttpMimeException;
import co.tophe.HttpStream;
import co.tophe.TopheClient;
import co.tophe.TopheException;
import co.tophe.log.LoggerTagged;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.BasicLoggerTagged;
import com.bridatra.socialapi.stream.StreamErrorListener;
import com.bridatra.socialapi.stream.StreamItem;
import com.bridatra.socialapi.stream.StreamListener;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.stream.accounts.StreamManager;
import com.galdenix.twitter.TwitterClient;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

/**
 * Reads a Twitter user stream line by line on a dedicated thread.
 */
public abstract class AbstractUserStream implements StreamItem<TwitterNetwork> {
    /**
     * Every use of this logger first checks it for null, so logging can be switched off by that
     * check alone.
     */
    public static final LoggerTagged log = new BasicLoggerTagged("PlumeStream");

    /**
     * Supplies the account user name for the thread name and the two tweet adapters that parse
     * stream lines.
     */
    final TwitterClient client;

    /**
     * Non-null while a reader thread owns this stream; the reader compares it with itself to tell
     * whether disconnect or a newer connect has replaced it.
     */
    private Thread streamThread;

    /**
     * Published under the lock only after the request succeeds, so disconnect can take and close
     * them from another thread.
     */
    private HttpStream connection;
    private BufferedSource source;

    /**
     * Read on the stream thread without locking; receives both tweets and direct messages.
     */
    public TouitListener<TwitterNetwork> tweetListener;
    /**
     * Gets onStreamUpdate(true) once connected, then onStreamUpdate(false) and onStreamStop when
     * the thread exits.
     */
    public StreamListener<TwitterNetwork> listener;

    private StreamErrorListener<TwitterNetwork> exceptionHandler;

    AbstractUserStream(TwitterClient client) {
        this.client = client;
    }

    /**
     * Compares by identity: a different instance leaves the current listener in place and only
     * logs a warning.
     */
    public final void removeListener(StreamListener<TwitterNetwork> listener) {
        if (listener == this.listener)
            this.listener = null;
        else
            AppLogger.getLogger().w("PlumeSocial", "Trying to remove a different stream listener " + listener);
    }

    /**
     * Always replaces the handler; an error is logged whenever one was already set, even if it is
     * the same instance.
     */
    public synchronized final void setExceptionHandler(StreamErrorListener<TwitterNetwork> exceptionHandler) {
        if (this.exceptionHandler != null)
            AppLogger.getLogger().e("PlumeSocial", "Trying to set a different stream exception handler " + exceptionHandler + " from " + this.exceptionHandler);
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Clears the handler only on an identity match; a mismatch is logged only when a handler is
     * actually set.
     */
    public synchronized final void removeExceptionHandler(StreamErrorListener<TwitterNetwork> exceptionHandler) {
        if (exceptionHandler == this.exceptionHandler)
            this.exceptionHandler = null;
        else if (this.exceptionHandler != null)
            AppLogger.getLogger().wtf("PlumeSocial", "Trying to remove a different stream exception handler " + exceptionHandler + " from " + this.exceptionHandler);
    }

    @Override
    public synchronized final boolean isConnected() {
        // True from connect until disconnect clears the field, the thread is interrupted, or the
        // thread clears the field itself on exit.
        return streamThread != null && !streamThread.isInterrupted();
    }

    @Override
    public synchronized final void connect() {
        if (log != null) log.v(this + " connect stream thread:"+streamThread);
        // Calling connect again while a live thread exists does nothing. A new thread is created
        // only when none exists or the current one was interrupted.
        if (streamThread == null || streamThread.isInterrupted()) {
            streamThread = new Thread(streamRunnable, "UserStream " + client.account.getUser().getUserName()
                    + ' ' + Integer.toHexString(hashCode()));
            streamThread.start();
        }
    }

    @Override
    public final void disconnect() {
        // Returns at once; clearing the state and closing the source run on a separate thread, so
        // the caller never waits on a blocking close.
        Thread closer = new Thread(new Runnable() {
            @Override
            public void run() {
                // the stream is closed on a separate thread
                BufferedSource toClose = null;
                synchronized (AbstractUserStream.this) {
                    if (log != null) log.d(AbstractUserStream.this + " disconnect stream " + streamThread + " connection:" + connection);
                    // Clearing streamThread here makes the reader's owner check fail. The reader's
                    // finally block then leaves connection and source alone instead of closing
                    // them a second time.
                    if (streamThread != null && !streamThread.isInterrupted()) {
                        HttpStream toInterrupt = connection;
                        connection = null;
                        toClose = source;
                        source = null;
                        // The interrupt alone does not stop a blocking read; closing the source
                        // below makes readUtf8LineStrict throw, which the loop turns into the end
                        // of the stream.
                        streamThread.interrupt();
                        streamThread = null;
                    }
                }
                if (toClose != null) {
                    try {
                        // Failures while closing are ignored; only the IllegalStateException and
                        // IllegalArgumentException cases are logged, as warnings.
                        toClose.close();
                    } catch (IOException ignored) {
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                    } catch (NullPointerException ignored) {
                    } catch (IllegalStateException unlike) {
                        PlumeLog.logWarning(AbstractUserStream.class, "Okio IllegalStateException", unlike);
                    } catch (IllegalArgumentException unlike) {
                        PlumeLog.logWarning(AbstractUserStream.class, "Okio IllegalArgumentException", unlike);
                    }
                }
            }
        }, "Disconnect " + this);
        closer.start();
    }

    private final Runnable streamRunnable = new Runnable() {
        @Override
        public void run() {
            // reported to the exception handler once the stream is torn down
            Throwable streamError = null;
            try {
                HttpTwitterRequest<HttpStream> request = createRequest();

                // These headers and the read-timeout config must be set before parseRequest sends
                // the request.
                request.setHeader("Connection", "close");
                request.setHeader("X-Android-Transports", "http/1.1");
                request.setHttpConfig(ReadTimeoutConfig.INSTANCE);
                if (log != null) log.d(AbstractUserStream.this + " connect stream");
                // Blocks until the response arrives. A null result skips the reading loop and goes
                // straight to the finally block with no error recorded.
                final HttpStream connection = TopheClient.parseRequest(request);
                if (connection != null) {
                    final BufferedSource source;
                    synchronized (AbstractUserStream.this) {
                        // If disconnect ran, or a newer connect replaced the thread, while this
                        // request was in flight, the new connection is dropped. The
                        // InterruptedException then ends the thread without reporting an error.
                        if (streamThread != Thread.currentThread()) {
                            try {
                                connection.disconnect();
                            } catch (Throwable ignored) {
                            }
                            throw new InterruptedException("stream disconnected while connecting");
                        }
                        AbstractUserStream.this.connection = connection;
                        // The source is opened inside the lock so that disconnect always sees a
                        // matching connection and source pair.
                        source = Okio.buffer(Okio.source(connection.getInputStream()));
                        AbstractUserStream.this.source = source;
                    }

                    final Gson gson = new GsonBuilder()
                            .create();

                    // A snapshot taken here, so the connected notification goes to the listener
                    // set at this moment.
                    final StreamListener<TwitterNetwork> listener = AbstractUserStream.this.listener;
                    if (log != null) log.d(AbstractUserStream.this + " stream connected listener:" + listener);
                    if (listener != null)
                        listener.onStreamUpdate(AbstractUserStream.this, true);

                    String streamLine;
                    while(true) {
                        try {
                            // Okio throws when the stream ends before a newline or the source is
                            // closed. Both cases become null and end the loop normally, with no
                            // error for the handler.
                            streamLine = source.readUtf8LineStrict();
                        } catch (Exception ignored) {
                            // in case it was closed or interrupted while reading
                            streamLine = null;
                        }

                        if (streamLine == null) {
                            if (log != null) log.d(AbstractUserStream.this + " won't get anything anymore");
                            break;
                        }

                        // Blank lines carry no message and are skipped.
                        if (TextUtils.isEmpty(streamLine))
                            continue;

                        // Tested first, so any line containing the quoted key "direct_message"
                        // anywhere is treated as a direct message. The inner object is
                        // re-serialised by org.json and read with the secondary adapter.
                        if (streamLine.contains("\"direct_message\"")) {
                            JSONObject message = new JSONObject(streamLine);
                            JsonReader reader = new JsonReader(new StringReader(message.optString("direct_message")));
                            TouitTweet dm = client.secondaryTweetAdapter.read(reader);
                            if (log != null) log.v(AbstractUserStream.this + " new stream dm:" + dm);
                            if (tweetListener != null)
                                tweetListener.onTouit(AbstractUserStream.this, dm);
                            continue;
                        }

                        // A fresh reader for each line, shared by the event, tweet and
                        // named-message branches below.
                        JsonReader reader = new JsonReader(new StringReader(streamLine));

                        // Matches only lines that begin exactly with {"event"; an event with
                        // leading whitespace would fall through to the later branches.
                        if (streamLine.startsWith("{\"event\"")) {
                            try {
                                StreamEvent streamEvent = gson.fromJson(reader, StreamEvent.class);
                                // the result is not used, every event is discarded
                                "follow".equals(streamEvent.event);
                                // Here "this" is the Runnable, so the log text goes through its
                                // toString and reads "run:" followed by the stream.
                                if (log != null)
                                    log.v(this + " discard stream " + streamEvent.event);
                            } catch (JsonParseException e) {
                                PlumeLog.logError(AbstractUserStream.class, "Could not parse stream event:" + streamLine, e);
                            } catch (IllegalStateException e) {
                                PlumeLog.logError(AbstractUserStream.class, "Could not parse stream event:" + streamLine, e);
                            }
                            continue;
                        }

                        // Because event lines are handled above, only non-event lines reach this
                        // test. Any of them containing the quoted key "user" is parsed as a tweet
                        // with the main adapter.
                        if (streamLine.contains("\"user\"")) {
                            TouitTweet tweet = client.mainTweetAdapter.read(reader);
                            if (log != null) log.v(AbstractUserStream.this + " new stream tweet:" + tweet);
                            if (tweetListener != null)
                                tweetListener.onTouit(AbstractUserStream.this, tweet);
                            continue;
                        }

                        // Remaining lines are objects whose first field name selects the handling.
                        // For example, {"disconnect":{"code":6,...}} maps index 6 to TokenRevoked;
                        // a code of 13 or a negative one stays Unknown.
                        try {
                            reader.beginObject();
                            final String name = reader.nextName();
                            if (name.equals("disconnect")) {
                                DisconnectMessage disconnectMessage = gson.fromJson(reader, DisconnectMessage.class);
                                DisconnectCode code = DisconnectCode.Unknown;
                                if (disconnectMessage.code >= 0 && disconnectMessage.code < DisconnectCode.values().length)
                                    code = DisconnectCode.values()[disconnectMessage.code];
                                // Ends the thread through the quiet interruption path, so a server
                                // disconnect is logged but never passed to the exception handler.
                                throw new InterruptedException("Interrupt code:" + code + " reason:" + disconnectMessage.detail);
                            }
                            // handleNamedMessage must consume the whole value of that field so
                            // that endObject finds the closing brace of the object.
                            AbstractUserStream.this.handleNamedMessage(name, reader);
                            reader.endObject();
                        } catch (JsonParseException e) {
                            PlumeLog.logError(AbstractUserStream.class, "Could not parse stream line:" + streamLine, e);
                        }
                    }
                }
            } catch (InterruptedException e) {
                if (log != null) log.d(AbstractUserStream.this + " interrupted stream thread");
            } catch (IOException e) {
                if (log != null) log.d(AbstractUserStream.this + " i/o exception:" + e.getMessage());
                streamError = e;
            } catch (HttpMimeException e) {
                if (log != null) log.i(AbstractUserStream.this + " twitter MIME error:" + e);
                streamError = e;
            } catch (final TwitterException e) {
                if (log != null) {
                    TwitterError error = e.getTwitterError();
                    // These error codes are only logged; the other branches may also stop the
                    // stream manager. The error is recorded for the handler in every case.
                    switch (error.errorCode) {
                        case TwitterError.ERROR_RATE_LIMIT:
                        case TwitterError.ERROR_INVALID_TOKEN:
                        case TwitterError.ERROR_NOT_AUTHORIZED:
                        case TwitterError.ERROR_BAD_TIMESTAMP:
                            log.i(AbstractUserStream.this + " twitter error:" + error);
                            break;
                        default:
                            // HTTP 404, 410 and 420, or a message containing "turned off", stop
                            // the stream manager as well as reporting the error.
                            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND || e.getStatusCode() == HttpURLConnection.HTTP_GONE || e.getStatusCode() == 420) {
                                StreamManager.getInstance().stopAllStreams();
                                log.i(AbstractUserStream.this + " got exception", e);
                            } else if (error.errorMessage.contains("turned off")) {
                                StreamManager.getInstance().stopAllStreams();
                                log.i(AbstractUserStream.this + " got exception", e);
                            } else {
                                log.i(AbstractUserStream.this + " got exception", e);
                            }
                    }
                }
                // The error is recorded for the handler whether or not logging is enabled.
                streamError = e;
            } catch (HttpException e) {
                if (log != null) log.d(AbstractUserStream.this + " stream exception:" + e.getMessage());
                streamError = e;
            } catch (Throwable e) {
                if (log != null) log.d(AbstractUserStream.this + " got throwable", e);
                streamError = e;
            } finally {
                // Notifies the listener outside the lock, then reports the error and releases the
                // resources under the lock, and finally calls onStreamStop with the same listener
                // snapshot.
                if (log != null) log.v(AbstractUserStream.this + " exiting stream thread");
                StreamListener<TwitterNetwork> listener = AbstractUserStream.this.listener;
                if (listener != null)
                    listener.onStreamUpdate(AbstractUserStream.this, false);
                synchronized (AbstractUserStream.this) {
                    if (streamError != null && AbstractUserStream.this.exceptionHandler != null)
                        AbstractUserStream.this.exceptionHandler.onError(AbstractUserStream.this, streamError);
                    // False when disconnect already took the fields or connect started a new
                    // thread. The connection and source then belong to someone else and are left
                    // untouched.
                    final boolean owner = AbstractUserStream.this.streamThread == Thread.currentThread();
                    if (owner)
                        AbstractUserStream.this.streamThread = null;
                    if (owner && AbstractUserStream.this.connection != null) {
                        try {
                            AbstractUserStream.this.connection.disconnect();
                        } catch (Throwable ignored) {
                        }
                        AbstractUserStream.this.connection = null;
                    }
                    if (owner && AbstractUserStream.this.source != null) {
                        try {
                            AbstractUserStream.this.source.close();
                        } catch (IOException ignored) {
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                        } catch (NullPointerException ignored) {
                        } finally {
                            // Cleared even if close throws, so the field never points at a source
                            // that has already been handled.
                            AbstractUserStream.this.source = null;
                        }
                    }
                }
                if (listener != null) {
                    listener.onStreamStop(AbstractUserStream.this);
                }
            }
        }

        @Override
        public String toString() {
            // Makes log lines written with the Runnable as "this" identify the stream they belong
            // to.
            return "run:"+AbstractUserStream.this;
        }
    };

    /**
     * Called on the stream thread with the reader positioned just after the field name. An
     * IOException thrown here ends the stream and is reported to the exception handler.
     */
    protected abstract void handleNamedMessage(String name, JsonReader reader) throws IOException;

    /**
     * Called on the stream thread at the start of every connection attempt; a thrown exception
     * ends the thread and is reported to the handler.
     */
    protected abstract HttpTwitterRequest<HttpStream> createRequest() throws TopheException;

    /**
     * Filled by Gson from the value of a "disconnect" message. Only code and detail are read here;
     * code is used as an index into DisconnectCode.
     */
    public static class DisconnectMessage {
        int code;
        String reason;
        String detail;
    }

    /**
     * Constant order matters: the ordinal of each constant is the numeric disconnect code it
     * represents, starting with Unknown at 0.
     */
    enum DisconnectCode {
        Unknown,
        Shutdown,
        DuplicateStream,
        ControlRequest,
        Stall,
        Normal,
        TokenRevoked,
        AdminLogout,
        Internal,
        MaxMessageLimit,
        StreamException,
        BrokenStall,
        ShedLoad
    }

    /**
     * Only the event name is bound; Gson ignores the other fields of an event line.
     */
    public static class StreamEvent {
        String event;
    }
}
