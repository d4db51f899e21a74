/*
 * Turns a column's display name, unread count and stream status into styled text for a TextView.
 * The name is upper-cased. When connected it is followed by a dark-grey " | " divider and a bold
 * count, coloured red while connecting, green when online and light grey otherwise. When not
 * connected only the name appears.
 */
package com.bridatra.touiteur;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.bridatra.touiteur.columns.ColumnData;

/**
 * Format the column name and count number into a Spannable
 */
public final class CounterTextFormatter implements CounterTextUpdater {

	private final static ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.parseColor("#009500"));
	private final static ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#E50000"));
	private final static ForegroundColorSpan greySpan = new ForegroundColorSpan(Color.parseColor("#EEEEEE"));
	
	/**
	 * Column whose display name is shown
	 */
	private final ColumnData<?> data;

	/**
	 * Styles to apply in buildText: name, divider and count
	 */
	private final CharacterStyle[][] styles;
	
	/**
	 * Create the formatter for a particular column
	 * @param data support for the column
	 */
	public CounterTextFormatter(ColumnData<?> data) {
		super();
		this.data = data;

        // Row 0 styles the name, row 1 the divider and row 2 the count. Cell [2][0] is overwritten
        // with the status colour on each buildText call, so this array is mutable state of the
        // formatter.
        styles = new CharacterStyle[3][2];
        styles[0][0] = null;
        styles[1][0] = new ForegroundColorSpan(Color.DKGRAY); // divider
        styles[2][1] = new StyleSpan(Typeface.BOLD); // unread count
	}
	
	public final Spannable buildText(boolean connected, int newCount, StreamStatus streamStatus) {
		final String displayName = StringUtils.stringToUppercase(this.data.getDisplayName().trim());
		final String text;
		if (connected) {
			// Example: display name "home" with count 5 gives "HOME | 5". The divider then spans
			// indices 4 to 7 and the count spans 7 to 8.
			text = displayName + " | " + String.valueOf(newCount);
		} else {
			text = displayName;
		}
	    final Spannable retval = new SpannableString(text);

        // Row 0 holds only nulls, so this call currently adds no span to the name.
        applyStyles(retval, this.styles[0], 0, displayName.length());

	    if (connected) {
	    	// color the count by stream status
	        if (streamStatus == StreamStatus.STREAM_CONNECTING) {
	            this.styles[2][0] = redSpan;
	        } else if (streamStatus == StreamStatus.STREAM_ONLINE) {
	            this.styles[2][0] = greenSpan;
	        } else {
	            this.styles[2][0] = greySpan;
	        }
        	
        	applyStyles(
	        		retval,
	                this.styles[1],
	                displayName.length(),
	                displayName.length() + 3);

        	applyStyles(
	        		retval,
	                this.styles[2],
	                displayName.length() + 3,
	                text.length());
	    }
	    
        return retval;
	}

	@Override
	public void updateCounter(TextView textView, boolean connected, int newCount, StreamStatus streamStatus) {
		CharSequence text = buildText(connected, newCount, streamStatus);
		textView.setText(text);
	}

    /**
     * Sets each non-null style over the range from..to; null slots are skipped.
     */
    private static void applyStyles(Spannable retval, CharacterStyle[] styles, int from, int to) {
        for (int index=0;index<styles.length;index++) {
            if (styles[index] != null) {
                retval.setSpan(styles[index], from, to, 0);
            }
        }
    }
}
