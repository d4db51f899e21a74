/*
 * Serves as the base for an outbox action. Subclasses supply execute(), and run() turns the
 * outcome into the success and finished flags that OutboxService reads. Each outem is parcelled as
 * its id, text and account User; on read, the account is found again through AccountRegistry.
 * Exceptions from execute() are sorted by type and code: success is set true to drop the item from
 * the queue, and leaving it false gets it retried. Many cases also report through notifyFailure to
 * OutboxService.onOutemFailed. afterRun runs on a new thread after a normal finish and in a few
 * listed error cases.
 */
package com.bridatra.touiteur.outbox;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.DebugUtils;

import co.tophe.HttpException;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.facebook.FacebookRequestError;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.ImageLoaderInit;
import com.bridatra.touiteur.TwitterConfig;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.media.UploadException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * @param <A> account class
 */
public abstract class Outem<A extends Account<?>> implements Parcelable, Runnable {
	/**
	 * Set by the executor just before run and reset to null right after, so it is non-null only
	 * while the outem executes.
	 */
	protected OutboxService service;
	protected final int outemId;
	protected final A account;
    public String text;
    String key;
    protected String tag;
	boolean cancelled = false;
    /**
     * Cleared at the start of each run.
     */
    protected String error = null;

	/**
	 * True both after a normal execute() and for errors that run() treats as final. The service
	 * uses it to decide on a retry and passes the outem to updateOrDelete.
	 */
	protected boolean success = false;
    /**
     * False while run is in progress and true once it ends, whatever the outcome.
     */
    protected boolean finished = false;
    protected boolean executed = false; // only set once execute() returned without throwing

    protected Outem(final int outemId, A account, String text) {
        // An account is required, since run dereferences it.
        if (account == null) throw new IllegalArgumentException();
		this.account = account;
		this.outemId = outemId;
        this.text = text;
	}

    /**
     * Fields must be read in the same order writeToParcel writes them: int id, text, then the User
     * parcelable.
     */
    public Outem(Parcel source) {
        outemId = source.readInt();
        this.text = source.readString();
        ClassLoader classloader = getClass().getClassLoader();
        final User user = source.<User>readParcelable(classloader);
        //noinspection unchecked
        account = (A)AccountRegistry.getInstance().getAccountByUser(user);
    }

    /**
     * Only the account's User is written, so restoring depends on AccountRegistry knowing that
     * user.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(outemId);
        dest.writeString(this.text);
        dest.writeParcelable(account == null ? null : account.getUser(), 0);
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isSuccess() {
        return success;
    }

    public final boolean isExecuted() {
        return executed;
    }

    /**
     * @return whether the item may run; the base item always may, subclasses refuse to run again
     * after a definite failure
     */
    public boolean canRun() {
        return true;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return 0 unless overridden
     */
    public int getRetryLimit() {
        return 0;
    }

    /**
	 * Overrides to implement the Outem behavior
	 * @throws Throwable on any failure
     */
	protected abstract void execute() throws Throwable;
	
	/**
	 * Overrides to implements Outem cleanup actions
	 * 
	 */
	protected void afterRun() {
		
	}

    @Override
    public final void run() {
        // afterRun() is called in a separate thread unless a handler below clears this
        boolean callAfterRun = true;
        // finished and error are reset, so an instance that is run again starts fresh.
        try {
            finished = false;
            error = null;
            execute();
            success = true;
            executed = true;
            // Only Twitter accounts get the rate-limit flag set after a normal run.
            if (account instanceof TwitterAccount) {
                account.setCanShowRateLimit();
            }
        } catch (TwitterException e) {
            TwitterError twitterError = e.getTwitterError();
            callAfterRun = false;
            success = false;
            if (twitterError != null) {
                if (twitterError.errorCode == 34 || e.getStatusCode() == 404) {
                    success = true; // remove it from the queue
                    if (this instanceof OutemTwitterDeleteDM || this instanceof OutemTwitterDeleteStatus) {
                        callAfterRun = true;
                    }
                    PlumeLog.logWarning(Outem.class, "The tweet is gone or protected ? "+ text +" url:"+twitterError.request.getUri());
                    notifyFailure(e);
                } else if (twitterError.errorCode == 187) {
                    success = true; // remove it from the queue
                    PlumeLog.logWarning(Outem.class, "status is duplicate: " + text);
                    notifyFailure(e);
                } else if (twitterError.errorCode == 2000) {
                    success = true; // remove it from the queue
                    PlumeLog.logWarning(Outem.class, "status already shared ?: " + text);
                } else if (twitterError.errorCode == 139) {
                    success = true; // remove it from the queue
                    PlumeLog.logWarning(Outem.class, "status already favorite ?: " + text);
                } else if (twitterError.errorCode == 150) {
                    success = true; // remove it from the queue
                    notifyFailure(e);
                } else if (twitterError.errorCode == 186) {
                    success = true; // remove it from the queue
                    notifyFailure(e);
                } else if (twitterError.errorCode == 136) {
                    success = true; // remove it from the queue
                    notifyFailure(e);
                } else if (twitterError.errorCode == 226) {
                    success = true; // remove it from the queue
                    notifyFailure(e);
                } else if (twitterError.errorMessage != null && twitterError.errorMessage.contains("Could not create post")) {
                    success = true; // remove it from the queue
                    PlumeLog.logWarning(Outem.class, "Failed to upload a picture ? " + text + " " + twitterError);
                } else if (twitterError.errorCode == 170) {
                    success = true; // remove it from the queue
                    notifyFailure(e);
                } else {
                    // For an unlisted code, a retweet is still dropped while other outems keep
                    // success false and are retried; all of them notify the failure.
                    if (this instanceof OutemTwitterSendStatus) {
                        PlumeLog.logError(Outem.class, "failed to send:" + text + " length:" + TwitterConfig.getTweetLength(text) + " links(" + TwitterConfig.refreshPreferences().getInt(TwitterConfig.UrlLength) + ") / " + twitterError + "\nheaders:" + e.getReceivedHeaders(), e);
                    } else if (this instanceof OutemTwitterRetweet) {
                        success = true;
                    } else {
                        PlumeLog.logError(Outem.class, "exception in " + this, e);
                    }
                    notifyFailure(e);
                }
            } else {
                if (e.getStatusCode() == 401) {
                    success = true; // remove it from the queue
                    PlumeLog.logWarning(Outem.class, "Invalid access to " + text + " for " + this + " " + twitterError);
                    notifyFailure(e);
                } else if (e.getStatusCode() == 403) {
                    success = true; // remove it from the queue
                    PlumeLog.logWarning(Outem.class, "Error to discard for " + text);
                    notifyFailure(e);
                } else if (e.getStatusCode() == 506) {
                    success = true; // remove it from the queue
                    notifyFailure(e);
                } else if (e.getStatusCode() == 503) {
                    notifyFailure(e);
                } else {
                    if (this instanceof OutemTwitterSendStatus) {
                        PlumeLog.logError(Outem.class, "failed to send:" + text + " length:" + TwitterConfig.getTweetLength(text) + " links(" + TwitterConfig.refreshPreferences().getInt(TwitterConfig.UrlLength) + ") / " + twitterError + "\nheaders:" + e.getReceivedHeaders(), e);
                    } else {
                        PlumeLog.logError(Outem.class, "exception in " + this, e);
                    }
                    notifyFailure(e);
                }
            }
        } catch (VolleyError volleyError) {
            // Only a 404 response is handled. With any other status, callAfterRun stays true and
            // afterRun still runs.
            if (volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                success = true;
                callAfterRun = false;
                notifyFailure(volleyError);
            }
        } catch (FacebookServerException e) {
            FacebookRequestError error = e.getFacebookError();
            // A 401 is notified but retried. Codes 341 and 100, whether matched by code or by
            // message, are dropped silently. Any other error leaves afterRun enabled.
            if (e.getFacebookError().getErrorCode() == 401) {
                notifyFailure(e);
            } else if (error.getErrorCode() == 341 || error.getErrorMessage().contains("(#341")) {
                // remove it from the queue
                success = true;
            } else if (error.getErrorCode() == 100 || error.getErrorMessage().contains("(#100")) {
                // remove it from the queue
                success = true;
            }
        } catch (HttpException e) {
            // The temporary-failure flag affects only the log level. Every HttpException still
            // skips afterRun and notifies the failure.
            if (e.isTemporaryFailure()) {
                PlumeLog.logWarning(Outem.class, "network failure in " + this + " " + e.getMessage());
            } else {
                if (this instanceof OutemTwitterSendStatus) {
                    PlumeLog.logError(Outem.class, "failed to send:" + text + " length:" + TwitterConfig.getTweetLength(text) + " links(" + TwitterConfig.refreshPreferences().getInt(TwitterConfig.UrlLength) + ") / " + e.getMessage() + "\nheaders:" + e.getReceivedHeaders(), e);
                } else {
                    PlumeLog.logError(Outem.class, "exception in " + this, e);
                }
            }
            // give up on a 403 or 404 response
            final Throwable cause = e.getCause();
            // A 403 or 404 carried by a Volley ServerError or AuthFailureError cause makes the
            // failure final.
            if (cause != null && cause instanceof com.android.volley.ServerError) {
                NetworkResponse volleyError = ((com.android.volley.ServerError)e.getCause()).networkResponse;
                if (volleyError != null && (volleyError.statusCode == HttpURLConnection.HTTP_FORBIDDEN || volleyError.statusCode == HttpURLConnection.HTTP_NOT_FOUND)) {
                    success = true;
                }
            } else if (cause != null && cause instanceof com.android.volley.AuthFailureError) {
                NetworkResponse volleyError = ((com.android.volley.AuthFailureError)e.getCause()).networkResponse;
                if (volleyError != null && (volleyError.statusCode == HttpURLConnection.HTTP_FORBIDDEN || volleyError.statusCode == HttpURLConnection.HTTP_NOT_FOUND)) {
                    success = true;
                }
            }
            callAfterRun = false;
            notifyFailure(e);
        } catch (final UploadException e) {
            // A failed upload stays in the queue for a retry and is reported.
            callAfterRun = false;
            success = false;
            PlumeLog.logWarning(Outem.class, "picture exception "+e.getMessage());
            notifyFailure(e);
        } catch (final OutOfMemoryError oE) {
            callAfterRun = false;
            PlumeLog.logWarning(Outem.class, "oom error", oE);
            // After an out-of-memory error the image loader is reinitialised; nothing is notified
            // and success is not changed.
            ImageLoaderInit.initImageLoader();
        } catch (IOException e) {
            // An I/O error is only logged; callAfterRun stays true, so afterRun still runs.
            PlumeLog.logWarning(Outem.class, "Error in outem:" + e.getMessage());
        } catch (final Throwable t) {
            callAfterRun = false;
            PlumeLog.logError(Outem.class, "error in outem "+this, t);
        } finally {
            finished = true;
            // afterRun runs on a fresh thread, so cleanup does not hold the executor's single
            // worker thread.
            if (callAfterRun) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        afterRun();
                    }
                };
                thread.start();
            }
        }
    }

    private void notifyFailure(Throwable t) {
        // finished is set before the listeners are called, so they see the outem as done.
        finished = true;
        OutboxService.onOutemFailed(this, t);
    }

	public String getText() {
        return text;
    }

	public final A getAccount() {
		return account;
	}

	public final void setService(OutboxService service) {
		this.service = service;
	}

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(64);
		// The tag builder writes the class name and an open brace with an identity hash, which the
		// final '}' closes, giving text like Name{hash id=5 success=false}.
		DebugUtils.buildShortClassTag(this, b);
		b.append(" id=").append(outemId);
		b.append(" success=").append(success);
		b.append('}');
		return b.toString();
	}

    public final String getTag() {
        return tag;
    }

    public final String getError() {
		return error;
	}
}
