/*
 * Unchecked upload failure; the second constructor records the wrapped TopheException itself as
 * the cause when there is one.
 */
package com.galdenix.twitter.media;

import co.tophe.TopheException;

public class TemporaryPictureUploadFailure extends RuntimeException {
    public TemporaryPictureUploadFailure(String detailMessage) {
        super(detailMessage);
    }

    public TemporaryPictureUploadFailure(String detailMessage, TopheException throwable) {
        super(detailMessage, throwable!=null && throwable.getCause() instanceof TopheException ? throwable.getCause() : throwable);
    }
}
