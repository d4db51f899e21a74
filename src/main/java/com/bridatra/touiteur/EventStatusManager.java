/*
 * Keeps a bounded first-in-first-out queue of status messages for a message bar, counting repeated
 * pushes of the same text, and tells listeners whenever the message at the head changes. Messages
 * come from REST update threads, where a start pushes and a finish or exception pops, and from
 * outbox items, where start sending pushes and sent pops; each is mapped to a localized string.
 * Each push also schedules a pop of the same text 30 seconds later. Push and pop work on the queue
 * while synchronized on it, and listeners sit in a copy-on-write list, so notifying them never
 * blocks registration.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateThread;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.outbox.OutboxMonitor;
import com.bridatra.touiteur.outbox.OutboxService;
import com.bridatra.touiteur.outbox.Outem;
import com.bridatra.touiteur.outbox.OutemFacebookDeleteMessage;
import com.bridatra.touiteur.outbox.OutemFacebookDeletePost;
import com.bridatra.touiteur.outbox.OutemFacebookSendPost;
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
 * Track different messages and their order for the top crouton message bar
 */
public class EventStatusManager implements RestManager.RestListener, OutboxMonitor {
    /**
     * Created at class load, and the constructor registers it with RestManager.instance, so
     * loading this class subscribes it to REST thread events.
     */
    public static final EventStatusManager instance = new EventStatusManager();
    private final String barTag = "MessageBar";
    /**
     * Holds at most 80 distinct messages; repeats of one text share an entry and only raise its
     * count.
     */
    private final ArrayBlockingQueue<MessageEntry> messageQueue;
    private final CopyOnWriteArrayList<EventStatusListener> listeners;

    private EventStatusManager() {
        messageQueue = new ArrayBlockingQueue<MessageEntry> (80);
        listeners = new CopyOnWriteArrayList<EventStatusListener>();
        RestManager.instance.addRestListener(this);
    }

    /**
     * Listeners already present, compared by identity, are not added twice; a new listener is told
     * the current state at once.
     */
    public void registerEventStatusListener(EventStatusListener listener) {
        if (listener==null) return;
        for (EventStatusListener cbl : listeners) {
            if (cbl==listener) {
                return;
            }
        }
        listeners.add(listener);
        listener.onTopEventStatusChanged(this);
    }

    public void unregisterEventStatusListener(EventStatusListener listener) {
        if (listener==null) return;
        // Iterating the copy-on-write list works on a snapshot, so removing during the loop is
        // allowed.
        for (EventStatusListener cbl : listeners) {
            if (cbl==listener) {
                listeners.remove(cbl);
            }
        }
    }

    public void pushMessage(final CharSequence message) {
        // getThreadMessage returns null for thread types it has no text for, so those threads push
        // nothing here.
        if (message == null || TextUtils.isEmpty(message))
            return;

        boolean topMessageChanged = false;

        try {
            synchronized (messageQueue) {
                boolean found = false;
                // Texts are compared with equals. Example: pushing "Deleting" twice leaves one
                // entry with count 2.
                for (MessageEntry entry : messageQueue) {
                    CharSequence currentMessage = entry.getMessage();
                    if (currentMessage.equals(message)) {
                        found = true;
                        entry.increment();
                        break;
                    }
                }
                if (!found) {
                    // The head is read before adding; since new entries go to the tail, the head
                    // changes only when the queue was empty.
                    MessageEntry currentTopItem = messageQueue.isEmpty() ? null : messageQueue.peek();
                    // ArrayBlockingQueue.add throws IllegalStateException when all 80 slots are
                    // taken; that exception is caught below and the message is dropped.
                    if (!messageQueue.add(new MessageEntry(message)))
                        TouiteurLog.d(EventStatusManager.class, "can't add message "+message);
                    else {
                        MessageEntry newTopItem = messageQueue.peek();
                        if (currentTopItem==null || !currentTopItem.message.equals(newTopItem.message)) {
                            topMessageChanged = true;
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            TouiteurLog.w(EventStatusManager.class, "can't add message '"+message+"' "+e.getMessage(), e);
        }

        // Listeners are notified outside the queue lock.
        if (topMessageChanged) {
            for (EventStatusListener listener : listeners)
                listener.onTopEventStatusChanged(this);
        }

        // Each push gets its own one-thread scheduler, which removes that push 30 seconds later
        // even if no matching pop arrives; if the matching pop has already removed the entry, the
        // delayed pop finds nothing and only logs a warning.
        ScheduledExecutorService popScheduler = Executors.newScheduledThreadPool(1);
        popScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                TouiteurLog.d(EventStatusManager.class, "POP MESSAGE SCHEDULED '"+message+"'");
                popMessage(message);
            }
        }, 30, TimeUnit.SECONDS);
        // the delayed pop still runs, the thread ends afterwards
        popScheduler.shutdown();
    }

    public void popMessage(final CharSequence message) {
        if (TextUtils.isEmpty(message))
            return;

        boolean topMessageChanged = false;

        synchronized (messageQueue) {
            // TODO probably not safe if the UI Thread interact with the messageQueue at the same time
            // but that should be rare...

            boolean found = false;
            Iterator<MessageEntry> it = messageQueue.iterator();
            while (it.hasNext()) {
                MessageEntry childEntry = it.next();
                CharSequence currentMessage = childEntry.getMessage();
                // Only the first entry with equal text is affected. Example: count 2 drops to 1
                // and the entry stays; count 1 drops to 0 and the entry is removed.
                if (currentMessage.equals(message)) {
                    found = true;
                    childEntry.decrement();
                    if (childEntry.getCount() <= 0) {
                        MessageEntry currentTopItem = messageQueue.isEmpty() ? null : messageQueue.peek();
                        // The loop breaks right after this removal; ArrayBlockingQueue iterators
                        // tolerate the change.
                        if (!messageQueue.remove(childEntry)) {
                            TouiteurLog.d(EventStatusManager.class, "can't delete message '" + message + "' size:" + messageQueue.size());
                        } else {
                            // Listeners are told only when the removed text was the one at the
                            // head.
                            if (currentTopItem != null && currentTopItem.message.equals(message)) {
                                topMessageChanged = true;
                            }
                        }
                    }
                    break;
                }
            }
            if (!found)
                TouiteurLog.w(EventStatusManager.class, "can't find message '" + message + "' size:" + messageQueue.size());
        }

        if (topMessageChanged) {
            for (EventStatusListener listener : listeners)
                listener.onTopEventStatusChanged(this);
        }
    }

    public CharSequence peekTopCrouton() {
        // Returns null when the queue is empty.
        MessageEntry top = messageQueue.peek();
        return top == null ? null : top.getMessage();
    }

    @Override
    public void addedNewTouit(TimeStampedTouit<?> t)
    {

    }

    @Override
    public void outemStartSending(Context context, Outem<?> outem) {
        pushMessage(getOutemMessage(context, outem));
    }

    @Override
    public void outemSent(Context context, Outem<?> outem) {
        popMessage(getOutemMessage(context, outem));
    }

    @Override
    public void outemSendException(OutboxService outboxService, Outem<?> outem, Throwable ex, Account<?> account) {

    }

    @Override
    public void onOutboxHasOutemRunning(boolean running) {

    }

    /**
     * Order matters: retweets map to null and so push nothing; only replies get the replying text;
     * and any type not listed, including non-reply statuses, gets the generic sending text.
     */
    private static String getOutemMessage(Context context, Outem<?> outem) {
        String message = null;
        if (outem instanceof OutemTwitterRetweet) {
            // no message for retweets
        } else if (outem instanceof OutemTwitterSendStatus && ((OutemTwitterSendStatus)outem).isReply()) {
            message = context.getString(R.string.msg_refreshing_replying);
        } else if (outem instanceof OutemTwitterFavorite) {
            message = ((OutemTwitterFavorite)outem).isCreate() ? context.getString(R.string.msg_refreshing_favorite) : context.getString(R.string.msg_refreshing_unfavorite);
        } else if (outem instanceof OutemFacebookSendPost) {
            message = context.getString(R.string.msg_refreshing_sendingfb);
        } else if (outem instanceof OutemTwitterMarkSpam) {
            message = context.getString(R.string.more_spam);
        } else if (outem instanceof OutemTwitterDeleteDM
                || outem instanceof OutemTwitterDeleteStatus
                || outem instanceof OutemFacebookDeleteMessage
                || outem instanceof OutemFacebookDeletePost) {
            message = context.getString(R.string.msg_refreshing_deleting);
        } else if (outem instanceof OutemTwitterSendDM) {
            message = context.getString(R.string.msg_refreshing_sending_dm);
        } else {
            message = context.getString(R.string.msg_refreshing_sending);
        }

        return  message;
    }

    private static String getThreadMessage(UpdateThread<?> thread) {
        String message = null;
        try {
            // Main types other than these four leave the message null; a missing context or
            // account surfaces as a NullPointerException and also yields null, which push and pop
            // ignore.
            if (thread.getMainType()==1) {
                message = Touiteur.appContext.getString(R.string.msg_refreshing_timeline, thread.getAccount().getAccountName());
            } else if (thread.getMainType()==2) {
                message = Touiteur.appContext.getString(R.string.msg_refreshing_mentions, thread.getAccount().getAccountName());
            } else if (thread.getMainType()==3) {
                message = Touiteur.appContext.getString(R.string.msg_refreshing_messages, thread.getAccount().getAccountName());
            } else if (thread.getMainType()==6) {
                message = Touiteur.appContext.getString(R.string.msg_refreshing_fbwall, thread.getAccount().getAccountName());
            }
        } catch (NullPointerException e) {
            TouiteurLog.w(EventStatusManager.class, "no resource to get the REST thread name "+e.getMessage());
        }
        return message;
    }

    @Override
    public void onRestThreadStarted(UpdateThread<?> thread) {
        pushMessage(getThreadMessage(thread));
    }

    @Override
    public void onRestThreadFinished(UpdateThread<?> thread, boolean isLastForType) {
        popMessage(getThreadMessage(thread));
    }

    @Override
    public void onUpdateThreadRunningChanged(boolean running) {

    }

    @Override
    public void onRestThreadUpdateException(Throwable ex, Account<?> account, UpdateThread<?> thread) {
        TouiteurLog.e(EventStatusManager.class, "RESTTHreadUpdateException", ex);
        // A failed thread pops its message just as a finished one does, so its entry does not stay
        // on the bar.
        popMessage(getThreadMessage(thread));
    }

    public interface EventStatusListener {
        void onTopEventStatusChanged(EventStatusManager mgr);
    }

    /**
     * One queue slot per distinct text; count starts at 1 for the first push and rises with each
     * repeat.
     */
    private static class MessageEntry
    {
        private final CharSequence message;
        private int count = 1;

        MessageEntry(CharSequence message) {
            this.message = message;
        }

        public CharSequence getMessage() {
            return message;
        }

        public void increment() {
            count++;
        }

        public void decrement() {
            count--;
        }

        public int getCount() {
            return count;
        }

        @Override
        public String toString() {
            // Prints the count before the text, for example "2xDeleting".
            return ""+count+"x"+message.toString();
        }
    }

    @Override
    public void onBadFacebookAccount(FacebookAccount account) {

    }
}
