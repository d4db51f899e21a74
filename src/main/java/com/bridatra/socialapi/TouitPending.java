package com.bridatra.socialapi;

import android.os.Parcel;

/**
 * {@link Touit} used to signal the modification of the list, does not actually appear in a list
 */
public class TouitPending extends Touit {
	/**
	 * Null when read from a parcel, so setCounter would then throw.
	 */
	private final TouitList mList;
	private int mCounter;

	public TouitPending(TouitList list) {
		super(null, TouitId.INVALID_ID);
		this.mList = list;
	}

	public TouitPending(Parcel in) {
		super(in);
		// the account is irrelevant as the object does not have to associated with a specific account
		mList = null;
	}

	@Override
	public String getPic(int nbLines) {
		return null;
	}

	@Override
	public boolean isShortTermSender() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if ( this==o )
			return true;
		if ( !(o instanceof TouitPending) )
			return false;
		// Two pending markers are equal only if they share the same list instance.
		if ( ((TouitPending)o).mList != mList )
			return false;
		return super.equals(o);
	}

	public TouitList getTouitList() {
		return mList;
	}

	/**
	 * The list is marked dirty only when the value actually changes.
	 */
	public synchronized void setCounter(int counter) {
		if (mCounter != counter) {
			mCounter = counter;
			mList.touitGotDirty(this);
		}
	}

	public synchronized int getCounter() {
		return mCounter;
	}

	/**
	 * Orders before save-list markers and after everything else, so it sorts ahead of has-more
	 * markers and real touits.
	 */
	@Override
	public int compareTo(Touit another) {
		int order = 1;
		if ( another instanceof TouitSaveList ) order = -1;
		else if ( another instanceof TouitPending ) order = 0;
		else if ( another instanceof TouitHasMore ) order = 1;
		return order;
	}

}
