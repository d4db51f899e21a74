package com.galdenix.twitter.media;

import co.tophe.TopheException;

/**
 * Exception thrown when an upload does not return the expected result
 */
public final class UploadException extends RuntimeException {

    public UploadException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * A wrapped TopheException that itself wraps another TopheException is unwrapped one level, so
     * the inner one becomes the cause.
     */
    public UploadException(String detailMessage, TopheException exception) {
        super(detailMessage, exception != null && exception.getCause() instanceof TopheException ? exception.getCause() : exception);
    }
}
