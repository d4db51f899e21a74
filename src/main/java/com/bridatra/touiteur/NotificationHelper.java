/*
 * Collects incoming touits, picks the one that backs the current notification, and pushes counts
 * to widgets and pending touits to the background notifier. onNewTouit queues and counts every
 * touit. For touits not from the user, it sets a notify flag and picks a current touit, with
 * direct messages taking precedence over mentions and mentions over home tweets. notifyIfNeeded
 * then refreshes widgets, hands pending touits on when notifications are enabled, and resets the
 * count, flag and list. persistCurrentNotification saves or restores the current touit's id in a
 * private preferences file; static helpers cancel notifications and create the system channel.
 */
package com.bridatra.touiteur;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bridatra.media.AppPrefs;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.touiteur.appwidgets.AppLogger;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.notifications.BackgroundTouitsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class NotificationHelper {
	public static int notificationId = 998;

	/**
	 * Set when a touit passes its type's preference check, and cleared at the end of
	 * notifyIfNeeded.
	 */
	private final AtomicBoolean hasNotification = new AtomicBoolean();
	private final AtomicInteger newTouitCount = new AtomicInteger();
    private TimeStampedTouit<?> currentTouit;
    private List<TimeStampedTouit<?>> pendingTouits = new ArrayList<>();
    /**
     * This static lock guards pendingTouits across all instances, while the prefs object serves as
     * the lock for currentTouit.
     */
    private static Object touitsLock = new Object();
	
	Handler handler = new Handler(Looper.getMainLooper());
	
	private static SharedPreferences prefs;
	/**
	 * Once cancelAll has run this stays true, so later persist calls remove the saved id instead
	 * of writing it.
	 */
	private static boolean cancelling = false;

	public final void persistCurrentNotification(boolean restore) {
		initPrefs();
		
		synchronized (prefs) {
    		if (restore) {
    			currentTouit = null;
            	// The value -1 means no id is saved; any other value is looked up in the touit
            	// database.
            	long id = prefs.getLong("CurrentNotificationId", -1);
            	if (id != -1) currentTouit = TouitDatabase.getInstance().getTouitFromTable(TweetId.fromId(id), false);
    		} else {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (!cancelling && currentTouit instanceof TouitTweet) {
		    		// The tweet id string is parsed as a long, so it must be numeric. A current
		    		// touit that is not a tweet clears the saved id instead.
		    		editor.putLong("CurrentNotificationId", Long.parseLong(((TouitTweet)currentTouit).getId().getString()));
		    	} else {
					editor.remove("CurrentNotificationId");
		    	}
		    	editor.apply();
		    	// After saving, the in-memory touit is dropped; a later restore call reloads it
		    	// from the saved id.
		    	currentTouit = null;
    		}
    	}
	}

	/**
	 * Lazily opens the ServiceRunning preferences file. The method is synchronized on the class,
	 * so concurrent first calls open it only once.
	 */
	private static synchronized void initPrefs() {
		if (prefs == null) prefs = Touiteur.appContext.getSharedPreferences("ServiceRunning", Context.MODE_PRIVATE);
	}
	
	public static void cancelAll() {
		// Any Throwable raised below is swallowed, so callers never see a failure from this
		// method.
		try {
			cancelling = true;
			
			initPrefs();
			synchronized (prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("CurrentNotificationId");
				editor.apply();
			}
			
			NotificationManager nm = (NotificationManager) Touiteur.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
			// The fixed id 998 matches the initial value of notificationId.
			nm.cancel(998);
			
		} catch (Throwable t) {}
	}

    public static void cancelNotification(int notificationId) {
    	((NotificationManager) Touiteur.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    private static boolean channelCreated = false;
	@TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        // Notification channels exist only from API level O; below it this method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The static flag skips the system lookup after the first success in this process.
            if(channelCreated) {
                return; //Already created
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();

            boolean channelFound = false;
            if(channels != null) {
                for(NotificationChannel channel : channels) {
                    if(channel.getId().equals(AppPrefs.systemChannelIdKey)) {
                        channelFound = true;
                        channelCreated = true;
                        break;
                    }
                }
            }

            if(!channelFound) {
                CharSequence title = "Plume channel for receiving system notifications";
                // The channel is created with IMPORTANCE_NONE, so notifications posted to it are
                // not shown.
                NotificationChannel channel = new NotificationChannel(AppPrefs.systemChannelIdKey, title, NotificationManager.IMPORTANCE_NONE);
                notificationManager.createNotificationChannel(channel);
                channelCreated = true;
            }

        }
    }

    /**
	 * @param type of touit in {@link TimeStampedTouit}
	 * @return the User Preference associated with this type of notification
	 */
	static UserPreferences getPreferenceForType(final int type) {
		// Types 1 and 6 map to tweets and 2 maps to mentions. Every other type, including 3, maps
		// to direct messages.
		switch (type) {
		case 1:
		case 6:
			return UserPreferences.EnableNotificationsForTweets;
		case 2:
			return UserPreferences.EnableNotificationsForMentions;
		default:
			return UserPreferences.EnableNotificationsForDMs;
		}
	}
	
	public final synchronized void onNewTouit(final TimeStampedTouit<?> touit) {
        // The user's own touits never set a notification, but they are still queued and counted
        // below.
        if (!touit.isOurOwn()) {
			initPrefs();
			
            switch (touit.getType()) {
            // Only types 3, 2 and 1 can set the flag; a touit of any other type is only queued.
            case 3:
                if (UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotificationsForDMs) && !touit.isOurOwn()) {
                	hasNotification.set(true);
            		synchronized (prefs) { currentTouit = (TouitTweet) touit; }
                }
                break;

            case 2:
                // Is it a mention notification ?
                if (UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotificationsForMentions)) {
                	hasNotification.set(true);
                    // A mention replaces the current touit unless that touit is a direct message.
                    synchronized (prefs) { if (this.currentTouit==null || this.currentTouit.getType()!=3) currentTouit = (TouitTweet) touit; }
                }
                break;

            case 1:
                // Is it a home tweet notification ?
                if (UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotificationsForTweets)) {
                	hasNotification.set(true);
                    // A home tweet replaces only an empty slot or another home tweet.
                    synchronized (prefs) { if (this.currentTouit==null || this.currentTouit.getType()==1) currentTouit = (TouitTweet) touit; }
                }
                break;
            }
        }
        
        synchronized (touitsLock) {
            pendingTouits.add(touit);
		}
        newTouitCount.incrementAndGet();
	}

    public final synchronized void notifyIfNeeded(Context context, boolean forceUpdate) {
		long now = System.currentTimeMillis();
		Long lastUpdate = HiddenPrefKey.preferences().getLong(HiddenPrefKey.LastWidgetUpdate);
		PlumeLog.logVerbose(NotificationHelper.class, true, "notifyIfNeeded forced:"+forceUpdate
				+" mNotify:"+hasNotification
				+" mNewTouitsCount:"+newTouitCount
				);
			
		// Widgets refresh when forced, when a notification is pending, when they were never
		// updated, or more than 10 s after the last update. Example: a last update at 1000 ms and
		// now at 11500 ms qualifies.
		if (forceUpdate || hasNotification.get()
				|| lastUpdate==HiddenPrefKey.LastWidgetUpdate.defaultValue // or we never updated the widget yet
				|| now > lastUpdate + 10000) {
			// The last argument is true only for a routine refresh that is neither forced nor
			// caused by a notification.
			AppLogger.updateWidgets(context, newTouitCount.get(), !forceUpdate && !hasNotification.get());
			HiddenPrefKey.preferences().putLong(HiddenPrefKey.LastWidgetUpdate, now);
		}
		
		if (hasNotification.get()) {
        	if (UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotifications)) {
            	synchronized (touitsLock) {
                    // Runs only when notifications are enabled overall and at least one touit is
                    // pending.
                    if(pendingTouits != null && !pendingTouits.isEmpty()) {
            			BackgroundTouitsHandler.getInstance().notifyTouits(pendingTouits);
            		}
            	}
        	}
		}
		
		// Pending touits are cleared on every call, whether or not they were shown.
		synchronized (touitsLock) {
			pendingTouits.clear();
		}
			
		PlumeLog.logVerbose(NotificationHelper.class, true, "resetNotificationData mNotify:"+hasNotification);
			
		// Reset on every call, so the widget count covers only touits received since the previous
		// call.
		newTouitCount.set(0);
		hasNotification.set(false);
			
    }
}
