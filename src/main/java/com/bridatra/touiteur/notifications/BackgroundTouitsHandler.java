/*
 * Posts system notifications for new touits while no activity is visible, and keeps the launcher
 * badge in step with unread counters. notifyTouits picks the touits to notify: the last one when
 * grouping is off, or up to the last five when it is on. For each grouped touit it queues an
 * avatar preload on the main thread, and it hands every chosen touit to postNotification.
 * postNotification drops ids it has seen recently and runs the rest on a four-thread pool. Each
 * pool task posts a group summary, trims the group through cancelExcessNotifications, then builds
 * the touit notification with NotificationBuilder and posts it from the build listener. notifyLock
 * makes these tasks run one after another. Badge totals are the sum of the unread counts returned
 * for the arguments 1, 2 and 3.
 */
package com.bridatra.touiteur.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.NotificationHelper;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.ActivityVisibilityTracker;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.DBTouitCounters;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class BackgroundTouitsHandler {
    /**
     * Used only to wrap the acquisition of notifyLock at the start of each pool task.
     */
    private static Object syncLock = new Object();
    /**
     * Held by one pool task at a time, from the start of its run until sendNotification or the
     * finally block releases it.
     */
    private static ReentrantLock notifyLock = new ReentrantLock();
    /**
     * Built when the class loads, so Touiteur.appContext must already be set by then.
     */
    private static final BackgroundTouitsHandler INSTANCE = new BackgroundTouitsHandler(Touiteur.appContext);
    /**
     * Keeps up to 1000 touit id strings; once an id is evicted as least recently used, the same
     * touit can be notified again.
     */
    private static LruCache<String, Boolean> recentTouitIds = new LruCache<>(1000);

    private final Context context;
    private final NotificationManager notificationManager;
    private final NotificationGroups summaryHelper;
    public NotificationChannels channelHelper;
    /**
     * Set by cancelExcessNotifications to the number of the first counted notification in a group.
     */
    private AtomicInteger badgeCount = new AtomicInteger();

    private Executor executor;
    private Handler mainHandler;

    private BackgroundTouitsHandler(Context context) {
        // Four worker threads, but notifyLock lets only one task build and post at a time.
        executor = Executors.newFixedThreadPool(4);
        // Used to post avatar preloads to the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        channelHelper = new NotificationChannels(notificationManager);
        summaryHelper = new NotificationGroups(context, notificationManager);
        // Channels are created once, here, so they exist before the first notification is posted.
        channelHelper.createChannels();
    }

    public static BackgroundTouitsHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Records the id before queuing the task, so a later call for the same id returns at once.
     */
    private void postNotification(final TimeStampedTouit<?> touit, final boolean giveAccess) {
        if (recentTouitIds.get(touit.getId().getString()) != null) return;
        recentTouitIds.put(touit.getId().getString(), Boolean.TRUE);
        executor.execute(new Runnable() {
            // Replaced in run by the unread total and then passed on as the badge count.
            int count = 1;
            @Override
            public void run() {
                // Taking notifyLock inside syncLock keeps threads from racing for it. The matching
                // unlock is in sendNotification, so this lock stays held until the builder's
                // listener fires, or until run ends without it firing.
                synchronized (syncLock) {
                    notifyLock.lock();
                }
                try {
                TouitType touitType = TouitType.fromValue(touit.getType());
                String channelId = NotificationChannels.getChannelId(touitType);
                String path = NotificationGroups.getGroupName(touitType);
                // With no group name, no summary is posted and the touit notification gets a null
                // group key.
                if (path != null) {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    // The summary uses the group name as its group key, so touit notifications of
                    // the same type sit under it.
                    Notification notification = new NotificationCompat.Builder(summaryHelper.context, "groups")
                            .setColor(ContextCompat.getColor(summaryHelper.context, R.color.counter_rest))
                            .setSubText(path)
                            .setSmallIcon(R.drawable.notification)
                            .setShowWhen(false)
                            .setStyle(style)
                            .setPriority(4)
                            .setGroupSummary(true)
                            .setSound(Uri.EMPTY)
                            .setAutoCancel(true)
                            .setGroup(path)
                            .build();
                    // Total unread across the three counter arguments, used as the summary's
                    // number.
                    int count = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 1) +
                            DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 2) +
                            DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 3);
                    // On Xiaomi devices the number is left unset; notifyTouits sets the badge
                    // there through a separate notification.
                    if(!isXiaomi(Build.MANUFACTURER))
                        notification.number = count;
                    // The id is the type's ordinal, so each type has one summary that is replaced
                    // each time. cancelExcessNotifications counts only ids above 3, so a summary
                    // stays out of that count only while its ordinal is 3 or less.
                    summaryHelper.notificationManager.notify(touitType.ordinal(), notification);
                }
                // Trimming runs before the new notification is posted.
                cancelExcessNotifications(touitType);
                count = (DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 1) +
                        DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 2) +
                        DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 3));
                NotificationBuilder notification = new NotificationBuilder(BackgroundTouitsHandler.this.context);
                // The touit's hash code is passed to the builder as its request code.
                int requestCode = touit.hashCode();
                TimeStampedTouit<?> message = touit;
                Integer i = count;
                notification.touit = message;
                notification.channelId = channelId;
                notification.groupKey = path;
                notification.requestCode = requestCode;
                notification.badgeCount = i;
                NotificationBuilder.OnBuildListener listener = (notification1, notificationType) -> sendNotification(message, notification, notification1, notificationType);
                // The task runs directly on this pool thread rather than being started on another
                // one.
                new NotificationBuilder.Task(notification, listener).run();
                } finally {
                    // The isHeldByCurrentThread check prevents a second unlock after
                    // sendNotification has already released the lock on this thread, which would
                    // throw IllegalMonitorStateException.
                    if (notifyLock.isHeldByCurrentThread()) notifyLock.unlock();
                }
            }

            // Posts under the id the builder reports, so a later notification with the same id
            // replaces this one.
            private void sendNotification(TimeStampedTouit<?> touit, NotificationBuilder builder, Notification notification, int notificationType) {
                PlumeLog.logInfo(NotificationHelper.class, true, "send new notification from BackgroundTouitsHandler for " + touit);
                // The lock is released before posting, so the next queued task can start building.
                notifyLock.unlock();
                try {
                    Log.e("!!!!!!>", "" + notification.number);
                    notificationManager.notify(builder.getNotificationType(), notification);
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
            }
        });
    }

    /**
     * When grouping is enabled, cancels the first notification of a group
     * once that group holds four or more notifications.
     */
    private synchronized void cancelExcessNotifications(TouitType touitType) {
        if (isGroupingDisabled()) return;
        int size = 0;
        int smallestId = 0;
        // Grouping is disabled below Nougat, so this call is only reached on API levels that
        // provide it.
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        if(activeNotifications == null)
            return;
        for (StatusBarNotification activeNoti: activeNotifications) {
            if (activeNoti.getNotification().getGroup() != null && activeNoti.getNotification().getGroup().equals(NotificationGroups.getGroupName(touitType))){
                // smallestId is the first matching id above 3 in array order, not necessarily the
                // lowest one. Example: a group holding ids 2, 10, 11, 12 and 13 in that order
                // gives smallestId 10 and size 4.
                if(smallestId == 0 && activeNoti.getId() > 3){
                    smallestId = activeNoti.getId();
                    badgeCount.set(activeNoti.getNotification().number);
                    size++;
                }
                else if (activeNoti.getId() > 3) {
                    size++;
                }
            }
        }
        // Four or more counted notifications trigger one cancellation; with the example above, id
        // 10 is cancelled.
        if(size >= 4 && smallestId > 3){
            int id = smallestId;
            // Cancellation is posted to the UI thread through Touiteur.uiHandler, so that field
            // must not be null here.
            Touiteur.uiHandler.runOnUiThread(() -> cancelNotification(id));
            Log.e("CANCEL_NOTIF", "id=" + smallestId + ", size=" + size);
        }
    }

    private void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public static boolean isGroupingDisabled() {
        // Grouping is off below API 24 or when the GroupNotifications preference is false.
        return isBeforeNougat() || !UserPreferences.getInstance().getBoolean(UserPreferences.GroupNotifications);
    }

    public static boolean isBeforeNougat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static Boolean isXiaomi(String man) {
        Log.e("MANUFACTURER: ", man);
        // Compares in lower case, so "Xiaomi" and "XIAOMI" both match. A null argument throws
        // NullPointerException.
        return man.toLowerCase().equals("xiaomi");
    }


    public final void notifyTouits(List<TimeStampedTouit<?>> messages) {
        // Nothing is posted and the badge is not touched while an activity is visible.
        if (ActivityVisibilityTracker.getInstance().isVisible()) {
            return;
        }
        // A null or empty list also leaves the badge unchanged.
        if (messages != null && !messages.isEmpty()) {
            int messagesCount = 0;
            if (isGroupingDisabled()) {
                // Only the last touit in the list is notified.
                TimeStampedTouit<?> touit = messages.get(messages.size() - 1);
                postNotification(touit, true);
            } else {
                // Only a window of at most five touits is kept, the last five received.
                if(messages.size() > 5) {
                    // subList is a view of the caller's list, not a copy.
                    messages = messages.subList(messages.size() - 5, messages.size());
                }
                for (int i = 0; i <= messages.size() - 1; i++) {
                    TimeStampedTouit<?> touit = messages.get(i);
                    // The preload is queued on the main thread before the touit is handed to
                    // postNotification.
                    mainHandler.post(() -> loadAvatar(touit));
                    postNotification(touit, false);
                    messagesCount++;
                }
            }

            int countDm = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 1);
            int countMentions = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 2);
            int countTwt = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 3);

            Integer count = countDm + countMentions + countTwt;

            // Example: 2, 1 and 0 unread give 3, and the extra one makes the badge 4 on a
            // non-Xiaomi device with grouping on.
            if((countMentions > 0 || countTwt > 0) && !isXiaomi(Build.MANUFACTURER) && !isGroupingDisabled()){
                count ++;
            }
            // On Xiaomi devices the badge is carried by a separate notification on BADGE_CHANNEL.
            if(isXiaomi(Build.MANUFACTURER)){
                String badgeChannel = "BADGE_CHANNEL";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel badgeChannelObject = new NotificationChannel(
                            badgeChannel,
                            "Badge Counter",
                            NotificationManager.IMPORTANCE_DEFAULT
                    );

                    notificationManager.createNotificationChannel(badgeChannelObject);
                }
                Notification notification = new NotificationCompat.Builder(context, badgeChannel)
                        .setSmallIcon(R.drawable.notification).build();

                // Example: count 5 after posting 2 touits passes 5 - 2 - 1 = 2 to the badger.
                me.leolin.shortcutbadger.ShortcutBadger.applyNotification(context, notification, count - messagesCount - 1);
                notification.number = count;

                // The fixed id 22 makes each call replace the previous badge notification.
                notificationManager.notify(22, notification);
            }
            else
                me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, count);
        }
    }

    private void loadAvatar(TimeStampedTouit<?> touit) {
        try {
            // Preloads the sender's first picture at high priority. Any exception is ignored, so a
            // failed preload never stops the notifications.
            Glide.with(context).load(touit.getSender().getPic(0)).apply(new RequestOptions().priority(Priority.HIGH)).preload();
        } catch (Exception ex) {

        }
    }
}
