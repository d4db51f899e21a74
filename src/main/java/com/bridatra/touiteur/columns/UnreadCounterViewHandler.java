package com.bridatra.touiteur.columns;

import android.support.annotation.NonNull;
import androidx.core.util.DebugUtils;
import android.widget.TextView;

import com.bridatra.touiteur.CounterFormatter;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.R;

/**
 *         handle the attachment of a column data to a {@link TextView} displaying the column title and unread status counter
 */
public class UnreadCounterViewHandler {
    @NonNull
    private final TextView counterTextView;
    private ColumnRestorableTouit columnData;

    /**
     * @param counterTextView {@link TextView} for the column title and unread counter
     */
    public UnreadCounterViewHandler(@NonNull TextView counterTextView) {
        this.counterTextView = counterTextView;
    }

    /**
     * Attach data to the row {@link TextView}
     * @param columnRestorableTouit
     */
    public void attachColumnData(@NonNull ColumnRestorableTouit columnRestorableTouit) {
        // Attaching the same column again does nothing, so the formatter is not registered twice.
        if (columnData != columnRestorableTouit) {
            if (TitleWithCounter.COUNTER_LOG != null)
                TitleWithCounter.COUNTER_LOG.d(this + " attachColumnData columnRestorableTouit=" + columnRestorableTouit);
            // The previous column is detached first so the shared view is never fed by two
            // columns.
            if (columnData != null) {
                detachColumnData();
            }
            columnData = columnRestorableTouit;
            columnRestorableTouit.addTitleTextView(counterTextView, new CounterFormatter() {
                @Override
                public void setCounter(@NonNull TextView textView, boolean isCounterVisible, int counter, @NonNull StreamStatus state) {
                    // The count is always written as plain text. The visibility flag passed in is
                    // not consulted.
                    textView.setText(String.valueOf(counter));
                    int background;
                    // The background shows the stream state: online, connecting, and every other
                    // state shares the resting colour.
                    switch (state) {
                        case STREAM_ONLINE:
                            background = textView.getResources().getColor(R.color.counter_stream_on);
                            break;
                        case STREAM_CONNECTING:
                            background = textView.getResources().getColor(R.color.counter_stream_connecting);
                            break;
                        default:
                            background = textView.getResources().getColor(R.color.counter_rest);
                    }
                    textView.setBackgroundColor(background);
                }
            });
        }
    }

    /**
     * Unbind the data from the row {@link TextView}
     */
    public void detachColumnData() {
        if (TitleWithCounter.COUNTER_LOG != null)
            TitleWithCounter.COUNTER_LOG.d(this + " detachColumnData columnRestorableTouit=" + columnData);
        // Calling this with nothing attached only logs.
        if (columnData != null) {
            columnData.removeTitleTextView(counterTextView);
            columnData = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        DebugUtils.buildShortClassTag(this, sb);
        return sb.append(" columnRestorableTouit=").append(this.columnData).append('}').toString();
    }
}
