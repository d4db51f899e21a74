package com.bridatra.socialapi;

/**
 * index of strings provided by a {@link TouitContext}<br/>
 * <br/>
 * <ul>
 * <li>{@link #timein_seconds}: a positive integer will printed before the string</li>
 * <li>{@link #timein_minutes}: a positive integer will printed before the string</li>
 * <li>{@link #timein_hours}: a positive integer will printed before the string</li>
 * <li>{@link #timein_days}: a positive integer will printed before the string</li>
 * </ul>
 */
public class TouitStrings {
	/**
	 * These values are indexes into strings supplied by TouitContext and must stay distinct.
	 */
	public static final int from_client = 0;
	public static final int to_user = 1;
	public static final int timein_seconds = 2;
	public static final int timein_minutes = 3;
	public static final int timein_hours = 4;
	public static final int timein_days = 5;
}
