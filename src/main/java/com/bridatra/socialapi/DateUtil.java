/*
 * Parses Twitter and Facebook date strings into Date values, caching one SimpleDateFormat per
 * pattern and per thread. Parsing uses English names and GMT. Empty or unparseable input returns
 * null instead of throwing.
 */
package com.bridatra.socialapi;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DateUtil {
    /** 2016-01-31T15:01:35+0000 */
    public static final String DATE_FORMAT_FACEBOOK = "yyyy-MM-dd'T'HH:mm:ssZ";
    /** Tue Feb 02 01:39:36 +0000 2016 */
    public static final String DATE_FORMAT_TWITTER = "EEE MMM d HH:mm:ss +0000 yyyy";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own map and formatters are
     * never shared between threads.
     */
    private static final ThreadLocal<Map<String, SimpleDateFormat>> formatCache = new ThreadLocal<Map<String, SimpleDateFormat>>() {
        @Override
        protected Map<String, SimpleDateFormat> initialValue() {
            return createFormatMap();
        }

        protected Map<String, SimpleDateFormat> createFormatMap() {
            return new HashMap<>();
        }
    };

    /**
     * Provide a date
     * @param dateFormat
     * @param theDate
     * @param allowDisplayError
     * @return
     */
    public static Date getDate(String dateFormat, String theDate, boolean allowDisplayError) {
        try {
            if (!TextUtils.isEmpty(theDate)) {
                SimpleDateFormat sdf = formatCache.get().get(dateFormat);
                if (sdf == null) {
                    // English names let "Tue Feb" parse whatever the device locale is. GMT makes
                    // the literal "+0000" in the Twitter pattern read as UTC.
                    sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    formatCache.get().put(dateFormat, sdf);
                }

                return sdf.parse(theDate);
            }
        } catch (ParseException e) {
            // The parse failure is logged only when allowDisplayError is false; either way, null
            // is returned.
            if (allowDisplayError==false)
                LogManager.getLogger().d("PlumeSocial", "Unexpected date format("+theDate+") for format "+dateFormat+" "+e.getMessage());
        }
        return null;
    }
}
