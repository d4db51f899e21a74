package com.bridatra.socialapi.twitter;

import android.text.util.Linkify;

import com.bridatra.TextFormatter;

/**
 * Filter for tag matches: rejects a match followed by a Latin-1 accented letter
 * or preceded by an unexpected character
 */
abstract class TweetFilter implements Linkify.MatchFilter {

    @Override
    public boolean acceptMatch(CharSequence s, int start, int end) {
        // Letters from U+00C0 to U+00FF right after the match mean the tag continues into an
        // accented word, so it is rejected.
        if (end <  s.length()) {
            char after = s.charAt(end);
            if (after >= '\u00C0' && after <= '\u00FF')
                return false;
        }
        
        // A match at the start of the text has no preceding character and is always accepted.
        if (start==0)
            return true;
        char before = s.charAt(start-1);
        return TextFormatter.isValidPrefix(before) || before == '.' || before == '-'
                || before=='?' || before=='\u2019' || before=='@';
    }
    
}
