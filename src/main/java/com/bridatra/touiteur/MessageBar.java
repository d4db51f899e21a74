/*
 * Keeps a reference-counted queue of status texts built from outbox and refresh events, and
 * notifies listeners when the text at the head changes. Outbox sends and refresh starts add a
 * text; outbox removals, refresh ends and errors remove the matching text, and each add also
 * schedules its own removal 30 seconds later. Adds change the queue on the caller's thread,
 * removals on one background thread, both under the queue's monitor, and listeners are called
 * after it is released.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.outbox.Outem;
import com.bridatra.touiteur.outbox.OutemFacebookDeleteMessage;
import com.bridatra.touiteur.outbox.OutemFacebookDeletePost;
import com.bridatra.touiteur.outbox.OutemListener;
import com.bridatra.touiteur.outbox.OutemTwitterDeleteDM;
import com.bridatra.touiteur.outbox.OutemTwitterDeleteStatus;
import com.bridatra.touiteur.outbox.OutemTwitterFavorite;
import com.bridatra.touiteur.outbox.OutemTwitterMarkSpam;
import com.bridatra.touiteur.outbox.OutemTwitterRetweet;
import com.bridatra.touiteur.outbox.OutemTwitterSendDM;
import com.bridatra.touiteur.outbox.OutemTwitterSendStatus;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Centralized message bar for friendly UI updates
 * Listens to all events (REST, outems) to determine a relevant message to display to the user on
 * what is currently happening
 */
public class MessageBar implements RestUpdateManager.RestListener, OutemListener {

    /**
     * Built at class load; the constructor registers it with RestUpdateManager for refresh events.
     */
    public static final MessageBar instance = new MessageBar();

    /**
     * The maximum size of the message queue
     */
    private final static int CAPACITY = 80;

    /**
     * Entries are unique by text; only changes to the head trigger listener calls.
     */
    final ArrayBlockingQueue<MessageEntry> pending = new ArrayBlockingQueue<>(CAPACITY);

    /**
     * Copy-on-write so listeners can be added or removed while a notification loop runs on another
     * thread.
     */
    final CopyOnWriteArrayList<MessageBarListener> listeners = new CopyOnWriteArrayList<>();

    private final String tag = "MessageBar";

    /**
     * One thread runs every removal and the 30-second timers, so removals apply in the order they
     * were submitted.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private MessageBar() {
        RestUpdateManager.instance.addListener(this);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onOutemFailed(Outem<?> outem, Throwable t, Account<?> account) {
    }

    @Override
    public void onOutemRemoved(Context context, Outem<?> item) {
        // Removes the same text onOutemSent added, so both must map the outem to the same string.
        removeMessage(getMessageText(context, item));
    }

    @Override
    public void onOutemSent(Context context, Outem<?> item) {
        addMessage(getMessageText(context, item));
    }

    /**
     * Checks are ordered: a reply is caught before the generic send text, and any unmatched outem
     * gets the generic send text. Retweets yield null, which add and remove ignore.
     */
    private static String getMessageText(Context context, Outem<?> item) {
        String message = null;
        if(item instanceof OutemTwitterRetweet){
            // no message for retweets
        }
        else if (item instanceof OutemTwitterSendStatus && ((OutemTwitterSendStatus) item).isInReplyTo()) {
            message = context.getString(R.string.msg_refreshing_replying);
        }
        else if (item instanceof OutemTwitterFavorite) {
            if (((OutemTwitterFavorite) item).favorite)
                message = context.getString(R.string.msg_refreshing_favorite);
            else
                message = context.getString(R.string.msg_refreshing_unfavorite);
        }
        else if (item instanceof OutemTwitterMarkSpam) {
            message = context.getString(R.string.more_spam);
        }
        else if( (item instanceof OutemTwitterDeleteDM)
                || (item instanceof OutemTwitterDeleteStatus)
                || (item instanceof OutemFacebookDeleteMessage)
                || (item instanceof OutemFacebookDeletePost)) {
            message = context.getString(R.string.msg_refreshing_deleting);
        }
        else if (item instanceof OutemTwitterSendDM)
            message = context.getString(R.string.msg_refreshing_sending_dm);
        else
            message = context.getString(R.string.msg_refreshing_sending);
        return message;
    }

    private static String getRefreshText(UpdateTask<?> item) {
        String message = null;
        // Only main types 1, 2, 3 and 6 get a text; any other yields null, which add and remove
        // skip.
        try {
            if(item.getMainType() == 1) { // timeline
                message = Touiteur.appContext.getString(R.string.msg_refreshing_timeline, item.getAccount().getAccountName());
            }
            else if(item.getMainType() == 2) { // mentions
                message = Touiteur.appContext.getString(R.string.msg_refreshing_mentions, item.getAccount().getAccountName());
            }
            else if(item.getMainType() == 3) { // messages
                message = Touiteur.appContext.getString(R.string.msg_refreshing_messages, item.getAccount().getAccountName());
            }
            else if(item.getMainType() == 6) { // Facebook wall
                message = Touiteur.appContext.getString(R.string.msg_refreshing_fbwall, item.getAccount().getAccountName());
            }
        } catch (NullPointerException e) {
            PlumeLog.logWarning(MessageBar.class, "no resource to get the REST thread name "+e.getMessage());
        }
        return message;
    }

    @Override
    public void onError(Throwable e, Account<?> account, UpdateTask<?> item) {
        PlumeLog.logError(MessageBar.class, "RESTTHreadUpdateException", e);
        // Drops the refresh text added by onTouitList for this task.
        removeMessage(getRefreshText(item));
    }

    @Override
    public void onFacebookAccount(FacebookAccount account) {
    }

    @Override
    public void onTouit(TimeStampedTouit<?> tt) {
    }

    @Override
    public void onTouitList(UpdateTask<?> item) {
        addMessage(getRefreshText(item));
    }

    @Override
    public void onTouitListFinished(UpdateTask<?> item, boolean done) {
        removeMessage(getRefreshText(item));
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void setOutemsPaused(boolean pause) {
    }

    /**
     * Listen to the update of the message bar status
     */
    public interface MessageBarListener {
        public void onMessagesChanged(MessageBar messageBar);
    }

    public void addListener(MessageBarListener listener) {
        // addIfAbsent keeps a listener from being registered, and so notified, twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(MessageBarListener listener) {
        listeners.remove(listener);
    }

    public void addMessage(CharSequence message) {
        // Null or empty text is ignored, and no timer is scheduled for it.
        if (TextUtils.isEmpty(message)) return;

        boolean update = false;
        try {
            synchronized (pending) {
                boolean exists = false;
                // A text already queued just bumps its count: adding "A" twice gives one entry
                // with count 2, which takes two removals to clear.
                for (MessageEntry entry : pending) {
                    if (entry.message.equals(message)) {
                        entry.count++;
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // The head can only change when the queue was empty, since add appends at the
                    // tail: adding B to [A] leaves A at the head and notifies nobody.
                    MessageEntry previous = pending.isEmpty() ? null : pending.peek();
                    if (pending.add(new MessageEntry(message))) {
                        // something change only if the head of the queue changed
                        MessageEntry current = pending.peek();
                        update = previous == null || !previous.message.equals(current.message);
                    } else {
                        PlumeLog.logDebug(MessageBar.class, "can't add message " + message);
                    }
                }
            }
        } catch (IllegalStateException e) {
            PlumeLog.logWarning(MessageBar.class, "can't add message '" + message + "' " + e.getMessage(), e);
        }
        // Listeners run on the caller's thread, outside the lock.
        if (update) {
            for (MessageBarListener listener : listeners)
                listener.onMessagesChanged(this);
        }

        // Every call, duplicate or not, schedules one removal of the same text 30 seconds later,
        // so a count is worn down even if no explicit remove arrives.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                PlumeLog.logDebug(MessageBar.class, "POP MESSAGE SCHEDULED '" + message + "'");
                removeMessage(message);
            }
        }, 30, TimeUnit.SECONDS);
    }

    /**
     * Returns at once; the lookup and removal run later on the executor thread, which is also
     * where listeners are called for a removal.
     */
    public void removeMessage(final CharSequence message) {
        if (TextUtils.isEmpty(message)) return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean update = false;
                synchronized (pending) {
                    boolean found = false;
                    Iterator<MessageEntry> iterator = pending.iterator();
                    while (iterator.hasNext()) {
                        MessageEntry entry = iterator.next();
                        if (entry.message.equals(message)) {
                            found = true;
                            entry.count--;
                            // The entry leaves the queue only when its count reaches zero or
                            // below; until then it keeps its place.
                            if (entry.count <= 0) {
                                MessageEntry currentHead = pending.isEmpty() ? null : pending.peek();
                                // Listeners are told only when the removed entry was the head:
                                // removing B from [A, B] notifies nobody, while removing A makes B
                                // the new head and notifies.
                                if (pending.remove(entry)) {
                                    // something change only if the head of the queue changed
                                    update = currentHead != null && currentHead.message.equals(message);
                                } else {
                                    PlumeLog.logDebug(MessageBar.class, "can't delete message '" + message + "' size:" + pending.size());
                                }
                            }
                            // addMessage merges equal texts, so at most one entry can match.
                            break;
                        }
                    }
                    if (!found) {
                        PlumeLog.logWarning(MessageBar.class, "can't find message '" + message + "' size:" + pending.size());
                    }
                }
                if (update) {
                    Iterator<MessageBarListener> iterator = listeners.iterator();
                    while (iterator.hasNext())
                        iterator.next().onMessagesChanged(MessageBar.this);
                }
            }
        });
    }

    /**
     * A message to display into the MessageBar
     */
    static final class MessageEntry {

        /**
         * Matching uses equals, so a String and a different CharSequence type with the same
         * characters count as distinct entries.
         */
        final CharSequence message;

        /**
         * Starts at 1 for the add that created the entry.
         */
        int count = 1;

        MessageEntry(CharSequence message) {
            this.message = message;
        }

        @Override
        public final String toString() {
            // Debug form such as "2xRefreshing" for an entry added twice.
            return count + "x" + message.toString();
        }
    }
}
