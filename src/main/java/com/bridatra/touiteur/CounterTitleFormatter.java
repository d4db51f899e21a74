/*
 * Builds the styled header text for a column: the trimmed display name passed through
 * StringUtils.stringToUppercase, followed, when the column is visible, by a " | " separator and
 * the item count. Each text segment gets the spans from one row of a per-instance style table, and
 * the count's color slot is rewritten on every call according to the stream status.
 */
package com.bridatra.touiteur;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.bridatra.touiteur.columns.ColumnData;

public class CounterTitleFormatter implements CounterFormatter {
	/**
	 * These span objects are static, so the same instances are attached to each new Spannable.
	 */
	private static final ForegroundColorSpan onlineSpan = new ForegroundColorSpan(Color.parseColor("#009500"));
	private static final ForegroundColorSpan connectingSpan = new ForegroundColorSpan(Color.parseColor("#E50000"));
	private static final ForegroundColorSpan offlineSpan = new ForegroundColorSpan(Color.parseColor("#EEEEEE"));
	
	private final ColumnData<?> columnData;
	private final CharacterStyle[][] styles;
	
	public CounterTitleFormatter(@NonNull ColumnData<?> titleSource) {
		this.columnData = titleSource;

		// Row 0 styles the title, row 1 the separator and row 2 the count; slot [2][0] gets its
		// status color in getFormattedText, and applySpans skips null slots.
		styles = new CharacterStyle[3][2];
		styles[0][0] = null;
		styles[1][0] = new ForegroundColorSpan(Color.DKGRAY); // "|" char
		styles[2][1] = new StyleSpan(Typeface.BOLD);  // "count" text
	}

	public Spannable getFormattedText(boolean isColumnVisible, int size, StreamStatus streamState) {
		// E.g. a title of "NEWS", visible with 12 items, gives "NEWS | 12": the separator covers
		// characters 4 to 7 and the count covers 7 to 9.
		final String title = StringUtils.stringToUppercase(columnData.getDisplayName().trim());
		String text;
		if ( isColumnVisible )
			text = title + " | " + String.valueOf(size);
		else
			text = title;

		final Spannable s = new SpannableString(text);
		applySpans(s, styles[0], 0, title.length());
		if ( isColumnVisible ) {
			// Any status other than connecting or online gets the light offline color.
			if ( streamState == StreamStatus.STREAM_CONNECTING )
				styles[2][0] = connectingSpan;
			else if ( streamState == StreamStatus.STREAM_ONLINE )
				styles[2][0] = onlineSpan;
			else
				styles[2][0] = offlineSpan;
			applySpans(s, styles[1], title.length(), title.length() + " | ".length());
			applySpans(s, styles[2], title.length() + " | ".length(), text.length());
		}
		return s;
	}
	
	@Override
	public void setCounter(@NonNull TextView siteTitle, boolean isColumnVisible, int size, @NonNull StreamStatus streamState) {
		siteTitle.setText(getFormattedText(isColumnVisible, size, streamState));
	}

	private static void applySpans(Spannable s, CharacterStyle[] spans, int start, int end) {
		for (int i = 0; i < spans.length; i++) {
			if (spans[i] != null) {
				s.setSpan(spans[i], start, end, 0);
			}
		}
	}
}
