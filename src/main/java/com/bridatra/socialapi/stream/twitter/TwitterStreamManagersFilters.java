/*
 * Streams tweets matching a set of keywords for one account, using the base manager's restart
 * logic. Each incoming tweet is offered to every registered FilterKeyword. The filter stream is
 * built from the keyword texts present when it is created, so a new text forces a restart, while
 * removing the last keyword stops streaming. Catchup and pending database work do nothing here.
 */
package com.bridatra.socialapi.stream.twitter;

import androidx.annotation.NonNull;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.LiveStream;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.galdenix.twitter.stream.TwitterFilterStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitterStreamManagersFilters extends AbstractTwitterStreamManager<TwitterFilterStream> {

    /**
     * Copy-on-write, so onNewStreamTouit can iterate while keywords are pushed or popped; it may
     * hold several entries with the same text.
     */
    private final List<FilterKeyword> keywords = new CopyOnWriteArrayList<FilterKeyword>();

    /*package*/ TwitterStreamManagersFilters(@NonNull TwitterAccount twitterAccount) {
        super(twitterAccount);
    }

    @Override
    public void onNewStreamTouit(LiveStream<TwitterNetwork> fromStream, TimeStampedTouit<TwitterNetwork> touit) {
        for (FilterKeyword filterKeyword : keywords) {
            filterKeyword.handleTouit(touit);
        }
    }

    @Override
    protected TwitterFilterStream createStream() {
        List<String> keywordsAsString = new ArrayList<String>(keywords.size());
        for (FilterKeyword keyword : keywords) {
            keywordsAsString.add(keyword.getKeyword());
        }
        return new TwitterFilterStream(account.getClient(), keywordsAsString);
    }


    @Override
    protected void startCatchup() {
    }

    @Override
    public void pushPendingDatabaseWork(int type) {

    }

    @Override
    public void popPendingDatabaseWork(int type, boolean forceRestartCatchup) {

    }

    /**
     * A keyword matching an existing text in any case, such as existing "Java" and new "java", is
     * still added but causes no restart, since the stream already tracks that text. A restart also
     * needs wantStarted.
     */
    public void pushKeyword(final FilterKeyword keyword) {
        if (keyword==null) return;

        boolean restartStream = true;
        for (FilterKeyword existing : keywords) {
            if (existing.getKeyword().equalsIgnoreCase(keyword.getKeyword())) {
                restartStream = false;
                break;
            }
        }

        keywords.add(keyword);

        if (restartStream && wantStarted.get()) reconnectPolicy.restartNow();
    }

    public void popKeyword(final FilterKeyword keyword) {
        // Removes one equal entry; the running stream keeps its old keyword list until it is
        // restarted.
        keywords.remove(keyword);
        if (keywords.isEmpty()) stopStreaming();
    }

    @Override
    public String toString() {
        return "AccountFiltersStream:" + account.getUser().getScreenName() + ":" + keywords;
    }
}
