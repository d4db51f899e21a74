/*
 * Adapter for conversation lists that adds day headers to direct messages. setViewTouitData
 * handles only ViewTouitTweetDM views and passes every other view to the parent adapter. For a DM
 * it decides whether a header is needed and formats it with formatDateSection. It then hands the
 * header, the today flag and a flag marking the last group to the view's setTouit.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import android.support.annotation.NonNull;
import android.text.format.Time;

import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.touits.TouitListExpandableAdapter;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.touiteur.touits.ViewTouit;
import com.bridatra.touiteur.touits.ViewTouitTweetDM;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TouitListExpAdapterWithDateSection extends TouitListExpandableAdapter {

    public TouitListExpAdapterWithDateSection(TouiteurActivity a_activity, TouitListManager<?, ?> a_listManager) {
        super(a_activity, a_listManager);
    }

    @Override
    protected void setViewTouitData(@NonNull ViewTouit view, @NonNull Touit touit, int groupPosition) {
        if (view instanceof ViewTouitTweetDM) {
            final TouitTweet tt = (TouitTweet) touit;
            Time date = new Time();
            date.set(tt.getDate());

            final Time today = new Time();
            today.set(System.currentTimeMillis());
            // sameDay compares only the year, month and day of month with the current time in the
            // Time's default zone, so a message from earlier today counts as today.
            boolean sameDay = (today.year==date.year) && (today.month==date.month) && (today.monthDay==date.monthDay);

            // a date header is shown only when the day differs from the previous message
            CharSequence header=null;
            // A header appears on the first group, after an item that is not a TouitTweet, or when
            // the calendar day differs from the previous item. For example, with three messages
            // where the first two share a day and the third is a day later, positions 0 and 2 get
            // headers and position 1 gets null.
            if (groupPosition == 0) {
                header = formatDateSection(tt.getDate(), sameDay);
            } else {
                final Touit prevTouit = mTouits.get(groupPosition - 1);
                if (!(prevTouit instanceof TouitTweet)) {
                    header = formatDateSection(tt.getDate(), sameDay);
                } else {
                    final TouitTweet prevTt = (TouitTweet) prevTouit;
                    final Time prevDate = new Time();
                    prevDate.set(prevTt.getDate());
                    if (date.year != prevDate.year || date.month != prevDate.month || date.monthDay != prevDate.monthDay) {
                        header = formatDateSection(tt.getDate(), sameDay);
                    }
                }
            }
            ((ViewTouitTweetDM) view).setTouit(tt, false, header, sameDay, getGroupCount()-1==groupPosition);
        } else {
            super.setViewTouitData(view, touit, groupPosition);
        }
    }

    /**
     * Returns the cached localized "today" string for today's messages. Other days use the
     * default-locale date style from DateFormat.getDateInstance.
     */
    private static CharSequence formatDateSection(long date, boolean formatDateIsToday) {
        if (formatDateIsToday) {
            if (todayText == null) todayText = Touiteur.appContext.getString(R.string.today);
            return todayText;
        } else {
            final java.text.DateFormat df = SimpleDateFormat.getDateInstance();
            return df.format(new Date(date));
        }
    }

    /**
     * Filled lazily on first use and then kept for the life of the class, so a later locale change
     * keeps the old text.
     */
    private static String todayText;
}
