/*
 * Wraps android.util.Log so that each message goes out under the tag fixed at construction, with
 * one method per log level that returns Log's own result.
 */
package com.bridatra;

import android.util.Log;

public class SimpleLogger {
	/**
	 * Set once; every call below logs under it.
	 */
	private final String TAG;
	public SimpleLogger(String tag)
	{
		super();
		TAG = tag;
	}
	
	public int v(String msg)
	{
		return Log.v(TAG, msg);
	}
	public int d(String msg)
	{
		return Log.d(TAG, msg);
	}
	public int d(String msg, Throwable tr)
	{
		return Log.d(TAG, msg, tr);
	}
	public int i(String msg)
	{
		return Log.i(TAG, msg);
	}
	public int i(String msg, Throwable tr)
	{
		return Log.i(TAG, msg, tr);
	}
	public int w(String msg)
	{
		return Log.w(TAG, msg);
	}
	public int w(String msg, Throwable tr)
	{
		return Log.w(TAG, msg, tr);
	}
	public int w(Throwable tr)
	{
		return Log.w(TAG, tr);
	}
	public int e(String msg)
	{
		return Log.e(TAG, msg);
	}
	public int e(String msg, Throwable tr)
	{
		return Log.e(TAG, msg, tr);
	}
	
}
