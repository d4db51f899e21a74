package com.bridatra.touiteur.columns;

import android.support.annotation.NonNull;
import androidx.core.util.DebugUtils;
import android.widget.TextView;

import com.bridatra.socialapi.NamedWeakReference;
import com.bridatra.touiteur.CounterFormatter;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.SimpleLogger;

import java.lang.ref.WeakReference;

/**
 * <p>Class for {@link TextView}s displaying the column name.</p>
 * <p>The {@link TextView} can display a counter</p>
 */
public class TitleWithCounter {
    /**
     * Logging is off while this is null; every log call checks it first, so assigning a logger is
     * all it takes to trace counter updates.
     */
    public final static SimpleLogger COUNTER_LOG = null;

    /**
     * Held weakly so this handle never keeps the view alive; once the view is collected, every
     * update silently does nothing.
     */
    private final WeakReference<TextView> textViewRef;
    private int counter;
    private StreamStatus counterState;
    private final CounterFormatter formatter;
    private boolean counterVisible;
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            final TextView textView = textViewRef.get();
            if (textView != null) {
                if (COUNTER_LOG != null)
                    COUNTER_LOG.d(TitleWithCounter.this + " setDisplay mCounter=" + counter + " mState=" + counterState + " isCounterVisible=" + counterVisible);
                // Marks that at least one real display happened, which switches forced updates
                // from immediate to batched.
                displayed = true;
                formatter.setCounter(textView, counterVisible, counter, counterState);
            }
        }
    };
    private boolean displayed;

    /**
     * Constructor
     * @param formatter how to set the counter in the {@link TextView}
     * @param textView {@link TextView} to display the counter into
     */
    public TitleWithCounter(@NonNull CounterFormatter formatter, TextView textView) {
        // A null view is accepted: no font is applied, nothing is scheduled, and all later updates
        // are no-ops.
        this.formatter = formatter;
        this.textViewRef = new NamedWeakReference<>(textView);
        this.displayed = false;
        if (textView != null) {
            Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, textView);
            scheduleDisplay(false);
        }
    }

    /**
     * Set the counter to display in the {@link TextView}
     * @param count counter to use
     * @param state state of the counter
     */
    public void setCounterState(int count, StreamStatus state, boolean visible) {
        // Only real changes schedule a refresh. The first call with 0, null and false matches the
        // field defaults, so nothing is shown.
        boolean modified = false;
        if (counter != count) {
            counter = count;
            modified = true;
        }
        if (counterState != state) {
            counterState = state;
            modified = true;
        }
        if (counterVisible != visible) {
            counterVisible = visible;
            modified = true;
        }
        if (modified) {
            if (COUNTER_LOG != null)
                COUNTER_LOG.d(TitleWithCounter.this + " setCounterState changed mCounter=" + counter + " mState=" + counterState + " isCounterVisible=" + counterVisible);
            scheduleDisplay(true);
        }
    }

    /**
     * Set the state of the counter to display
     * @param state {@link StreamStatus}
     */
    public void setStateMode(StreamStatus state) {
        if (counterState != state) {
            if (COUNTER_LOG != null)
                COUNTER_LOG.d(TitleWithCounter.this+" setState:"+state+" was:"+counterState);
            counterState = state;
            scheduleDisplay(false);
        }
    }

    /**
     * Refresh the counter in the {@link TextView}
     * @param force run the update right away on the UI thread if nothing was displayed yet
     */
    private void scheduleDisplay(boolean force) {
        final TextView textView = textViewRef.get();
        if (textView != null) {
            // The first forced update runs right away so a new title never waits for its count.
            // After that, every request is batched.
            if (force && !displayed)
                Touiteur.uiHandler.runOnUiThread(updateRunnable);
            else {
                // group update requests together and remove call-backs so that they won't mess with display
                textView.removeCallbacks(updateRunnable);
                // Any request that comes within 50 ms of the previous one replaces it. The
                // formatter then runs once, with the latest count, state and visibility.
                textView.postDelayed(updateRunnable, 50);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        DebugUtils.buildShortClassTag(this, sb);
        return sb.append('}').toString();
    }

    /**
     * @return the {@link TextView} this object is a handle for
     */
    public TextView getTextView() {
        return textViewRef.get();
    }
}
