package com.bridatra.socialapi.twitter.fallbackapi;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import co.tophe.TopheException;

import com.bridatra.socialapi.AppLogger;

/**
 * Error Handler
 * This error handler is composed of 3 parts:
 *      An error manager which handle the history of the errors returned by the twitter API
 *      A Twitter api fallback which allows to ask for information a remote server
 *      A DialogHandler which handle the choice presented to the user when reporting an possible outage of the service
 *      
 * To use:
 *      Declare an object in your mainActivity    
 *      Call the addError() method
 */
public class TwitterFallbackApi {
	
	/**
	 * The check needs strictly more than this many errors within PERIOD_IN_MINUTES, so at least
	 * 16. Since at most 20 errors are kept, the threshold has to stay below 20 to ever be reached.
	 */
	private static final int MAX_ERROR_DURING_PERIOD = 15;

	private final TwitterFallbackHTTP mWebserviceFallback = new TwitterFallbackHTTP();
	
	private static final String TAG = "TFallback v1";
	
	/** Time period to check in minutes**/
	private static final int PERIOD_IN_MINUTES = 30;
	
	
	private final FallbackCallback mCallback;
    protected final ArrayFallbackErrors mErrorsArray;
    
    public TwitterFallbackApi (final FallbackCallback callback) {
    	mCallback = callback;
    	mErrorsArray = new ArrayFallbackErrors();
    }
    
    /**
     * When an error is reported by the stream/webService, add the error to the list of errors.
     * If we didn't recently send a call to know the status, and there's enough error (age and number), send a request to check the webservice status 
     */
    public void addError(final TopheException exception) {
    	mErrorsArray.add(new FallbackError(exception));
    	// Errors that ArrayFallbackErrors rejects still trigger this check.
    	if (canCheckFallback()) {
    		launchFallbackCheck();
    	}
    }
    
    //************************************\\
    //*       Fallback WebService        *\\
    //************************************\\
    private boolean isLoading;
    private long lastLoaded;
    private static final long DELAY_BETWEEN_CALLS_IN_MINUTES = 15;
    
    /** In case of true, the app will try to request informations from the fallback server **/
    protected boolean canCheckFallback () {
    	int errorDuringLastPeriod = mErrorsArray.getErrorCountDuringLastMinutes(PERIOD_IN_MINUTES);
    	// lastLoaded starts at 0, so addError() can launch the first check once there are enough
    	// errors; after that, checks are at least 15 minutes apart.
    	return (errorDuringLastPeriod>MAX_ERROR_DURING_PERIOD &&
    			!isLoading &&
    			lastLoaded <= System.currentTimeMillis() - DELAY_BETWEEN_CALLS_IN_MINUTES*60*1000);
    }
    
    public void launchFallbackCheck() {
    	// addError() runs on the request threads, which have no looper, so the callback is
    	// delivered on the main thread.
    	Handler handler = new Handler(Looper.getMainLooper());
		Thread t = new Thread(new GetInformationsRunnable(handler));
		t.start();
    }
    
    class GetInformationsRunnable implements Runnable {
    	final Handler mHandler;
    	
    	public GetInformationsRunnable(Handler handler) {
    		mHandler = handler;
    	}

		@Override
		public void run() {
			// isLoading and lastLoaded are written from the worker thread without synchronization.
			isLoading = true;
			try {
		    	final TwitterFallbackInformation tmpInfo = mWebserviceFallback.getInformations();
				// Posting happens even when tmpInfo is null, for example after a JSON parse
				// failure.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onTwitterStatusReceived(TwitterFallbackApi.this, tmpInfo);	
					}
				});
	    	}catch (Exception e) {
				AppLogger.getInstance().d(TAG, e.getMessage());
			} finally {
				// lastLoaded is updated on failure too, so a failed check still waits the full
				// delay before the next one.
				isLoading = false;
				lastLoaded = System.currentTimeMillis();
			}
		}
    }
    
    //************************************\\
    //*           DialogHandler          *\\
    //************************************\\
    
    
    private AlertDialog alertDialog;
    
    /**
     * Handle the response of the webservice, and display an dialog to the user if the
     * possibility is available.
     * You should check canCheckFallback before calling launchFallbackCheck() and wait for
     * the onTwitterStatusReceived() method
     * 
     * @return the dialog shown to the user, if any
     */
    public AlertDialog handleFallback(final TwitterFallbackInformation info) {
    	// Does nothing for null or inactive info, or while a dialog is already showing; it then
    	// returns the previous dialog, which may be null.
    	if (info!=null && info.isFallbackActivated() && (alertDialog==null || !alertDialog.isShowing())) {
    			final DialogInterface.OnClickListener listener = new FallbackDialogListener(info);
    	        alertDialog = mWebserviceFallback.getAlertDialog(info, listener);
    	        alertDialog.show();

        }
    	return alertDialog;
    }
    
    class FallbackDialogListener implements DialogInterface.OnClickListener {
		
		private final TwitterFallbackInformation mInfo;
		
		public FallbackDialogListener(final TwitterFallbackInformation info) {
			mInfo = info;
		}
		
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			mCallback.launchFallbackWebsite(mInfo.getWebViewUrl());
		}
	}
}
