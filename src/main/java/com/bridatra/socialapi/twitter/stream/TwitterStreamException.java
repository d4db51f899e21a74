/*
 * Checked exception for stream start failures. QueryStreamManager throws it when no listener is
 * set, and StreamManager.startListening catches it and clears its connect flag.
 */
package com.bridatra.socialapi.twitter.stream;

public class TwitterStreamException extends Exception {
	private static final long serialVersionUID = -1395037634704045478L;

    public TwitterStreamException() {
    }
    
    public TwitterStreamException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public TwitterStreamException(String detailMessage) {
        super(detailMessage);
    }
    
    public TwitterStreamException(Throwable throwable) {
        super(throwable);
    }

}
