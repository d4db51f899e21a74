/*
 * Keeps a bounded history, ordered by time, of authorization failures from the Twitter API so the
 * fallback logic can count recent errors. Queue access happens under the queue's own lock.
 */
package com.bridatra.socialapi.twitter.fallbackapi;

import java.net.HttpURLConnection;
import java.util.PriorityQueue;

public class ArrayFallbackErrors {
	
	/** maximum number of error stored */
	public static final int MAX_ERRORS_NUMBER = 20;
	
    private final PriorityQueue<FallbackError> mErrors = new PriorityQueue<FallbackError>(MAX_ERRORS_NUMBER);
    
    public boolean add(final FallbackError error) {
    	// Only 403 and 401 responses whose request host contains api.twitter.com are kept;
    	// anything else returns false.
    	if ((error.exception.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || error.exception.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && error.exception.getHttpRequest().getUri() != null && error.exception.getHttpRequest().getUri().getHost().contains("api.twitter.com")) {
    		synchronized (mErrors) {
    	    	// The head is the oldest error, so once 20 are stored the earliest is dropped
    	    	// first.
    	    	while (mErrors.size()>=MAX_ERRORS_NUMBER) {
    	    		mErrors.poll();
    	    	}
        		return mErrors.add(error);
			}
        }
        return false;
    }
    
    /** 
     * get the number of errors added in the last X minutes
     */
    public int getErrorCountDuringLastMinutes(final int minutes) {
    	// For 30 minutes the cutoff is now minus 1,800,000 ms; errors at or after it count.
    	final long before = System.currentTimeMillis()-(minutes*60000);
    	int resp = 0;
    	synchronized (mErrors) {
			for(FallbackError e : mErrors) {
				if (e.timestamp>=before) resp++;
			}
		}
    	return resp;
    }
    
    public int size() {
    	synchronized (mErrors) {
			return mErrors.size();
		}
    }
}
