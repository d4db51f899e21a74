/*
 * Downloads a single script in the background, stores it in AvidBridge and tells the registered
 * listener once it is available. registerAvidLoader must be called first: it creates the handler
 * that drives retries and starts the first download. A failed or empty download schedules a retry
 * two seconds later, and that retry reloads only if the network is available. The static loadTask
 * stops a second download from starting while one is running, and unregisterAvidLoader stops any
 * pending retry and drops the listener.
 */
package com.aldevio.avid.library.verve;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.aldevio.avid.library.verve.utils.AvidLogs;
import com.aldevio.avid.library.verve.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AvidLoader {


	/**
	 * All state lives in static fields, so this instance carries none of it.
	 */
	private static AvidLoader instance = new AvidLoader();
	
	/**
	 * Non-null only while a download is in flight; cleared in handleScript and onCancelled so that
	 * a later loadAvidScript can start a new task.
	 */
	private static ScriptLoadTask loadTask;
	/**
	 * Set by registerAvidLoader and nulled by unregisterAvidLoader; retries are scheduled only
	 * while it is non-null.
	 */
	private static NetworkCheckHandler handler;
	
	/**
	 * Posted 2000 ms after a failed download; it sends a message rather than loading directly so
	 * the handler can check connectivity first, and the null check covers an unregister that
	 * happened during the delay.
	 */
	private static final Runnable retryRunnable = new Runnable() {
		
		@Override
		public void run() {			
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}			
		}
	};
	
	static public interface AvidLoaderListener {
		public void onAvidLoaded();
	}
	
	private static AvidLoaderListener listener;

	public static AvidLoader getInstance() {
		return instance;
	}
	
	public static void registerAvidLoader(Context context) {
		// The no-argument Handler constructor binds to the calling thread's Looper, so this must
		// be called on a thread that has one; each call replaces the previous handler.
		handler = new NetworkCheckHandler(context);
		loadAvidScript(context);
	}

	/**
	 * A download already in flight still finishes and still stores the script, but with the
	 * listener cleared nobody is notified and no retry is posted.
	 */
	public static void unregisterAvidLoader() {
		if (handler != null) {
			handler.removeCallbacks(retryRunnable);	
			handler = null;
		}
		listener = null;
	}
	
	public static void setListener(AvidLoaderListener listener) {
		AvidLoader.listener = listener;
	}
	
	public static AvidLoaderListener getListener() {
		return listener;
	}
			
	private static void loadAvidScript(Context context) {
		
		// Repeated registration or retries are no-ops once the script is stored or while a task is
		// pending.
		if (AvidBridge.isAvidJsReady() || loadTask != null) {
			return;
		}
		
		loadTask = new ScriptLoadTask();
		String[] urls = {"https://mobile-static.adsafeprotected.com/avid-v2.js"};
		
		// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor,
		// so the thread pool keeps this download from waiting behind unrelated tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);	
		}
		else {
			loadTask.execute(urls);		
		}		
	}
	
	private static class ScriptLoadTask extends AsyncTask<String, Void, String> {
				
		// In a worker thread
		@Override
	    protected String doInBackground(String... urls) {
			return downloadScript(urls);
	    }

	    // On the main thread, with the retrieved content
		@Override		
	    protected void onPostExecute(String result) {
			handleScript(result);
	    }
		   	    
	    /**
	     * Reads only the first URL and returns the whole body as text, or null for an empty URL, a
	     * malformed URL or an I/O error.
	     */
	    protected String downloadScript(String... urls) {
	    	
	    	String result = null;
			
	    	String url = urls[0];
	    	
			if (!TextUtils.isEmpty(url)) {			
			
				InputStream is = null;
				
				try {		    				    
					
				    URL finalUrl = new URL(url);
				    URLConnection con = finalUrl.openConnection();
				    con.connect();
					is = new BufferedInputStream(con.getInputStream());
					
					Writer w = new StringWriter();					
					byte[] buffer = new byte[1024];
					
					int nRead;
					// Reads 1024-byte chunks until read() returns -1 at end of stream.
					while ((nRead = is.read(buffer)) != -1) {
					    w.write(new String(buffer, 0, nRead));
					}
					
					result = w.toString();					
				}
				catch (MalformedURLException e) {
					AvidLogs.e("AvidLoader: something is wrong with the URL '" + url + "'");
				}
				catch (IOException e) {
					AvidLogs.e("AvidLoader: IO error " + e.getLocalizedMessage());				
				}
				finally {
				    if (is != null) {
				    	try {
				    		is.close();
				    	}
					    catch (IOException e) {
					    	AvidLogs.e("AvidLoader: can not close Stream", e);
					    	// A failed close makes the method return null even when the body was
					    	// read completely.
					    	return null;
						}
				    }
				}	    				    
			}
			else {
				AvidLogs.e("AvidLoader: URL is empty");
			}
			
			return result;
	    }
	    
    	/**
    	 * Runs on the main thread. A non-empty result is stored and announced; null or empty text
    	 * schedules a retry if still registered.
    	 */
    	protected void handleScript(String scriptText) {
    			    	
    		if (!TextUtils.isEmpty(scriptText)) {
    			AvidBridge.setAvidJs(scriptText);
    			
    			if (listener != null) {
    				listener.onAvidLoaded();
    			}	    			
    		}
    		else if (AvidLoader.handler != null) {
	    			AvidLoader.handler.postDelayed(retryRunnable, 2000);
	    	}
    		
	    	// Cleared in both branches, so the retry's call to loadAvidScript passes the
	    	// pending-task guard.
	    	loadTask = null;
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	loadTask = null;
	    }
	}
	
	private static class NetworkCheckHandler extends Handler {
	
		/**
		 * Held weakly so that a pending retry does not keep the context alive.
		 */
		private WeakReference<Context> contextRef;
		
		public NetworkCheckHandler(Context context) {
			contextRef = new WeakReference<Context>(context);
		}
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
						
			Context context = contextRef.get();
			// If the context is gone or there is no network, nothing is posted again, so retries
			// stop until registerAvidLoader is called again.
			if (context != null && NetworkUtils.isNetworkAvailable(context)) {
				loadAvidScript(context);
			}
		}	
	}
}
