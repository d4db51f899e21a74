/*
 * Binds direct-message rows and puts a day header above each message that starts a new calendar
 * day. The header is "today" for the current day and a locale date otherwise. Other holder types
 * go to the base adapter.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import android.text.format.Time;

import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.touits.BaseTouitViewHolder;
import com.bridatra.touiteur.touits.TouitAdapter;
import com.bridatra.touiteur.touits.TouitDmViewHolder;
import com.bridatra.touiteur.touits.TouitListManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TweetDateAdapter extends TouitAdapter {
    public TweetDateAdapter(final TouiteurActivity context, final TouitListManager touits) {
        // Both change callbacks are deliberately empty: this adapter needs no hook around data
        // changes.
        super(context, touits, new ChangeListener() {
            @Override
            public void beforeChange() {
            }

            @Override
            public void afterChange() {
            }
        });
    }

    @Override
    public final void bindTouit(BaseTouitViewHolder holder, HasMoreMarker touit, int position) {
        // Only DM holders get day handling; every other holder goes to the base bindTouit.
        if (holder instanceof TouitDmViewHolder) {
            TouitTweet tweet = (TouitTweet) touit;
            String day = null;
            Time tweetTime = new Time();
            tweetTime.set(tweet.getDate());
            Time today = new Time();
            today.set(System.currentTimeMillis());
            // The check uses local calendar fields, not a 24-hour window; a message sent at 23:50
            // yesterday is not today.
            boolean isToday = today.year == tweetTime.year
                    && today.month == tweetTime.month
                    && today.monthDay == tweetTime.monthDay;

            // The first row always gets a header; a later row gets one only if the previous item
            // is not a tweet or falls on another day.
            if (position != 0) {
                HasMoreMarker otherTouitId = touits.get(position - 1);
                if (otherTouitId instanceof TouitTweet) {
                    Time lastDate = new Time();
                    lastDate.set(((TouitTweet) otherTouitId).getDate());
                    // same day as the previous tweet: no day header
                    if (tweetTime.year == lastDate.year
                            && tweetTime.month == lastDate.month
                            && tweetTime.monthDay == lastDate.monthDay) {
                        ((TouitDmViewHolder) holder).bindTweet(tweet,
                                null,
                                isToday,
                                (count - 1 == position));
                        return;
                    }
                }
            }

            long date = tweet.getDate();
            if (isToday) {
                // The label is loaded once from the application context and cached for all
                // instances.
                if (todayLabel == null) {
                    todayLabel = Touiteur.appContext.getString(R.string.today);
                }
                day = todayLabel;
            } else {
                // Uses the default locale's date format, so for example a March 5 message shows
                // that date without a time.
                day = SimpleDateFormat.getDateInstance().format(
                        new Date(date));
            }
            ((TouitDmViewHolder) holder).bindTweet(tweet, day, isToday,
                    (count - 1 == position));
        } else {
            super.bindTouit(holder, touit, position);
        }
    }

    /**
     * Static cache of the "today" string, filled on first use.
     */
    private static String todayLabel = null;
}
