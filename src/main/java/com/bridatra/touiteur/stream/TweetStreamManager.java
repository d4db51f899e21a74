/*
 * Decides whether the stream service should run and passes its connection state on to registered
 * monitors. setWantsServiceRunning and onTwitterFirstQuery both lead to assertRunningStream, which
 * starts or stops the service. The running service reports back through notifyStreamConnecting and
 * notifyStreamStatus. These store it in mRunningStreamService and send the event to every monitor.
 * A monitor that registers later is told the current state straight away.
 */
package com.bridatra.touiteur.stream;

import com.bridatra.touiteur.AppUtils;

import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitStreamService;
import com.bridatra.socialapi.twitter.TwitterUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.TouiteurUtils;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import twitter4j.TwitterAPIConfiguration;

public class TweetStreamManager implements TouitContext.StreamManager, TwitterUtils.FirstTwitterQueryListener {
	
	/**
	 * A copy-on-write set lets the notify loops iterate while monitors register or unregister, and
	 * add() rejects a monitor that is already present.
	 */
	private final CopyOnWriteArraySet<TouitContext.StreamManager.StreamServiceMonitor> mStreamMonitors = new CopyOnWriteArraySet<TouitContext.StreamManager.StreamServiceMonitor>();
	private TouitStreamService mRunningStreamService;
	private final AtomicBoolean mWantsStreamRunning = new AtomicBoolean();
		
	private static TweetStreamManager instance;
	private TweetStreamManager() {
	}

	/**
	 * Lazily created singleton; the method is synchronized so two threads cannot each create an
	 * instance.
	 */
	public synchronized static TweetStreamManager getInstance() {
		if (instance==null)
			instance = new TweetStreamManager();
		
		return instance;
	}
	
	public void setWantsServiceRunning(boolean set) {
		mWantsStreamRunning.set(set);
		
		assertRunningStream();
	}

	@Override
	public boolean registerStreamServiceMonitor(TouitContext.StreamManager.StreamServiceMonitor monitor) {
		// A monitor that is already registered gets no repeat callback, and false is returned.
		if (!mStreamMonitors.add(monitor)) {
			return false;
		}

		// The new monitor learns the state at once: connected with the stored service, or
		// disconnected with null when none is stored.
		if (mRunningStreamService!=null)
			monitor.onStreamServiceConnected(mRunningStreamService);
		else
			monitor.onStreamServiceDisconnected(null);
		return true;
	}

	@Override
	public boolean unregisterStreamServiceMonitor(TouitContext.StreamManager.StreamServiceMonitor monitor) {
        if (!mStreamMonitors.remove(monitor)) {
			return false;
		}

		// A disconnect is sent only when a service is stored; otherwise the monitor is removed
		// silently.
		if (mRunningStreamService!=null)
			monitor.onStreamServiceDisconnected(mRunningStreamService);
		return true;
	}
	
	@Override
	public void onTwitterFirstQuery(TwitterAPIConfiguration config) {
		assertRunningStream();
	}
	
	/**
	 * Starts the service only when it is wanted and the network is up; otherwise stops it.
	 */
	void assertRunningStream() {
		if (mWantsStreamRunning.get() && AppUtils.hasNetworkConnection()) {
			// The service starts only when this returns true; this object is passed as the
			// listener, and onTwitterFirstQuery re-runs the same check.
			if (TwitterUtils.doAfterFirstTwitterQuery(this)) {
				Touiteur.appContext.startService(TwitterStreamService.getStartIntent());
			}
		} else {
			// Stopping uses the same intent that starts the service.
			Touiteur.appContext.stopService(TwitterStreamService.getStartIntent());
		}
	}
	
	public void notifyStreamStatus(TouitStreamService streamService, boolean isAlive) {
		TouiteurLog.v(false, "Twitter streams are alive:"+ isAlive);                 
		if (isAlive) {
			mRunningStreamService = streamService;
			for (TouitContext.StreamManager.StreamServiceMonitor monitor : mStreamMonitors) {
				monitor.onStreamServiceConnected(mRunningStreamService);
			}
		} else if (mRunningStreamService!=null) {
			for (TouitContext.StreamManager.StreamServiceMonitor monitor : mStreamMonitors) {
				monitor.onStreamServiceDisconnected(mRunningStreamService);
			}
			// The field is cleared after the loop so that monitors still receive the service that
			// went down.
			mRunningStreamService=null;
		}
	}

	public void notifyStreamConnecting(TouitStreamService streamService) {
		// The connecting service is stored right away, so a later unregister treats it as
		// running before it reports alive.
		mRunningStreamService = streamService;
		for (TouitContext.StreamManager.StreamServiceMonitor monitor : mStreamMonitors) {
			monitor.onStreamServiceConnecting(mRunningStreamService);
		}
	}
}
