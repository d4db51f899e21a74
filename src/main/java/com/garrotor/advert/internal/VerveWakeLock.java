/*
 * Wraps a partial wake lock that is acquired for at most one minute on construction and counts the
 * tasks sharing it. newLockedTask and releaseLock move the count, and the lock is released when it
 * reaches zero. timeoutHandler, scheduled with single(LOCK_TIMEOUT_MS), zeroes the count, releases
 * the lock and asks WakeLockManager to drop this object.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.os.PowerManager;

import com.garrotor.advert.VerveHandler;

public class VerveWakeLock {
	private static final int LOCK_TIMEOUT_MS = 60 * 1000;
	
	final PowerManager.WakeLock wakeLock;
	private final VerveHandler timeoutHandler;

	int refCount = 1; //new object is locked per default
	
	public VerveWakeLock(Context context, String name) {		
		wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
		// Not reference counted, so a single release frees the lock however many times acquire
		// ran.
		wakeLock.setReferenceCounted(false);
		
		wakeLock.acquire(LOCK_TIMEOUT_MS);
		timeoutHandler = new VerveHandler() {
			
			@Override
			public void execute() {
				refCount = 0;
				wakeLock.release(); 
				
				removeLockReference();
			}
		};
		
		timeoutHandler.single(LOCK_TIMEOUT_MS);
	}

	public void newLockedTask() {
		refCount++;
	}

	public boolean releaseLock() {
		boolean destroyed = false;
		
		refCount--;
		
		// Only an exact zero releases; any further call takes the count negative and returns
		// false.
		if (refCount == 0) {
			timeoutHandler.stopRepeat();
			wakeLock.release();

			destroyed = true;
		}
		
		return destroyed;
	}


	public void forceReleaseLock() {
		timeoutHandler.stopRepeat();
		wakeLock.release();
	}

	final void removeLockReference() {
		if (!WakeLockManager.instance().removeLock(this)) {
			Logger.logDebug("VerveWakeLock - removeLockReference: no reference present");
		}
	}	
}
