/*
 * Base class for queued outgoing actions on a social account, each run on its own thread.
 * send(monitor) stores the monitor and starts the thread. process() calls the subclass send() and
 * then sorts the outcome: Twitter errors are matched on message text first and status code second,
 * which sets mSent (reported by isSuccess()) and decides whether the monitor's handleSendException
 * is called. postSend() runs on a further new thread only after a clean send, or after a 404 on a
 * tweet or DM deletion. getUploadPictureFile copies a picture into a cache file when needed and
 * may shrink it, depending on preferences, the active network and the upload service's size limit.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.facebook.android.FacebookError;
import com.bridatra.ThreadLocalized;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import twitter4j.TwitterAPIConfiguration;
import twitter4j.TwitterException;
import twitter4j.media.ImageUpload;
import twitter4j.media.MyPictMe;
import twitter4j.media.TwitterUpload;

abstract class Outem extends ThreadLocalized {
    /**
     * Network ranks run from slowest to fastest. getUploadPictureFile compares against them, so a
     * preference of 3g covers EDGE and 3G links but not 4G, WiMAX or Wi-Fi.
     */
    private static final int NETWORK_EDGE = 0;
    private static final int NETWORK_3G = 1;
    private static final int NETWORK_4G = 2;
    private static final int NETWORK_WIMAX = 3;
    private static final int NETWORK_WIFI = 4;

    /** maximum file size accepted by Twitter : 3M */
    static int MAX_TWITTER_UPLOAD_SIZE = 3 * 1024 * 1024; 
    /**
     * Service limit for MyPictMe. Like the Twitter limit, it is lowered further to 150000 or
     * 600000 bytes by the size preference.
     */
    private static int MAX_MYPICTME_UPLOAD_SIZE = 2200000;

    /**
     * Listener registered in the static block. When its callback fires, it replaces the 3 MiB
     * default (3145728 bytes) with the photo size limit from the Twitter API configuration.
     */
    private static class TwitterConfig implements TwitterUtils.FirstTwitterQueryListener {
		@Override
        public void onTwitterFirstQuery(TwitterAPIConfiguration config) {
		    MAX_TWITTER_UPLOAD_SIZE = config.getPhotoSizeLimit();
		}
	}

    static {
	    // When the registration call returns true, the limit is copied from
	    // TwitterUtils.getTwitterConfig() right away.
	    if ( TwitterUtils.doAfterFirstTwitterQuery(new TwitterConfig()) == true ) {
	        MAX_TWITTER_UPLOAD_SIZE = TwitterUtils.getTwitterConfig().getPhotoSizeLimit();
	    }
	}

	protected final int mId;
	protected final Account mAccount;
	
	/**
	 * Not final: the Facebook subclasses strip uploader references from it inside send(), and the
	 * error logs in process() print it.
	 */
	protected String mText;
    /**
     * Set to true after send() returns and in many handled error cases. It stays false when send()
     * throws anything that is not handled.
     */
    private boolean mSent = false;
    /**
     * Set by send(monitor) before the thread starts; process() reports errors to it.
     */
    private OutboxService mMonitor;

	protected Outem(int outemId, Account account, String text) {
        super(null, null);
        // Every outem needs an account, because subclasses read its token or cast it to a Twitter
        // client.
        if ( account == null )
            throw new NullPointerException();
        mAccount = account;
        mId=outemId;
        mText = text;
    }
	
    /**
     * Starts the worker thread only when it is not already running, so a second call during a send
     * is ignored.
     */
    public void send(OutboxService monitor) {
		if ( !this.isAlive() ) {
			this.mMonitor=monitor;
			this.start();
		}
	}
	
	public boolean isSuccess() {
		return mSent;
	}
    
    /**
     * if your Outem is about interacting with an Account, put your code here or this will be executed anyway
     * 
     * @throws Throwable
     */
    protected abstract void send() throws Throwable;
    
    /**
     * Runs the subclass send() at minimum priority under the class's simple name. doPostSend
     * starts true and every catch clears it, so postSend() runs only after success or in the
     * 404-on-delete case. The finally block also runs for the early returns in the catches.
     */
    @Override
    public final void process() {
        boolean doPostSend = true;
    	try {
    		this.setPriority(Thread.MIN_PRIORITY);
			this.setName(this.getClass().getSimpleName());
            send();
    		mSent=true;
    		// Reached only when send() returned normally.
    		if (mAccount instanceof TwitterAccount) {
    			((TwitterAccount) mAccount).setCanShowRateLimit();
    		}
    	} catch (TwitterException e) {
    	    doPostSend = false;
    		mSent=false;
    		// Message checks come before status-code checks, so a matching message wins even when
    		// the code is 401, 403, 404 or 506. The duplicate, already-shared and
    		// already-favorited cases all count as sent; only the duplicate case also notifies the
    		// monitor.
    		if (e.getMessage().contains("Status is a duplicate")) {
    			mSent=true;
    			TouiteurLog.w(false, "status is duplicate: "+mText, e);
                mMonitor.handleSendException(this, e); // notify as error
    			return;
    		} 
    		if (e.getMessage().contains("sharing is not permissable for this status")) {
    			mSent=true;
                TouiteurLog.w(false, "status already shared ?: "+mText, e);
    			return;
    		}
    		if (e.getMessage().contains("You have already favorited this status.")) {
    			mSent=true;
                TouiteurLog.w(false, "status already favorite ?: "+mText, e);
    			return;
    		}
    		// A 404 counts as sent and is still reported to the monitor.
    		if (e.getStatusCode()==404) {
    			mSent=true;
                // For OutemTwitterDeleteDM and OutemTwitterDeleteStatus this turns postSend back
                // on, so the local database entry is removed even though the server answered 404.
                if (mSent && (this instanceof OutemTwitterDeleteDM || this instanceof OutemTwitterDeleteStatus))
                    doPostSend = true;
                TouiteurLog.w(false, "The tweet is gone ? " + mText, e);
                mMonitor.handleSendException(this, e); // notify as error
    			return;
    		}
    		// Both picture-upload messages are only logged and count as sent.
    		if (e.getMessage().contains("Could not create post")) {
                mSent = true;
                TouiteurLog.w(false, "Failed to upload a picture ? " + mText, e); // TODO needs to notify the user somehow
                return;
            }
    		if (e.getMessage().contains("Something about that call was messed up")) {
                mSent = true;
                TouiteurLog.w(false, "Failed to upload a picture ? " + mText, e);
                return;
            }
    		// These known refusals count as sent so isSuccess() is true, but the user still gets
    		// the error through the monitor.
    		if (e.getMessage().contains("cannot send messages to users who are not following you")) {
                mSent = true;
                mMonitor.handleSendException(this, e); // notify as error
                return;
            }
    		if (e.getMessage().contains("The text of your tweet is too long")) {
                mSent = true;
                mMonitor.handleSendException(this, e); // notify as error
                return;
            }
    		if (e.getMessage().contains("You have been blocked from retweeting this user's tweets at their request")) {
                mSent = true;
                mMonitor.handleSendException(this, e); // notify as error
                return;
            }
    	    // 401 is only logged, while 403 and 506 are also reported to the monitor. All three
    	    // mark the item as sent.
    	    if (e.getStatusCode()==401) {
                mSent = true;
                TouiteurLog.w(false, "Invalid access to " + mText + " for " + Outem.this, e);
                return;
            }
            if (e.getStatusCode()==403) {
                mSent = true;
                TouiteurLog.w(false, "Error to discard for " + mText, e);
                mMonitor.handleSendException(this, e); // notify as error
                return;
            }
            if (e.getStatusCode()==506) {
                mSent = true;
                mMonitor.handleSendException(this, e); // notify as error
                return;
            }
            // Any other Twitter error leaves mSent false and is logged and reported.
            TouiteurLog.e(false, "exception in " + Outem.this, e);
            // For tweet sends, the log also records the computed tweet length and the configured
            // link length.
            if (this instanceof OutemTwitterSendStatus) {
                TouiteurLog.e(false, "failed to send:" + ((OutemTwitterSendStatus) this).mText
                        + " length:" + com.bridatra.touiteur.TwitterConfig.getTweetLength(((OutemTwitterSendStatus) this).mText)
                        + " links(" + com.bridatra.touiteur.TwitterConfig.refreshPreferences().getInt(com.bridatra.touiteur.TwitterConfig.UrlLength) + ") / " + e.getMessage());
            }
            mMonitor.handleSendException(this, e); // notify as error
    	} catch (FacebookError e) {
			if ( e.getMessage().contains("(#341") ) {
				// Facebook error #341: consider the item as handled
				mSent = true;
			}

			// Facebook errors never reach the monitor and never run postSend; only error #341
			// makes isSuccess() true.
			doPostSend = false;
	    } catch (OutOfMemoryError e) {
	    	// Out-of-memory errors and any other throwable are only logged. mSent stays false and
	    	// the monitor is not told.
	    	doPostSend = false;
	        TouiteurLog.w(false, "updateTwitlonger error", e);
	        return;
	    } catch (Throwable e) {
	        doPostSend = false;
            TouiteurLog.e(false, "error in outem " + Outem.this, e);
            return;
	    } finally {
	    	// postSend() starts on a fresh thread, so subclass database cleanup is not run or
	    	// awaited on this worker thread.
	    	if (doPostSend) {
	    		// call postSend in another thread
		    	new Thread() {
					public void run() {
						postSend();
					}
		    	}.start();
	    	}
	    }
	}
    
    protected void postSend() {
	}

	/**
	 * Defaults to 0. Subclasses return a string resource id for a generic failure message.
	 */
	public int getGenericErrorMsgId() {
		return 0;
	}
	/**
	 * Maps the ResizeOnNetwork preference to a rank. Any value not listed falls back to
	 * NETWORK_EDGE, the lowest rank.
	 */
	private static int getResizeMode(String resizeNetwork) {
		if (resizeNetwork.equals("wifi")) {
			return Outem.NETWORK_WIFI;
		}
		if (resizeNetwork.equals("wimax")) {
			return Outem.NETWORK_WIMAX;
		}
		if (resizeNetwork.equals("4g")) {
			return Outem.NETWORK_4G;
		}
		if (resizeNetwork.equals("3g")) {
			return Outem.NETWORK_3G;
		}
		return Outem.NETWORK_EDGE;
	}

	/**
	 * @return a File containing the picture to send to the API,
	 * it is up to the caller to delete this file
	 */
	protected static File getUploadPictureFile(Uri photoPath, ImageUpload imageUploader) {
		// copy pictures that are not plain files into a temporary file
		boolean deleteSource = false;
		// URIs with the file scheme are used in place. Any other URI is copied into a timestamped
		// cache file that may later be deleted here.
		File source;
		if ("file".equals(photoPath.getScheme())) {
			source = new File(photoPath.getPath());
		} else {
			FileOutputStream out = null;
			InputStream in = null;
			try {
				in = Touiteur.appContext.getContentResolver().openInputStream(photoPath);
				// Set as soon as the stream opens, so a successful reduction deletes this
				// temporary copy.
				deleteSource = true;

	        	source = new File(TouiteurCache.getCacheTempDir(), "pic_src_"+System.currentTimeMillis()+".jpg");
                out = new FileOutputStream(source);
                // Copies in 1422-byte chunks until read() returns -1; a zero-length read just
                // loops again.
                final byte[] tmp = new byte[1422];
                int read = in.read(tmp);
                while ( read>=0 ) {
                    out.write(tmp, 0, read);
                    read = in.read(tmp);
                }
			} catch (IOException e) {
				// An I/O failure while opening or copying gives null.
				return null;
		    } finally {
		        if ( out!=null ) {
		            try { out.flush(); out.close(); } catch (IOException e) { }
		        }
		        if ( in!=null ) {
		            try { in.close(); } catch (IOException e) { }
		        }
		        // the temporary file could not be opened, give up
		        if ( out==null ) {
		            // Because this return sits in finally, it also replaces any non-I/O exception
		            // thrown while opening the input.
		            return null;
		        }
		    }
		}


		final SharedPreferences prefs = TouiteurUtils.getPrefs();
        final String resizeNetwork = prefs.getString("ResizeOnNetwork", "3g"); // never always EDGE 3G 4G WiMAX Wi-Fi
		// "never" turns resizing off, "always" forces it, and any network name resizes only when
		// the active link ranks no faster than that name. Example with the default 3g: EDGE
		// resizes (1 >= 0) and HSPA resizes (1 >= 1), while Wi-Fi (1 >= 4) and mobile types ranked
		// as 4G (1 >= 2) do not.
		boolean resize = (resizeNetwork.equals("never") == false);
		if ( resize == true ) {
			resize = resizeNetwork.equals("always");
		}
		if ( resize==false && resizeNetwork.equals("never") == false ) {
			final int minNetwork = getResizeMode(resizeNetwork);
			boolean lowTraffic=false;
			final ConnectivityManager cm = (ConnectivityManager) Touiteur.appContext.getSystemService(Touiteur.CONNECTIVITY_SERVICE);
			final NetworkInfo info=cm.getActiveNetworkInfo();
			// With no active network, or a network type other than Wi-Fi, WiMAX or mobile,
			// lowTraffic stays false and nothing is resized.
			if (info!=null) {
				final int networkTypeName=info.getType();
				switch (networkTypeName) {
				case ConnectivityManager.TYPE_WIFI:
					lowTraffic = (minNetwork >= NETWORK_WIFI);
					break;
								
				case ConnectivityManager.TYPE_WIMAX:
					lowTraffic = (minNetwork >= NETWORK_WIMAX);
				    break;
				    
				case ConnectivityManager.TYPE_MOBILE:
		            TelephonyManager tm = (TelephonyManager) Touiteur.appContext.getSystemService(Touiteur.TELEPHONY_SERVICE);
		            switch (tm.getNetworkType()) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
			   		case TelephonyManager.NETWORK_TYPE_CDMA:
			    	case TelephonyManager.NETWORK_TYPE_EDGE:
						lowTraffic = (minNetwork >= NETWORK_EDGE);
						break;
			    	case TelephonyManager.NETWORK_TYPE_EVDO_0: 
			    	case TelephonyManager.NETWORK_TYPE_EVDO_A:
			   		case TelephonyManager.NETWORK_TYPE_HSDPA:
			    	case TelephonyManager.NETWORK_TYPE_HSPA:
			    	case TelephonyManager.NETWORK_TYPE_UMTS:
			    	case 14: //TelephonyManager.NETWORK_TYPE_EHRPD:
			    	case 12: //TelephonyManager.NETWORK_TYPE_EVDO_B:
			    	case 15: //TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						lowTraffic = (minNetwork >= NETWORK_3G);
		            	break;

					// Mobile types not listed above are ranked as 4G.
					default:
						lowTraffic = (minNetwork >= NETWORK_4G);
					}
		            break;
				}
			}
			resize = lowTraffic;
		}
		if ( resize == true ) {
			TouiteurLog.d(false, "we might resize the picture to save bandwith");
	        final String resizePic = prefs.getString("ResizeOnMobileOption", "small");
            // Reduction happens when the size option is not none. For Twitter and MyPictMe it
            // happens even with none, and then the 600000 branch applies.
            if (resizePic.equalsIgnoreCase("none")==false || imageUploader instanceof TwitterUpload || imageUploader instanceof MyPictMe) {
                // The cap starts at 20000000 for any other uploader, including null, then takes
                // the service limit, then drops to 150000 for small or 600000 otherwise. Example:
                // Twitter at 3145728 bytes with a non-small option ends at 600000.
                long maxFileSize=20000000;
                if (imageUploader instanceof TwitterUpload) {
                    maxFileSize = MAX_TWITTER_UPLOAD_SIZE;
                } else if (imageUploader instanceof MyPictMe) {
                	maxFileSize = MAX_MYPICTME_UPLOAD_SIZE;
                }
                
                if (resizePic.equalsIgnoreCase("small")) {
                    if (maxFileSize >150000) maxFileSize=150000;
                } else {
                    if (maxFileSize >600000) maxFileSize=600000;
                }
                File newSource = com.bridatra.touiteur.pictures.PictureUtils.reducePictureSize(source, maxFileSize, "pic_reduced_"+System.currentTimeMillis(), false);
                // The reduced file is used only if it is a different file that exists. Otherwise
                // the source is returned, which for file URIs is the original picture itself.
                if (newSource!=null && newSource!=source && newSource.exists()) {
                    TouiteurLog.d(false, "Use the reduced the picture now sized "+newSource.length()+" from "+source.length());
                    if (deleteSource==true)
                        source.delete();
					return newSource;
				}
            }
        }

		return source;
	}

}
