/*
 * Downloads an image in the background, mirrors its progress in a system notification and tells a
 * listener the outcome. startDownload creates a DownloadImageTask aimed at the public Downloads
 * folder and runs it on the AsyncTask thread pool. The task calls back progressUpdate, successful
 * or failed, and each reposts the notification under this handler's notificationId, so every new
 * state replaces the previous one. On success the file goes to FileMediaScan and the notification
 * opens the image. The listener is held weakly, so a collected listener simply gets no callback.
 */
package com.garrotor.advert.internal.mraidtools;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.garrotor.advert.internal.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

/**
 * Supply direct access to image download workflow.
 */
public class DownloadImageHandler implements DownloadImageTask.DownloadImageTaskListener {

	public interface DownloadImageHandlerListener {

		public void onCompleted(String url);

		public void onFail(String url);
	}

	/**
	 * Static counter shared by all handlers; each constructor takes the next value (0, 1, 2, ...)
	 * as its notificationId, so separate downloads get separate notifications.
	 */
	private static int instanceCount = 0;

	/**
	 * Weak, so the running task, which holds this handler, does not also keep the listener alive.
	 */
	private final WeakReference<DownloadImageHandlerListener> listenerRef;
	private final Context context;
	private final int notificationId;
	private final String url;
	/**
	 * Passed to setWhen in every progress notification so the shown time stays at the download's
	 * start.
	 */
	private final long startTime;

	private int smallIcon;
	private int errorIcon;
	private int doneIcon;

	public DownloadImageHandler(DownloadImageHandlerListener listener, Context context, String url) {
		this.listenerRef = new WeakReference<DownloadImageHandlerListener>(listener);
		this.context = context;
		this.url = url;
		startTime = System.currentTimeMillis();
		notificationId = instanceCount++;
		setupIcons();
	}

	/**
	 * Each icon is probed by loading the system drawable; if the lookup throws
	 * Resources.NotFoundException, the app's icon from ApplicationInfo stands in.
	 */
	private void setupIcons() {
		try {
			ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download);
			smallIcon = android.R.drawable.stat_sys_download;
		} catch (Resources.NotFoundException e) {
			smallIcon = context.getApplicationInfo().icon;
		}

		try {
			ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
			doneIcon = android.R.drawable.stat_sys_download_done;
		} catch (Resources.NotFoundException e) {
			doneIcon = context.getApplicationInfo().icon;
		}

		try {
			ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
			errorIcon = android.R.drawable.stat_sys_warning;
		} catch (Resources.NotFoundException e) {
			errorIcon = context.getApplicationInfo().icon;
		}
	}

	@SuppressLint("NewApi")
	public void startDownload() {
		// The task reports back to this handler through DownloadImageTaskListener.
		DownloadImageTask task = new DownloadImageTask(url, downloadDirectory(), this);
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Current -1 with total 0 leaves the percentage empty, since one percent of 0 is 0,
			// and selects the indeterminate bar.
			showProgress("Starting download", url, -1, 0);
		} catch (RejectedExecutionException e) {
			Logger.logError("Cannot Execute task: " + e.getMessage());
			showFailure(url);
			notifyListener(false);
		}
	}

	private void notifyListener(boolean isSuccess) {
		DownloadImageHandlerListener listener = listenerRef.get();
		if (listener != null) {
			if (isSuccess) {
				listener.onCompleted(url);
			} else {
				listener.onFail(url);
			}
		}
	}

	/**
	 * Returns the text after the last '/', e.g. "/sdcard/Download/cat.png" gives "cat.png";
	 * without a slash lastIndexOf is -1 and the whole path is returned.
	 */
	private String fileNameOf(String path) {
		return path.substring(path.lastIndexOf('/') + 1, path.length());
	}

	private File downloadDirectory() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
	}

	private void scanMedia(String path) {
		new FileMediaScan(context, path).connect();
	}

	@Override
	public void failed(String url) {
		showFailure(url);
		notifyListener(false);
	}

	@Override
	public void successful(String path) {
		// The scan is started first, then the listener is told, then the notification switches to
		// the finished state.
		scanMedia(path);
		notifyListener(true);
		showSuccess(path);
	}

	@Override
	public void progressUpdate(ProgressUpdate update) {
		showProgress(update.getFileName(), update.getHost(), update.getCurrent(), update.getTotalLength());
	}

	private void showFailure(String url) {
		NotificationCompat.Builder ncb = new NotificationCompat.Builder(context);
		ncb.setContentTitle("Downloading failed");
		ncb.setContentText(url);
		ncb.setProgress(0, 0, false);
		ncb.setSmallIcon(errorIcon);
		ncb.setOngoing(false);
		ncb.setAutoCancel(true);
		// An empty Intent is attached as content intent; auto-cancel removes the notification when
		// it is tapped.
		ncb.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, ncb.build());
	}

	private void showSuccess(String path) {
		NotificationCompat.Builder ncb = new NotificationCompat.Builder(context);
		ncb.setContentText("Download finished");
		ncb.setContentTitle(fileNameOf(path));
		ncb.setSmallIcon(doneIcon);
		ncb.setOngoing(false);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		// From Android 7 on a file:// URI may not leave the app, so the app's FileProvider hands it out.
		File file = new File(path);
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
		intent.setDataAndType(uri, "image/*");
		// NEW_TASK is needed because the activity is started from a notification rather than an
		// activity; the read grant lets the viewer open the content URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ncb.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, ncb.build());
	}

	private void showProgress(String title, String host, double current, double total) {
		NotificationCompat.Builder ncb = new NotificationCompat.Builder(context);
		ncb.setContentTitle(title);
		ncb.setSmallIcon(smallIcon);
		ncb.setOngoing(true);
		ncb.setWhen(startTime);
		ncb.setAutoCancel(true);

		// One percent of total, then current divided by it, e.g. total 2000 and current 500 give
		// onePct 20 and "25%". An unknown total (-1) or a zero total leaves it empty.
		String pct = "";
		if (total > -1) {
			double onePct = total / 100;
			if (onePct > 0) {
				pct = (int) (current / onePct) + "%";
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// If either side is unknown the bar is indeterminate; otherwise it is sized in bytes
			// cast to int, with current clamped to total.
			if (total == -1 || current == -1) {
				ncb.setProgress(1, 0, true); // indefinite progress
			} else {
				ncb.setProgress((int) total, Math.min((int) current, (int) total), current == -1);
			}
			ncb.setContentText(host);
			ncb.setContentInfo(pct);

		} else {
			// Before API 14 no progress bar is set, and the text carries the state instead.
			if (total == -1 || current == -1) {
				ncb.setContentText("Downloading...");
			} else {
				ncb.setContentText(String.format("Progress: %s", pct));
			}
		}

		ncb.setContentIntent(PendingIntent.getActivity(this.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, ncb.build());
	}
}
