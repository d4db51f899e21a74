/*
 * A placeholder entry in a TouitList that counts incoming items. It binds to the service class
 * supplied by TouitContext and registers itself as an update listener. Each new time-stamped item
 * that matches the optional type filter and viewer account increments the counter, and the owning
 * list is told the entry changed. It is built without an account, has no id or picture, and every
 * TouitNew equals every other.
 */
package com.bridatra.socialapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

public class TouitNew extends Touit implements ServiceConnection, UpdatedTouitListener {
	private TouitStreamService mService;
	private int mCounter = 0;
	private TouitList mList;
	@Override
	public String getPic(int pixelSize) {
		return null;
	}
	public void setType(TouitType[] types) {
		mType = types;
	}
	private TouitType[] mType;
	@Override
	public boolean isShortTermSender() {
		return false;
	}
	
	@Override
	public TouitId getId() {
		return TouitId.INVALID_ID;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		
		if (o==null || !(o instanceof TouitNew))
			return false;
		
		return true; // we ignore attributes of our synthetic object like the Viewer
	}
	
	public TouitList getTouitList() {
		return mList;
	}
	
	/**
	 * Each change reports this entry dirty to the owning list, which only the Context constructor
	 * sets.
	 */
	public void increment() {
		mCounter++;
		mList.touitGotDirty(this);
	}
	
	public void restartCounter() {
		mCounter = 0;
		mList.touitGotDirty(this);
	}
	/**
	 * Needs a connected service; mService is null until onServiceConnected runs.
	 */
	public void listenUpdates() {
		mService.addUpdateTweetListener(this);
	}
	public void unListenUpdates() {
		mService.removeUpdateTweetListener(this);
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = ((TouitStreamService.TouitServiceBinder)service).getService();
		mService.addUpdateTweetListener(this);
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService.removeUpdateTweetListener(this);
		mService = null;
	}
	
	private String forUser;
	
	/**
	 * set the Viewer, which serves to counter the new tweets
	 * @param screenName
	 */
	public void setViewer(String screenName) {
		// A null viewer counts items from every account; when a Context is known, the service is
		// bound again.
		this.forUser = screenName;
		if (mContext!=null)
			bindListener(mContext);
	}
	
	/**
	 * Returns false without binding when TouitContext offers no service class.
	 */
	private boolean bindListener(Context context) {
		Class<?> service = TouitContext.getServiceClass();
		if (service==null)
			return false;
		
		Intent intent = new Intent(context, service);
		return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}
	
	private Context mContext;
	
	@Override
	public void onNewTouit(Touit touit) {
		if (touit instanceof TimeStampedTouit) {
			boolean countMe = false;
			// With no type filter, every time-stamped item counts; otherwise its type must equal
			// one entry of mType.
			if (mType!=null) {
				for(int i=0; i<mType.length; i++) {
					if (((TimeStampedTouit)touit).getType()==mType[i]) {
						countMe = true;
						break;
					}
				}
			} else
				countMe = true;
			if (countMe) {
				if (forUser==null)
					increment();
				else if (forUser.equals(touit.mAccount.getScreenName()))
					increment();
			}
		}
	}
	
	public TouitNew(Context context, TouitList touitList) {
		super((Account)null);
		mList = touitList;
		mContext = context;
		// mContext is already set here, so this makes the first bind.
		setViewer(null);
	}
	
	public TouitNew(Parcel in) {
		super(in);
	}
	
	public int getCounter() {
		return mCounter;
	}
	
	/**
	 * put the TouitNew before TouitAd and before Save
	 */
	@Override
	public int compareTo(Touit another) {
		if (another instanceof TouitSaveList)
			return -1;
		if (another instanceof TouitNew)
			return 0;
		if (another instanceof TouitAd)
			return -1;
		if (another instanceof TouitHasMore)
			return 1;
		return 1;
	}
}
