/*
 * Parses Facebook timestamps with a numeric zone offset into Date. Empty or unparseable text
 * yields null, and a parse failure is logged first.
 */
package com.bridatra.socialapi.facebook;

import android.text.TextUtils;

import com.bridatra.socialapi.TouitContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil
{
	/**
	 * Z expects a numeric offset such as +0000 after the seconds.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own formatter, set to
	 * English and GMT.
	 */
	private static ThreadLocal<SimpleDateFormat> formatMap =
		new ThreadLocal<SimpleDateFormat>()
		{

			@Override
			protected SimpleDateFormat initialValue()
			{
				SimpleDateFormat result =
					new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
				result.setTimeZone(TimeZone.getTimeZone("GMT"));
				return result;
			}

		};

	public static Date getDate(String dateStr)
	{
	    if (!TextUtils.isEmpty(dateStr)) {
	        try
	        {
	            return formatMap.get().parse(dateStr);
	        }
	        catch (ParseException pe)
	        {
	            TouitContext.getLogger().e("Unexpected date format(" + dateStr + ") returned from facebook.com", pe);
	        }
	    }
	    return null;
	}
}
