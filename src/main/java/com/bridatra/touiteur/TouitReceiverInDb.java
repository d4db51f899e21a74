/*
 * onStartUpdateTouits must come first: it opens a TouitDatabase batch, clears the rejection flag
 * and resets the per-type counts. onNewTouit then stores each touit, records rejections and feeds
 * hashtags into a batch it opens lazily. onFinishedUpdateTouits closes the hashtag batch and then
 * the touit batch, marking it successful only when nothing was rejected. It pushes the finished
 * type's count to DBTouitCounters after waiting for that database to load. The counters map, the
 * rejection flag and the hashtag batch are shared state across these calls.
 */
package com.bridatra.touiteur;

import android.support.annotation.NonNull;
import androidx.core.util.DebugUtils;

import co.tophe.log.LoggerTagged;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitReceiver;
import com.bridatra.socialapi.UpdateThread;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.HashMap;
import java.util.Map;

/**
 * TouitReceiver that writes incoming touits into TouitDatabase, counts the added ones per type between
 * onStartUpdateTouits and onFinishedUpdateTouits, and then pushes the count to DBTouitCounters.
 */
public class TouitReceiverInDb implements TouitReceiver {

    /**
     * The field is null, so every guarded LOGGER.d call below is skipped.
     */
    public static final LoggerTagged LOGGER = null;

    /**
     * Keyed by touit type. Each added touit replaces the entry with a new counter holding that
     * touit and the running count.
     */
    Map<Integer, TouitReceiverCounter> counters = new HashMap<>();
    private boolean started;
    private boolean hasRejectedTouit;
    private HashtagDatabase hashtagDb;

    public TouitReceiverInDb() {
        clearAddedCount();
    }

    /**
     * Resets types 1, 2, 3 and 6 to zero counters with no touit.
     */
    private void clearAddedCount() {
        TouiteurLog.d(TouitReceiverInDb.class,"[SNACKBAR_DUPLICATION] clearAddedCount");
        counters.put(1, new TouitReceiverCounter());
        counters.put(2, new TouitReceiverCounter());
        counters.put(3, new TouitReceiverCounter());
        counters.put(6, new TouitReceiverCounter());
    }

    @Override
    public Boolean onNewTouit(TimeStampedTouit touit) {
        if (LOGGER!=null) LOGGER.d(this+" onNewTouit type:"+touit.getType()+" started:"+started+" threadId:"+Thread.currentThread().getId());
        // Only touits with a valid id and a sender are stored; others return null and count as
        // neither added nor rejected.
        if (touit != null && !touit.getId().isInvalid() && touit.getSender()!=null) {
            Boolean res = TouitDatabase.getInstance().addTouit(touit);
            // addTouit can return FALSE for a rejected touit, TRUE for an added one, or null for
            // neither; the result is returned unchanged.
            if (res == Boolean.FALSE) {
                // touit rejected
                hasRejectedTouit = true;
            } else if (res == Boolean.TRUE) {
                // count the added message for its type
                TouitReceiverCounter touitReceiverCounter =  new TouitReceiverCounter();
                touitReceiverCounter.setTouit(touit);
                // Example: if the type's counter is at 2, the new entry holds 3 and this touit; a
                // type with no entry starts at 1.
                touitReceiverCounter.setCounter(counters.get(touit.getType()) != null ? counters.get(touit.getType()).getCounter()+1 : 1);
                counters.put(touit.getType(), touitReceiverCounter);
                // store # and @
                if (hashtagDb == null) {
                    // The hashtag batch opens on the first added touit and is closed and reset in
                    // onFinishedUpdateTouits.
                    hashtagDb = HashtagDatabase.getInstance();
                    hashtagDb.startAddingTags();
                }
                hashtagDb.addTagsFromText(touit.getText());
            }
            return res;
        }
        return null;
    }

    @Override
    public void onUpdateExceptionOccurred(Throwable e, Account account, UpdateThread updateThread) {
    }

    @Override
    public void onStartUpdateTouits(int type) {
        if (LOGGER!=null) LOGGER.d(this+" onStartUpdateTouits type:"+type+" started:"+started+" threadId:"+Thread.currentThread().getId());
        TouitDatabase.getInstance().startAddingTouits();
        started = true;
        hasRejectedTouit = false;
        clearAddedCount();
        if (LOGGER!=null) LOGGER.d(this+"  onStartUpdateTouits proceed:"+type+" threadId:"+Thread.currentThread().getId());
    }

    @Override
    public void onFinishedUpdateTouits(boolean success, @NonNull Account account, int type) {
        try {
            if (LOGGER!=null) LOGGER.d(this+" onFinishedAddingTouits type:"+type+" started:"+started+" threadId:"+Thread.currentThread().getId());
            if (hashtagDb != null) {
                hashtagDb.finishAddingTags();
                hashtagDb = null;
            }
        } catch (Throwable e) {
            // The finally block still runs after this return, so the touit batch is closed and
            // counts are pushed even if closing the hashtag batch throws.
            return;
        } finally {
            started = false;
            // The batch counts as successful only when the update succeeded and no touit was
            // rejected.
            TouitDatabase.getInstance().finishAddingTouits(!hasRejectedTouit && success, account, type);

            // Only the finished type's count is pushed, and only when at least one touit was added
            // for it.
            if(counters.get(type) != null && counters.get(type).getCounter()!=0){

                // make sure that the counters database is loaded before proceeding
                DBTouitCounters db = DBTouitCounters.getInstance();
                db.waitForDataLoaded();

                //update database counters with touits details linked to each account type analyzed
                db.updateCounter(account, type, counters.get(type), false);
                TouiteurLog.d(TouitReceiverInDb.class,"[SNACKBAR_DUPLICATION] ===> onFinishedUpdateTouits call DBTouitCounters.updateCounter: TouitReceiverCounter = "+String.valueOf(counters.get(type))+", account = "+account);
            }
        }
    }

    @Override
    public TimeStampedTouit getNewest(Account acc, int type) {
        // Delegates to TouitDatabase for the newest stored touit of this account and type.
        return TouitDatabase.getInstance().getNewest(acc, type);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(64);
        // Appends a short class tag for this object, and the builder then closes it with '}'.
        DebugUtils.buildShortClassTag(this, sb);
        return sb.append('}').toString();
    }
}
