// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// parses the dates found in HTTP headers and cookies.
package co.tophe.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",   // RFC 1123
            "EEE, dd-MMM-yyyy HH:mm:ss zzz",   // cookies
            "EEE, dd-MMM-yy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",    // RFC 1036
            "EEE MMM d HH:mm:ss yyyy",         // asctime
            "EEE MMM d HH:mm:ss Z yyyy",       // Twitter
    };

    private DateUtils() {
    }

    /**
     * @return null when the value matches none of the known formats
     */
    public static Date parseDate(String value) {
        if (value == null)
            return null;
        String v = value.trim();
        if (v.length() > 1 && v.startsWith("'") && v.endsWith("'"))
            v = v.substring(1, v.length() - 1);
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            try {
                return format.parse(v);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
