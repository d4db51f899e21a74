/*
 * Validates an MRAID recurrence object and renders it as an iCalendar RRULE string for the
 * calendar intent. parseFromJson reads the frequency and, only when it is set, the interval and
 * the day or month lists that belong to that frequency. getRRule then joins them into
 * "FREQ=...;INTERVAL=...;BY...=...;" parts. The list helpers reject out-of-range numbers with
 * IllegalArgumentException and drop duplicates, keeping the order in which values first appear. An
 * empty frequency makes getRRule return an empty string.
 */
package com.garrotor.advert.internal.mraidtypes;

import android.util.SparseBooleanArray;

import com.garrotor.advert.internal.JSONUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.MissingPropertyException;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID calendar repeat rule.
 */
public class CalendarRepeatRule {

    /**
     * Each value selects one case in both parseFromJson and getRRule.
     */
    private static final String[] frequencyValues = {"daily", "weekly", "monthly", "yearly"};

    // One of "daily", "weekly", "monthly", "yearly", or empty if not set
    private String frequency;

    // Frequency of the repeating event (-1 if not given)
    private int interval;

    /**
     * Two-letter day names built by toDayNames, used only for weekly rules.
     */
    private List<String> daysInWeek;

    /**
     * Day numbers as strings in -31..31, zero excluded, used only for monthly rules.
     */
    private List<String> daysInMonth;

    /**
     * Day numbers as strings in -366..366, zero excluded, used only for yearly rules.
     */
    private List<String> daysInYear;

    /**
     * Month numbers as strings in 1..12, used only for yearly rules.
     */
    private List<String> monthsInYear;

    /**
     * Parses the text and delegates; JSON text that does not parse throws JSONException before any
     * field changes.
     */
    public void parseFromJson(String json) throws JSONException, MissingPropertyException {
        JSONObject root = new JSONObject(json);
        parseFromJson(root);
    }

    /**
     * Parse calendar repeat rule from JSON object
     * @param root Calendar event object
     * @throws JSONException
     */
    public void parseFromJson(JSONObject root) throws JSONException, MissingPropertyException, IllegalArgumentException {

        frequency = JSONUtils.getStringParam(root, "frequency", "");
        // With no frequency nothing else is read, so the interval and the lists keep their earlier
        // values and getRRule returns "".
        if (frequency.length() > 0) {
            if (!Utils.isValidValue(frequency, frequencyValues)) {
                frequency = "";
                throw new IllegalArgumentException("Frequency value is invalid");
            }

            try {
                // A value of -1 marks no interval, and appendInterval then writes no INTERVAL
                // part. A JSONException while reading the interval is rethrown as
                // IllegalArgumentException.
                interval = JSONUtils.getIntParam(root, "interval", Integer.valueOf(-1));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid interval value");
            }

            int[] jsonArray;

            switch (frequency) {
                case "daily":
                    // Nothing more to parse
                    break;

                case "weekly":
                    jsonArray = JSONUtils.getIntArray(root, "daysInWeek");
                    // An empty array leaves the list unset, so buildRulePart omits the BY part.
                    if (jsonArray.length > 0) {
                        daysInWeek = toDayNames(jsonArray);
                    }
                    break;

                case "monthly":
                    jsonArray = JSONUtils.getIntArray(root, "daysInMonth");
                    if (jsonArray.length > 0) {
                        daysInMonth = toNumberStrings(jsonArray, -31, 31, false);
                    }
                    break;

                case "yearly":
                    jsonArray = JSONUtils.getIntArray(root, "daysInYear");
                    if (jsonArray.length > 0) {
                        daysInYear = toNumberStrings(jsonArray, -366, 366, false);
                    }
                    // A yearly rule may carry both lists, and each is checked against its own
                    // range.
                    jsonArray = JSONUtils.getIntArray(root, "monthsInYear");
                    if (jsonArray.length > 0) {
                        monthsInYear = toNumberStrings(jsonArray, 1, 12, false);
                    }
                    break;
            }
        }
    }

    /**
     * Converts numbers to strings after range checks; zero is rejected unless allowZero is set.
     * With min -31 and max 31, {5, -1, 5} gives ["5", "-1"], while {0} or {32} throws before
     * anything is returned. The SparseBooleanArray records which values have already been added.
     */
    private List<String> toNumberStrings(int[] numbers, int min, int max, boolean allowZero) {
        List<String> result = new ArrayList<>();
        SparseBooleanArray tmp = new SparseBooleanArray();
        for (int value : numbers) {
            if ((value < min) || (value > max) || ((value == 0) && !allowZero)) throw new IllegalArgumentException("Invalid value: " + value);

            if (!tmp.get(value)) {
                result.add(String.valueOf(value));
                tmp.put(value, true);
            }
        }
        return result;
    }

    /**
     * Maps 0..6 to SU..SA by index: {1, 3, 1} gives ["MO", "WE"], and 7 or -1 throws.
     */
    private List<String> toDayNames(int[] rawDays) throws IllegalArgumentException {
        String[] dayNames = new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        List<String> result = new ArrayList<>();
        SparseBooleanArray tmp = new SparseBooleanArray();
        for (int value : rawDays) {
            if ((value < 0) || (value >= dayNames.length)) throw new IllegalArgumentException("Invalid day number: " + value);

            if (!tmp.get(value)) {
                result.add(dayNames[value]);
                tmp.put(value, true);
            }
        }
        return result;
    }


    /**
     * Builds the parts in a fixed order: FREQ, then INTERVAL, then the BY lists. For example,
     * weekly with interval 2 and daysInWeek ["MO", "WE"] gives
     * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;", with a semicolon after every part.
     */
    public String getRRule() {
        if (frequency.length() == 0) return "";

        StringBuilder result = new StringBuilder();
        String tmpStr;

        switch (frequency) {
            case "daily":
                result.append("FREQ=DAILY;");
                appendInterval(result);
                break;

            case "weekly":
                result.append("FREQ=WEEKLY;");
                appendInterval(result);
                tmpStr = buildRulePart("BYDAY", daysInWeek);
                if (tmpStr != null) {
                    result.append(tmpStr);
                }
                break;

            case "monthly":
                result.append("FREQ=MONTHLY;");
                appendInterval(result);
                tmpStr = buildRulePart("BYMONTHDAY", daysInMonth);
                if (tmpStr != null) {
                    result.append(tmpStr);
                }
                break;

            case "yearly":
                result.append("FREQ=YEARLY;");
                appendInterval(result);
                tmpStr = buildRulePart("BYYEARDAY", daysInYear);
                if (tmpStr != null) {
                    result.append(tmpStr);
                }
                tmpStr = buildRulePart("BYMONTH", monthsInYear);
                if (tmpStr != null) {
                    result.append(tmpStr);
                }
                break;
        }
        Logger.logDebug("MRAID CalendarEvent RRULE: " + result.toString());
        return result.toString();
    }

    /**
     * Returns null for a null or empty list, so callers append nothing. Otherwise it returns the
     * prefix, "=", the items joined by commas and a closing ";", for example "BYMONTH=1,6;".
     */
    private String buildRulePart(String prefix, List<String> items) {
        String result = null;
        if ((items != null) && (items.size() != 0)) {
            StringBuilder tmp = new StringBuilder();
            tmp.append(prefix);
            tmp.append('=');
            int itemsSize = items.size();
            int i = 0;
            for (String item : items) {
                tmp.append(item);
                // Adds a comma after every item except the last.
                if (i < itemsSize-1) tmp.append(',');
                ++i;
            }
            tmp.append(';');
            result = tmp.toString();
        }
        return result;
    }

    private void appendInterval(StringBuilder sb) {
        // Only negative values, such as the -1 default, are left out.
        if (interval > -1) {
            sb.append("INTERVAL=").append(interval).append(';');
        }
    }
}
