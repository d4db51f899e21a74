package com.garrotor.advert.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InlineAdInjectionPosHandler {

    private static final int MIN_LENGTH = 250;
    private final String html;

    public InlineAdInjectionPosHandler(String html) {
        this.html = html;
    }

    /**
     * Returns -1 for HTML under 250 characters, meaning no injection; otherwise a character index
     * into the HTML.
     */
    public int getInjectionPositionForPercentage(int percent) {
        if (html.length() < MIN_LENGTH) {
            return -1;
        }
        int pos = findInjectionPosition(percent);
        // Each pass moves the position past an element it would otherwise split. The order
        // matters, because every pass starts from the result of the one before.
        pos = adjustPastClosingTag("<a", "</a>", pos);
        pos = adjustPastClosingTag("<blockquote", "</blockquote>", pos);
        pos = adjustPastClosingTag("<script", "</script>", pos);
        pos = adjustPastClosingTag("<video", "</video>", pos);
        pos = adjustPastClosingTag("<p", "</p>", pos);
        pos = adjustPastClosingTag("<script", "</script>", pos);
        pos = adjustPastClosingTag("<div", "</div>", pos);

        return pos;
    }

    private int findInjectionPosition(int percent) {
        int pos = 0;
        final int length = html.length();

        // Percentages under 5 put the ad at the very start.
        if (length < 10 || percent < 5) {
            return pos;
        }

        // too close to the end, go with the end of the html
        if (percent > 95) {
            return length;
        }

        Range range;

        // p tag close
        for (int x = 10; x <= 50; x += 10) {
            range = findPatternInRange(rangeForPercent(percent, x), "<[/]p>");
            if (range != null) {
                return range.start + range.length;
            }
        }

        // p tag open
        for (int x = 10; x <= 50; x += 10) {
            range = findPatternInRange(rangeForPercent(percent, x), "<p");
            if (range != null) {
                return range.start;
            }
        }

        // table ranges
        range = findPatternInRange(new Range(0, length), "<table.*<[/]table>");
        if (null != range) {
            final int currentPosition = rangeForPercent(percent, 0).start;
            final int minPos = range.start, maxPos = range.end;
            return Math.abs(currentPosition - minPos) < Math.abs(currentPosition - maxPos) ? minPos : maxPos;
        }

        // br tags
        for (int x = 10; x <= 50; x += 10) {
            range = findPatternInRange(rangeForPercent(percent, x), "<br\\s*[/]?>");
            if (range != null) {
                return range.start + range.length;
            }
        }

        // space
        for (int x = 10; x <= 50; x += 10) {
            range = findPatternInRange(rangeForPercent(percent, x), " ");
            if (range != null) {
                return range.start + range.length;
            }
        }

        // no spaces, just go with desired percent
        range = rangeForPercent(percent, 0);
        if (range != null) {
            return range.start;
        }

        return html.length();
    }

    /**
     * Adjust a start position to be past the first closing tag that follows, unless an opening tag comes first.
     * 
     * @param openingTag
     *            the opening tag, e.g., for a paragraph tag it would be <p
     * @param closingTag
     *            the closing tag, e.g., for a paragraph tag it would be </p>
     * @param startPos
     *            the start position
     * @return a position that is either the starting position, or after the next closing tag
     */
    private int adjustPastClosingTag(String openingTag, String closingTag, int startPos) {
        if (startPos == -1) {
            return startPos;
        }

        final int openPos = html.indexOf(openingTag, startPos);
        final int close = html.indexOf(closingTag, startPos);
        // If no closing tag follows, or an opening tag comes first, the position is not inside
        // that element and stays as it is.
        if (close == -1 || (close >= openPos && openPos != -1)) {
            return startPos;
        }

        return close + closingTag.length();
    }

    private Range rangeForPercent(int percent, int variance) {
        variance = Math.min(100, Math.max(0, variance));
        // This centres the window on the percent. For example, percent 40 with variance 20 on 1000
        // characters gives the range 300 to 500.
        percent = Math.min(100, Math.max(0, percent - (variance / 2)));
        final int length = html.length();
        int start = Math.min((int) ((float) percent * length / 100), length);
        int range = Math.min(length, (int) ((float) variance * length / 100));
        // end is held at the HTML length when the window runs off the end.
        return new Range(start, Math.min(start + range, length));
    }

    private Range findPatternInRange(Range range, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html).region(range.start, range.end);
        if (m.find()) {
            return new Range(m.start(), m.end());
        }
        return null;
    }

    static class Range {
        public final int start;
        final int end;
        public final int length;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
            this.length = end - start;
        }
    }
}
