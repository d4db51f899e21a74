/*
 * Turns an MRAID calendar event JSON string into fields, and then into an Android insert-event
 * intent. parseFromJson must run first: it fills the description, location, summary, start and end
 * times, transparency and optional repeat rule that createCalendarIntent then reads. Times are
 * stored as epoch milliseconds, and Long.MIN_VALUE in endTime means no end was given. Recurrence
 * is handed to CalendarRepeatRule, whose getRRule text becomes the intent's RRULE extra.
 */
package com.garrotor.advert.internal.mraidtypes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;

import com.garrotor.advert.internal.JSONUtils;
import com.garrotor.advert.internal.MissingPropertyException;
import com.garrotor.advert.internal.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID calendar event.
 */
public class CalendarEvent {

    /**
     * Allowed transparency values, checked by Utils.isValidValue; createCalendarIntent maps
     * "transparent" to free availability and "opaque" to busy.
     */
    private static final String[] transparencyValues = {"transparent", "opaque"};

    private String description;
    private String location;
    private String summary;

    private long startTime;
    private long endTime;

    // "transparent" or "opaque" #see transparencyValues
    private String transparency;
    private CalendarRepeatRule repeatRule;

    /**
     * Attempt to parse calendar event (JSON string) into internal data structure
     * 2 fields are required: start and description
     * All other fields are optional. See MRAID documentation
     * @param json Input JSON string
     * @throws JSONException
     */
    public void parseFromJson(String json) throws JSONException, MissingPropertyException, IllegalArgumentException {
        JSONObject root = new JSONObject(json);

        // Description and start are read without a default, matching the required fields named in
        // the method comment; location and summary fall back to empty strings, which
        // createCalendarIntent treats as absent.
        description = JSONUtils.getStringParam(root, "description");
        location = JSONUtils.getStringParam(root, "location", "");
        summary = JSONUtils.getStringParam(root, "summary", "");

        String dateConfig = JSONUtils.getStringParam(root, "start");
        Date startDate = parseDate(dateConfig);
        // A start string that neither date format accepts is rejected; the fields assigned before
        // this point keep their new values.
        if (startDate == null) throw new IllegalArgumentException("Start time is invalid");
        startTime = startDate.getTime();

        dateConfig = JSONUtils.getStringParam(root, "end", "");
        // An empty or absent end leaves the sentinel in place, so the intent omits
        // EXTRA_EVENT_END_TIME.
        if (dateConfig.length() > 0) {
            Date endDate = parseDate(dateConfig);
            if (endDate == null) throw new IllegalArgumentException("End time is invalid");
            endTime = endDate.getTime();
        } else {
            // No end time given
            endTime = Long.MIN_VALUE;
        }
        transparency = JSONUtils.getStringParam(root, "transparency", "");
        // An empty value means not given and is accepted. A non-empty value outside
        // transparencyValues is cleared before the throw, so a later createCalendarIntent skips
        // AVAILABILITY.
        if ((transparency.length() > 0) && !Utils.isValidValue(transparency, transparencyValues)) {
            transparency = "";
            throw new IllegalArgumentException("Transparency value is invalid");
        }

        // A missing or non-object recurrence, or a JSONException inside the rule, leaves
        // repeatRule null. An IllegalArgumentException from the rule is not caught and leaves this
        // method.
        try {
            JSONObject repeatRuleJson = root.getJSONObject("recurrence");
            CalendarRepeatRule calendarRepeatRule = new CalendarRepeatRule();
            try {
                calendarRepeatRule.parseFromJson(repeatRuleJson);
                // Assigned only after parsing succeeds, so a half-parsed rule is never kept.
                repeatRule = calendarRepeatRule;
            } catch (JSONException e) {
                repeatRule = null;
            }
        } catch (JSONException e) {
            repeatRule = null;
        }
    }

    /**
     * Tries each pattern in order and returns the first successful parse, or null when none
     * matches. Each parse failure is swallowed and the next pattern is tried; the first pattern
     * has hours and minutes only, and the second adds seconds.
     */
    private Date parseDate(String rawDate) {
        String[] dateFormats = {"yyyy-MM-dd'T'HH:mmZZZZZ", "yyyy-MM-dd'T'HH:mm:ssZZZZZ"};
        Date result = null;
        for (String format : dateFormats) {
            try {
                // A new formatter is made for each attempt, and Locale.ENGLISH keeps parsing
                // independent of the device locale.
                SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
                result = df.parse(rawDate);
                if (result != null) break;
            } catch (Exception ignored) { }
        }
        return result;
    }

    /**
     * Create event external application open intent
     * @return Intent or null (if the API level is below 14)
     */
    @SuppressLint("NewApi")
    public Intent createCalendarIntent() {
        // CalendarContract exists only from API 14, so older devices get null instead of an
        // intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return null;
        }

        // The event's description becomes the calendar title, and its summary becomes the calendar
        // description.
        Intent result = new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .setData(android.provider.CalendarContract.Events.CONTENT_URI)
                .putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(android.provider.CalendarContract.Events.TITLE, description);

        // Long.MIN_VALUE is the no-end sentinel set by parseFromJson.
        if (endTime > Long.MIN_VALUE) {
            result.putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        }
        if (summary.length() > 0) {
            result.putExtra(android.provider.CalendarContract.Events.DESCRIPTION, summary);
        }
        if (location.length() > 0) {
            result.putExtra(android.provider.CalendarContract.Events.EVENT_LOCATION, location);
        }
        if (transparency.length() > 0) {
            int value = transparency.equals("transparent") ? android.provider.CalendarContract.Events.AVAILABILITY_FREE : android.provider.CalendarContract.Events.AVAILABILITY_BUSY;
            result.putExtra(android.provider.CalendarContract.Events.AVAILABILITY, value);
        }
        // An empty RRULE, as returned for a rule without a frequency, is not added.
        if (repeatRule != null) {
            String rrule = repeatRule.getRRule();
            if (rrule.length() > 0) {
                result.putExtra(android.provider.CalendarContract.Events.RRULE, rrule);
            }
        }
        return result;
    }
}
