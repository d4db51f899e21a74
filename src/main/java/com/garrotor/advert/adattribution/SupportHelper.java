/*
 * Runs the work the support service is asked for and tells its listener when to start and stop.
 * Each dispatch task or configuration request raises runningTasks while in flight and lowers it
 * when it finishes; stopIfIdle then asks the listener to stop once nothing runs, the app is in the
 * background and release has not been called.
 */
package com.garrotor.advert.adattribution;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.configuration.ConfigurationResult;
import com.garrotor.advert.internal.Logger;

import java.util.concurrent.RejectedExecutionException;

/**
 * Does the work the support service is asked for. Attribution events waiting to be sent are
 * dispatched when the service starts and when a delivery is asked for, and the SDK configuration
 * is fetched when asked for; the service is let go once that work is done while the app is in the
 * background.
 */
class SupportHelper {

	interface Listener {
		void onStart();

		void onStop();
	}

	private static final String ACTION_DISPATCH_EVENTS = "geofence_dispatch_events_request";

	private final Application application;
	private Listener listener;
	/**
	 * Starts true, so the service may stop after its first work unless told the app is in the
	 * foreground.
	 */
	private boolean appInBackground = true;
	/**
	 * Dispatch tasks and configuration requests in flight; the service is kept while this is above
	 * 0.
	 */
	private int runningTasks = 0;
	private boolean released = false;

	SupportHelper(Application application) {
		this.application = application;
	}

	void setListener(Listener listener) {
		this.listener = listener;
	}

	void handleIntent(Intent intent, String action) {
		if (VerveSupportService.ACTION_START_SUPPORT_SERVICE.equals(action)) {
			if (listener != null) {
				listener.onStart();
			}
			dispatchEvents();
		} else if (VerveSupportService.ACTION_START_DELIVER.equals(action)
				|| VerveSupportService.ACTION_REQUEST_FORCE_DELIVER.equals(action)
				|| ACTION_DISPATCH_EVENTS.equals(action)) {
			dispatchEvents();
		} else if (VerveSupportService.ACTION_REQUEST_CONFIGURATION.equals(action)) {
			requestConfiguration();
		} else {
			Logger.logDebug("SupportHelper - " + action + " is not handled here");
			// Unknown actions start no work, so the service may stop right away.
			stopIfIdle();
		}
	}

	private void dispatchEvents() {
		// Wake lock id 0 and no new events: only the events already stored are posted.
		EventDispatchTask task = new EventDispatchTask(application, 0) {
			@Override
			protected void onPostExecute(Boolean allSent) {
				runningTasks--;
				stopIfIdle();
			}
		};
		try {
			// Counted before execution so the stopIfIdle in onPostExecute sees it; a rejected task
			// is uncounted again.
			runningTasks++;
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			runningTasks--;
			Logger.logError("Cannot Execute task: " + e.getMessage());
		}
	}

	private void requestConfiguration() {
		ConfigurationRequest request = new ConfigurationRequest(SupportServiceUtils.getPartnerKeyword(application),
				VerveAdSDK.instance().getConfigurationServerUrl());
		runningTasks++;
		request.requestConfiguration(application, new ConfigurationRequest.ConfigurationCallback() {
			@Override
			public void onConfigurationRequestFinished(ConfigurationResult result) {
				Logger.logDebug("SupportHelper - configuration request finished: " + result.getCode());
				runningTasks--;
				stopIfIdle();
			}
		}, 0);
	}

	private void stopIfIdle() {
		if (!released && runningTasks == 0 && appInBackground && listener != null) {
			listener.onStop();
		}
	}

	void setAppInBackground(boolean isInBackground) {
		this.appInBackground = isInBackground;
		stopIfIdle();
	}

	void release() {
		released = true;
		// With the listener cleared, no later finish can call onStop.
		listener = null;
	}
}
