/*
 * StringUrlSpan is a SpannableString that rebuilds URL spans from a compact text format and writes
 * them back, so linked text can be stored as two strings. applySpans parses that format, and
 * serializeSpans produces it. getSerialized, writeToParcel and CREATOR use that pair to send the
 * text through a Parcel. fromSpannable builds a new instance from any Spannable, putting each
 * link's display text or URL where the link's covered text was. decodeEntities replaces entity
 * sequences using the HtmlEntities table.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class StringUrlSpan extends SpannableString implements Parcelable {

	/**
	 * Optional strings carried with the text; only the four-argument constructor and CREATOR set
	 * it, and a null list comes back from a Parcel as an empty list.
	 */
	public List<String> extras;

	public StringUrlSpan(CharSequence source, String serializedRepresentation) throws NumberFormatException {
		super(source);
		applySpans(source, serializedRepresentation, 0);
	}

	public StringUrlSpan(CharSequence source, String serializedRepresentation, int offset, List<String> extras) throws NumberFormatException {
		super(source);
		applySpans(source, serializedRepresentation, offset);
		this.extras = extras;
	}

	private void applySpans(CharSequence source, String serializedRepresentation, int offset) {
		if (!TextUtils.isEmpty(serializedRepresentation)) {
			String[] spans = serializedRepresentation.split("\u00B6");
			for (int spancounter = 0; spancounter < spans.length; spancounter++) {
				String[] spanvals = spans[spancounter].split(";");
				// A bad number, a missing field or a position outside source throws, and the catch
				// logs it and skips only that entry, so the remaining entries are still applied.
				try {
					// The offset maps positions recorded against a longer text onto source, e.g.
					// offset 10 turns "13;18" into 3..8.
					int startspan = Integer.parseInt(spanvals[0]) - offset;
					int endspan = Integer.parseInt(spanvals[1]) - offset;
					CharSequence span = source.subSequence(startspan, endspan);
					// With three fields a plain URLSpan is used only when the covered text equals
					// the URL, otherwise StringSpanInfo keeps both; entries with other field
					// counts are ignored.
					if (spanvals.length == 3)
						if (span.equals(spanvals[2]))
							setSpan(new URLSpan(spanvals[2]), startspan, endspan, 0);
						else
							setSpan(new StringSpanInfo(spanvals[2], span), startspan, endspan, 0);
					else if (spanvals.length == 4)
						setSpan(new StringSpanInfo(spanvals[3], span, spanvals[2], null), startspan, endspan, 0);
					else if (spanvals.length == 5)
						setSpan(new StringSpanInfo(spanvals[4], span, spanvals[2], spanvals[3]), startspan, endspan, 0);
				} catch (Throwable e) {
					AppLogger.getLogger().w("PlumeSocial", "Bogus span data : " + spans[spancounter] + " in " + source + " " + e.getMessage());
				}
			}
		}
	}

	public final String getSerialized() {
		return serializeSpans(this);
	}

	/**
	 * Writes the format that applySpans reads. A tooltip equal to the URL is left out, as is such a
	 * label when no tooltip is written, so a StringSpanInfo can come back with fewer fields. A
	 * missing label is written as the URL when a tooltip follows. Returns an empty string when there are no
	 * URL spans.
	 */
	public static String serializeSpans(final Spannable sp) {
		int spanlen = sp.length();

		URLSpan[] spans = sp.getSpans(0, spanlen, URLSpan.class);
		if (spans.length == 0) {
			return "";
		} else {
			StringBuilder spanRepresentation = new StringBuilder();
			for (int i = 0; i < spans.length; i++) {
				if (spanRepresentation.length() != 0)
					spanRepresentation.append('\u00B6');
				// Positions are written in this text's own coordinates, so reading them back needs
				// offset 0.
				spanRepresentation.append(sp.getSpanStart(spans[i]));
				spanRepresentation.append(';');
				spanRepresentation.append(sp.getSpanEnd(spans[i]));
				spanRepresentation.append(';');
				if (spans[i] instanceof StringSpanInfo) {
					boolean hasTooltip = ((StringSpanInfo) spans[i]).tooltip != null && !((StringSpanInfo) spans[i]).tooltip.equals(spans[i].getURL());
					if (((StringSpanInfo) spans[i]).label != null && !((StringSpanInfo) spans[i]).label.equals(spans[i].getURL())) {
						spanRepresentation.append(((StringSpanInfo) spans[i]).label);
						spanRepresentation.append(';');
					} else if (hasTooltip) {
						spanRepresentation.append(spans[i].getURL());
						spanRepresentation.append(';');
					}
					if (hasTooltip) {
						spanRepresentation.append(((StringSpanInfo) spans[i]).tooltip);
						spanRepresentation.append(';');
					}
				}
				// The URL is always the last field, which is why a plain URLSpan yields exactly
				// three fields.
				spanRepresentation.append(spans[i].getURL());
			}
			return spanRepresentation.toString();
		}
	}

	public final URLSpan[] getUrlSpans() {
		return getSpans(0, length(), URLSpan.class);
	}

	/**
	 * Extract URL spans from the given Spannable and use them to create a new StringUrlSpan
	 * @param spannable the Spannable to extract URLs from
	 * @return a new StringUrlSpan
	 */
	public static StringUrlSpan fromSpannable(final Spannable spannable) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int lastindex = 0;
		String sval = spannable.toString();
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

		Arrays.sort(spans, new SpanStartComparator(spannable));

		for (int i = 0; i < spans.length; i++) {
			int start = spannable.getSpanStart(spans[i]);
			int end = spannable.getSpanEnd(spans[i]);
			if (start > lastindex) {
				sb.append(sval.substring(lastindex, start));
			}

			final CharSequence txt;
			if (spans[i] instanceof StringSpanInfo) {
				txt = ((StringSpanInfo) spans[i]).text;
			} else {
				txt = spans[i].getURL();
			}

			if (txt == null) {
				continue; // skip this span
			}

			final int subLen = txt.length();
			if (subLen == 0) {
				// we cannot set a span on an empty text
				// we do nothing here since we can just skip the text anyway
				AppLogger.getLogger().e("PlumeSocial", "bogus span " + i + " in " + spannable);
				// this is not a fatal error
				continue;
			}
			
			// When the text built so far already ends with the link text, the span is put on those
			// characters instead of appending the text a second time.
			if (sb.toString().endsWith(txt.toString()))
			{
				int spanStart = sb.length() - txt.length();
				sb.setSpan(spans[i], spanStart , spanStart + txt.length(), 0);
			}
			else
			{
				int spanStart = sb.length();
				sb.append(txt);
				sb.setSpan(spans[i], spanStart, spanStart + txt.length(), 0);
				
			}
			// Moving past the span's end keeps the source text it covered from being copied.
			lastindex = end;
		}
		sval = sval.substring(lastindex, sval.length());
		sb.append(sval);

		// The null representation skips parsing; the SpannableString constructor copies the spans
		// already set on sb.
		return new StringUrlSpan(sb, null);
	}
	
	/**
	 * Orders spans by start position, which fromSpannable needs to walk the text once from left to
	 * right.
	 */
	static final class SpanStartComparator implements Comparator<Object> {
		private final Spannable spannable;

		public SpanStartComparator(Spannable sp) {
			this.spannable = sp;
		}

		@Override
		public final int compare(Object schar, Object echar) {
			return this.spannable.getSpanStart(schar) -  this.spannable.getSpanStart(echar);
		}
	}
	
	public static SpannableStringBuilder decodeEntities(SpannableStringBuilder text)
	{
		// Each pass finds the next '&' and the first ';' after it, then looks up the whole "&...;"
		// sequence and replaces it in place; a missing '&' or ';' ends the scan.
		for (int i = 0 ; i < text.length(); i++)
		{
			i = text.toString().indexOf("&", i);
			if (-1 == i)
				break;
			int e = text.toString().indexOf(";", i);
			if (-1 == e)
				break;
            String entity = text.toString().substring(i, e + 1);
			String replacement = HtmlEntities.entities.get(entity);
			if (null != replacement)
			{
				text.replace(i, e + 1, replacement);
			}
		}
		return text;
	}

	/**
	 * Shared empty value returned by TimeStampedTouit.getDisplayText when a touit has no text.
	 */
	public static final StringUrlSpan EMPTY = new StringUrlSpan("",null); 

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written as text, serialized spans, extras flag, then extras, the order
		// CREATOR reads them; only URL spans survive the trip.
		dest.writeString(toString()); 
		dest.writeString(getSerialized());
		if (extras != null) {
			dest.writeInt(1);
			dest.writeStringList(extras);
		} else {
			dest.writeInt(0);
		}
	}

	public static final Creator<StringUrlSpan> CREATOR = new Creator<StringUrlSpan>() {
		@Override
		public StringUrlSpan createFromParcel(Parcel source) {
			String textValue = source.readString();
			String spanValue = source.readString();
			boolean hasExtras = source.readInt() > 0;
			List<String> extras = null;
			try {
				// The list is created before the flag is checked, so extras is never null after
				// reading.
				extras = new ArrayList<String>();
				if (hasExtras) {
					source.readStringList(extras);
				}
			} catch (Exception e) {
				// keep what was read if the extras can't be read
			}
			StringUrlSpan span = new StringUrlSpan(textValue, spanValue);
			span.extras = extras;
			return span;
		}

		@Override
		public StringUrlSpan[] newArray(int size) {
			return new StringUrlSpan[size];
		}
	};
}
