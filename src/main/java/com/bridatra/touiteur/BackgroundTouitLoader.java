/*
 * Android service that refreshes timelines in the background while no app screen is in front,
 * collects new touits and posts them as notifications once updates end. onStartCommand may first
 * put the service in the foreground, then starts UpdateThread for the background action.
 * ActivityMonitor callbacks attach this service to UpdateThread as a listener or detach it. When
 * UpdateThread reports it has stopped, the collected touits are notified and the service stops
 * itself. The wakelock id received at start is kept so that each finished update can hand it back
 * to BackgroundTouitStarter.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import co.tophe.HttpTimeoutException;

import com.bridatra.http.errors.ApiException;
import com.bridatra.notifications.NotificationChannels;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TimelineUpdate;
import com.bridatra.socialapi.facebook.FacebookUpdate;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.PictureCache;
import com.bridatra.touiteur.pictures.PictureLoader;

import java.net.SocketTimeoutException;

public class BackgroundTouitLoader extends BaseService implements ActivityMonitor.ActivityFrontListener, UpdateThread.UpdateThreadListener {
	/**
	 * Holds touits received during updates until onUpdateThreadRunningChanged notifies them. It is
	 * switched active on create and when a screen leaves the front, and inactive on destroy or
	 * when a screen comes to the front.
	 */
	private final TouitsHandler touitsHandler = new TouitsHandler();
	/**
	 * Read from the start intent's "forced" extra. It lets a refresh run without network, is
	 * passed to the notification step, and is then reset.
	 */
	private boolean forcedRefresh;
	/**
	 * True only while addListener runs in onActivityFrontChanged, so a running-state callback
	 * fired during registration does not stop the service.
	 */
	private boolean registering;
	/**
	 * Wakelock id taken from the start intent; it stays zero until one is received.
	 */
	private int wakeLockId;

	@Override
	public void onCreate() {
		super.onCreate();
		touitsHandler.setActive(true);
		ActivityMonitor.getInstance().addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		touitsHandler.setActive(false);
		ActivityMonitor.getInstance().removeListener(this);
		UpdateThread.instance.removeListener(this);
	}

	public static boolean isNetworkAvailable() {
		return NetworkManager.getInstance().isConnected() && !NetworkManager.getInstance().isRestricted();
	}

	private static Intent newIntent() {
		return new Intent(Touiteur.appContext, BackgroundTouitLoader.class);
	}

	public static void stopLoader() {
		Touiteur.appContext.stopService(newIntent());
	}

	@Override
	public final void onActivityFrontChanged(Activity activity, boolean front) {
		TouiteurLog.debug(BackgroundTouitLoader.class, true, "onActivityFrontChanged "+activity+" front:"+front);
		if (front) {
			// A screen is in front now, stop listening to updates
			UpdateThread.instance.removeListener(this);
			BackgroundTouitStarter.reschedule();
			touitsHandler.setActive(false);
		} else {
			touitsHandler.setActive(true);
			registering = true;
			UpdateThread.instance.addListener(this);
			registering = false;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		PictureCache.clear();
		PictureLoader.clearMemory();
	}

	@Override
	public final void onNewTouit(TimeStampedTouit<?> touit) {
		// Muted touits are dropped and only logged.
		if (!DBMutes.instance.isMuted(touit) && (touitsHandler != null))
			touitsHandler.addTouit(touit);
		else
			TouiteurLog.verbose(BackgroundTouitLoader.class, "No handler:" + touitsHandler + " or touit is muted:"
					+ DBMutes.instance.isMuted(touit));
	}

	@Override
	public final void onUpdateError(Throwable throwable, Account<?> owner, TimelineUpdate<?> update) {
		if (throwable instanceof SocketTimeoutException
				|| (throwable.getCause() instanceof SocketTimeoutException)
				|| (throwable instanceof HttpTimeoutException)) {
			TouiteurLog.warn(BackgroundTouitLoader.class, true, "timeout during update, reschedule");
			// The retry delay is 60 times the configured interval in minutes, with the interval
			// never taken below 3: an interval of 1 gives 180, and 15 gives 900.
			final int interval = 60 * Math.max(3, BackgroundTouitStarter.getIntervalMinutes());
			BackgroundTouitStarter.scheduleIn(interval);
		} else if(throwable instanceof ApiException) {
			// Only an API blackout is shown to the user; other non-timeout errors are ignored
			// here.
			if (((ApiException)throwable).isBlackout()) {
				ToastUtils.showError(this, R.string.twitter_api_blackout);
			}
		}
	}

	@Override
	public final void onUpdateThreadRunningChanged(boolean running) {
		TouiteurLog.trace(BackgroundTouitLoader.class, this+" onUpdateThreadRunningChanged running:"+running+" isRegistering:"+registering);
		// The update thread has stopped outside registration, so the collected touits are
		// notified, the forced flag is reset for the next start, and the service ends.
		if (!running && !registering) {
			touitsHandler.notifyTouits(Touiteur.appContext, forcedRefresh);
			forcedRefresh = false;

			TouiteurLog.verbose(BackgroundTouitLoader.class, "No UpdateThread running stopping the service"
					+ " mTouitsHandler:" + touitsHandler);

			stopSelf();
		}
	}

	@Override
	public final void onFacebookUpdate(FacebookUpdate facebookUpdate) {}

	@Override
	public final void onUpdateDone(TimelineUpdate<?> update) {}

	@Override
	public final void onUpdateFinished(TimelineUpdate<?> update, boolean succeed) {
		// A fresh intent carries the stored wakelock id so the starter can release the wakelock it
		// took when starting this service.
		final Intent intent = newIntent();
		intent.putExtra("android.support.content.wakelockid", wakeLockId);
		BackgroundTouitStarter.completeWakefulIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		boolean forceNotification = false;
		// The force-notification extra is only read on Android 8 and later; earlier versions never
		// go to the foreground here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			forceNotification = intent != null ? intent.getBooleanExtra(BaseService.EXTRA_FORCE_NOTIFICATION, false) : false;
		}
		if (forceNotification) {
			String title = getString(R.string.app_name);
			String body = getString(R.string.notification_from_background_loader);
			if (Build.VERSION.SDK_INT >= 26) {
				TouitsHandler.createNotificationChannels(Touiteur.appContext.getApplicationContext());
			}
			NotificationCompat.Builder notiBuilder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notiBuilder = new NotificationCompat.Builder(this, NotificationChannels.BACKGROUND_CHANNEL_ID);
			} else {
				notiBuilder = new NotificationCompat.Builder(this);
			}

			notiBuilder.a(2, false);
			NotificationCompat.Builder contentBuilder = notiBuilder.a(title).b(body).a(android.R.color.transparent);
			contentBuilder.g = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.icon);

			startForeground(101, contentBuilder.a(R.drawable.icon).b());
			TouiteurLog.debug(BackgroundTouitLoader.class, "startForegroundTouitLoader");
			TouiteurLog.debug(BackgroundTouitLoader.class, "Show notification to start service in foreground on Android 8 and above versions.");
		}
		// Only the background action triggers a refresh; any other intent, including a null
		// restart intent, just returns START_STICKY.
		if (intent != null && "com.bridatra.touiteur.action.BACKGROUND".equals(intent.getAction())) {
			// If we received the wakeLockId we need to remember it to release the wakelock later
			if (intent.getExtras()!=null && intent.getExtras().containsKey("android.support.content.wakelockid"))
				wakeLockId = intent.getExtras().getInt("android.support.content.wakelockid", 0);

			forcedRefresh = intent.getBooleanExtra("forced", false);
			// Refreshes when forced or on a connected, unrestricted network, and only if
			// RefreshPolicy allows background refresh. Otherwise the service stops at once and the
			// wakelock is released through the received intent.
			if ((forcedRefresh || isNetworkAvailable()) && RefreshPolicy.canRefreshInBackground()) {
				UpdateThread.instance.startUpdates(true, true, true);
			} else {
				TouiteurLog.info(BackgroundTouitLoader.class, true, "No network, don't refresh in the background");
				stopSelf();
				BackgroundTouitStarter.completeWakefulIntent(intent);
			}
		}

		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
