/*
 * Decides per intent action, from matching configuration flags, whether to hold a wake lock while
 * starting the support service. Locks are kept in a static table keyed by positive integer ids,
 * and 0 means no lock. The id travels in an intent extra so whoever handles the intent can read it
 * back with getLockId and release it. Every read or write of the table synchronizes on the table
 * itself. A lock is created only when the screen is off and power-save mode is off.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;

public class WakeLockManager {

	private static volatile WakeLockManager instance;

	private static final String WAKELOCK_ID_EXTRA = "WakeLockManager.wakelockid";

	/**
	 * Shared by all callers; guarded by its own monitor.
	 */
	private static final SparseArray<VerveWakeLock> wakeLocks = new SparseArray<VerveWakeLock>();
	/**
	 * Next id to hand out; reset to 1 after overflow so ids stay positive.
	 */
	private static int nextLockId = 1;

	public static WakeLockManager instance() {
		if (instance == null) {
			instance = new WakeLockManager();
		}

		return instance;
	}

	private WakeLockManager() {
		super();
	}

	/**
	 * Returns true if the service was started or is already running. Empty or unknown actions, and
	 * start_collect with an unknown or missing collect_name, start the service without a lock.
	 */
	public boolean handleWakeLockAndStartService(Context context, Intent intent, Configuration configuration) {
		// The configuration decides per action whether a wake lock is taken before starting the service
		boolean needWakeLock = false;
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) {
			if ("start_collect".equals(action)) {
				String collOpt = intent.getStringExtra("collect_name");
				if (!TextUtils.isEmpty(collOpt)) {
					if ("settings".equals(collOpt)) {
						needWakeLock = configuration.getSettingsConfig().isWakeLock();
					} else if ("device".equals(collOpt)) {
						needWakeLock = configuration.getDeviceConfig().isWakeLock();
					} else if ("battery".equals(collOpt)) {
						needWakeLock = configuration.getBatteryConfig().isWakeLock();
					} else if ("processes".equals(collOpt)) {
						needWakeLock = configuration.getProcessesConfig().isWakeLock();
					} else if ("heading".equals(collOpt)) {
						needWakeLock = configuration.getHeadingConfig().isWakeLock();
					}
				}
			} else if ("start_location_request".equals(action)) {
				needWakeLock = configuration.getLocationConfig().isWakeLock();
			} else if ("start_deliver".equals(action)) {
				needWakeLock = configuration.getSupplementalDataConfig().isWakeLock();
			} else if ("geofence_query_request".equals(action) ||
				"geofence_sort_request".equals(action) ||
				"geofence_dispatch_events_request".equals(action)) {
				needWakeLock = configuration.getAdvAttributionConfig().isWakeLock();
			} else if ("start_swirl".equals(action)) {
				needWakeLock = configuration.getSwirlConfig().isWakeLock();
			} else if ("request_configuration".equals(action)) {
				needWakeLock = configuration.getRefreshConfig().isWakeLock();
			}
		}

		boolean started = false;

		if (needWakeLock) {
			// Holding the table monitor across creation and start makes a release of this id from
			// another thread wait until the start attempt returns.
			synchronized (wakeLocks) {
				int lockId = createLock(context, action);
				// The id can be 0 when createLock declined, and 0 is still written.
				intent.putExtra(WAKELOCK_ID_EXTRA, lockId);
				started = startSupportServiceOrRelease(context, intent, lockId);
			}
		} else {
			started = startSupportServiceOrRelease(context, intent, 0);
		}

		return started;
	}

	private boolean startSupportServiceOrRelease(Context context, Intent intent, int wakeLockId) {
		boolean result = SupportServiceUtils.startSupportService(context, getClass().getCanonicalName(), intent);

		// A false start result still counts as started when the service is already running; only
		// when both fail is the lock released.
		if (!VerveSupportService.isRunning() && !result) {
			Logger.logDebug("handleWakeLockAndStartService - NOT STARTED !!!");
			if (wakeLockId > 0) {
				releaseLock(wakeLockId);
			}

			result = false;
		} else {
			result = true;
		}

		return result;
	}

	public int createLock(Context context, String tag) {
		PowerManager pwm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		boolean isScreenOn;
		// isInteractive exists from API 20; older devices use isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			isScreenOn = pwm.isInteractive();
		} else {
			isScreenOn = pwm.isScreenOn();
		}

		boolean powerSaveOff;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Also true when the API is too old to tell.
			powerSaveOff = !pwm.isPowerSaveMode();
		} else {
			powerSaveOff = true;
		}

		int lockId = 0;

		// Example: with the screen on, no lock is stored, 0 is returned, and the service is still
		// started.
		if (powerSaveOff && !isScreenOn) {
			synchronized (wakeLocks) {
				// Example: when nextLockId is Integer.MAX_VALUE, that id is handed out, the
				// increment overflows to a negative value, and the counter is reset to 1.
				lockId = nextLockId++;
				if (nextLockId <= 0) {
					nextLockId = 1;
				}
				// Stored under the new id with the intent action as its tag.
				wakeLocks.put(lockId, new VerveWakeLock(context, tag));
			}
		}

		return lockId;
	}

	public boolean releaseLock(int lockId) {
		return releaseLockInternal(lockId, false);
	}

	public boolean forceReleaseLock(int lockId) {
		return releaseLockInternal(lockId, true);
	}

	/**
	 * Id 0 or an unknown id returns false. A normal release removes the entry only when
	 * VerveWakeLock.releaseLock returns true, otherwise the entry stays; a forced release always
	 * removes it.
	 */
	private boolean releaseLockInternal(int lockId, boolean force) {
		boolean res = false;
		if (lockId != 0) {
			synchronized (wakeLocks) {
				VerveWakeLock verveWakeLock = wakeLocks.get(lockId);
				if (verveWakeLock != null) {
					if (force) {
						verveWakeLock.forceReleaseLock();

						wakeLocks.remove(lockId);

						res = true;
					} else if (verveWakeLock.releaseLock()) {
						wakeLocks.remove(lockId);

						res = true;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Matches by identity, removes only the first matching entry, and returns whether one was
	 * found.
	 */
	boolean removeLock(VerveWakeLock lock) {
		boolean res = false;
		if (lock != null) {
			synchronized (wakeLocks) {
				int size = wakeLocks.size();
				for (int i = 0; i < size; i++) {
					if (lock == wakeLocks.valueAt(i)) {
						wakeLocks.remove(wakeLocks.keyAt(i));

						res = true;

						break;
					}
				}
			}
		}

		return res;
	}

	public void addNewLockedTask(int lockId) {
		// No effect for id 0 or an id no longer in the table.
		if (lockId != 0) {
			synchronized (wakeLocks) {
				VerveWakeLock verveWakeLock = wakeLocks.get(lockId);
				if (verveWakeLock != null) {
					verveWakeLock.newLockedTask();
				}
			}
		}
	}

	public int getLockId(Intent intent) {
		// 0 when the intent has no id extra.
		return intent.getIntExtra(WakeLockManager.WAKELOCK_ID_EXTRA, 0);
	}
}
