package com.garrotor.advert.demographics;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.R;
import com.garrotor.advert.Logger;

import java.util.Calendar;

/**
 * VWDateComponents is used when date of birth value is set for a user. It accepts year, month and day and checks whether they are valid and forms a date out of them. If either of 3 parameters has an error {@link VWDateComponents#hasError} is set to true.
 *
 */
@SuppressLint("WrongConstant")
public class VWDateComponents {

	/**
	 * Set when year, month or day fails validation; calendar may then hold a partly applied date.
	 */
	boolean hasError = false;
	/**
	 * Starts at the current time, so fields not set below keep today's values.
	 */
	final Calendar calendar = Calendar.getInstance();

	/**
	 * Creates a date object out of year and month provided.
	 */
	public VWDateComponents(final Context context, final int year, final int month) {
		// -999 marks the day as absent, so the last day of the month is used.
		this(context, year, month, -999);
	}

	/**
	 * Creates a date object out of year, month and day provided.
	 */
	public VWDateComponents(final Context context, final int year, final int month, final int day) {
		// Year.
		if (year < 1900 || year > calendar.get(Calendar.YEAR)) {
			hasError = true;
			Logger.error(context.getString(R.string.error_demographics_invalidYear, year, String.valueOf(calendar.get(Calendar.YEAR))));
			return;
		}
		calendar.set(Calendar.YEAR, year);

		// Month.
		int monthToCheck;
		// With no month given, December is assumed, so a year alone becomes 31 December of that
		// year.
		if (month != -999) {
			monthToCheck = month;
		} else {
			monthToCheck = 12;
		}
		// An invalid month is logged but not returned; Calendar then applies month - 1 leniently.
		if (monthToCheck <= 0 || monthToCheck > 12) {
			hasError = true;
			Logger.error(context.getString(R.string.error_demographics_invalidMonth, month));
		}
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, monthToCheck - 1);

		// Day.
		if (day == -999) {
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		} else if (day != 29 || calendar.get(Calendar.MONTH) != 1 || calendar.getMaximum(Calendar.DAY_OF_MONTH) != 28) {
			if (day <= 0 || day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				hasError = true;
				Logger.error(context.getString(R.string.error_demographics_invalidDay, day, monthToCheck));
				return;
			}
			calendar.set(Calendar.DAY_OF_MONTH, day);
		} else {
			hasError = true;
			Logger.error(context.getString(R.string.error_demographics_invalidDay, day, monthToCheck));
		}
	}

	/**
	 * Creates a date object out of year provided.
	 */
	public VWDateComponents(final Context context, final int year) throws IllegalArgumentException {
		// Both month and day are absent, which gives 31 December of the given year.
		this(context, year, -999, -999);
	}

	/**
	 * Returns current Calendar.
	 */
	@VisibleForTesting
	static Calendar currentCalendar() {

		return Calendar.getInstance();
	}
}
