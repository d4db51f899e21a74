/*
 * Holds a process-wide advertising ID and do-not-track flag behind a lazily created singleton.
 */
package com.valsalor.dvsdk.utils.gps;

import android.content.Context;

public class ClientMetadata
{
	private static volatile ClientMetadata sInstance;

	private boolean mDoNotTrack; // Keep track of the add tracking status
	private boolean mAdvertisingInfoSet;
	private String  mUdid;

	private ClientMetadata(Context context)
	{
		mDoNotTrack = false;
		mAdvertisingInfoSet = false;
		mUdid = "";
	}

	/**
	 * Double-checked locking: the volatile field lets most calls skip the lock, and the second
	 * read inside the lock stops two threads from each creating an instance.
	 */
	public static ClientMetadata getInstance(Context context)
	{
		ClientMetadata result = sInstance;
		if (result == null)
		{
			synchronized (ClientMetadata.class)
			{
				result = sInstance;
				if (result == null)
				{
					sInstance = result = new ClientMetadata(context);
				}
			}
		}

		return result;
	}

	/**
	 * Never creates the instance; it returns null until the Context overload has run.
	 */
	public static ClientMetadata getInstance()
	{
		ClientMetadata result = sInstance;
		if (result == null)
		{
			synchronized (ClientMetadata.class)
			{
				result = sInstance;
			}
		}

		return result;
	}

	public synchronized String getDeviceId()
	{
		return mUdid;
	}

	public synchronized boolean isDoNotTrackSet()
	{
		return mDoNotTrack;
	}

	/**
	 * When do-not-track is set, the given ID is dropped and an empty ID is stored. In both cases
	 * the info counts as set afterwards.
	 */
	synchronized void setAdvertisingInfo(String udid, boolean dnt)
	{
		if (dnt)
		{
			mUdid = "";
		}
		else
		{
			mUdid = udid;
		}
		mDoNotTrack = dnt;
		mAdvertisingInfoSet = true;
	}

	synchronized boolean isAdvertisingInfoSet()
	{
		return mAdvertisingInfoSet;
	}
}
