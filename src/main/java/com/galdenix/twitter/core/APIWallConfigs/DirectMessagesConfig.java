/*
 * Keeps a single quota for listing direct messages, starting at 15 calls with reset time -1. It
 * follows the same refill-then-check rule as APICallConfig, through update and
 * isListAPICallAllowed, and uses the same static lock and Parcel layout. It has no endpoint, no
 * JSON form and no fallback when limit is 0.
 */
package com.galdenix.twitter.core.APIWallConfigs;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.http.twitter.OAuthConsumerTwitter;

public class DirectMessagesConfig implements Parcelable {
	
	private static Object lock = new Object();
	
	 public DirectMessagesConfig() {
	}
	
	private static int DM_LIST_LIMIT_ALLOWED_API_CALLS = 15;
	private static long DM_LIST_LIMIT_TIMEOUT = 15;	
	
	private int limit = DM_LIST_LIMIT_ALLOWED_API_CALLS;
	private int remains = DM_LIST_LIMIT_ALLOWED_API_CALLS;
	private long resetTime = -1;
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (lock) {
			dest.writeInt(limit);
			dest.writeInt(remains);
			dest.writeLong(resetTime);
		}
	}
	
	protected DirectMessagesConfig(Parcel in) {
		synchronized (lock) {			
			limit = in.readInt();
			remains = in.readInt();
			resetTime =  in.readLong();
		}
	}

	public static final Parcelable.Creator<DirectMessagesConfig> CREATOR = new Parcelable.Creator<DirectMessagesConfig>() {
		@Override
		public DirectMessagesConfig createFromParcel(Parcel in) {
			return new DirectMessagesConfig(in);
		}

		@Override
		public DirectMessagesConfig[] newArray(int size) {
			return new DirectMessagesConfig[size];
		}
	};
	
	public void update(int limit, int remains, long resetTime){
		synchronized (lock) {			
			this.limit = limit;
			this.remains = remains;
			this.resetTime = resetTime;
		}
	}
	
	public boolean isListAPICallAllowed(){
		synchronized (lock) {
			if(isResetTime()){
				resetConfig();
			}
			return isRemainsAllowed();
		}
	}

	private void resetConfig() {
		// No fallback here: a limit of 0 refills remains to 0, so every check is refused until
		// update raises it.
		this.remains = limit;
	}

	private boolean isRemainsAllowed() {
		return remains > 0;
	}

	private boolean isResetTime() {
		// Seconds are scaled to milliseconds and the clock delay is added. With the initial -1 and
		// an ordinary delay, the first check already refills remains to the starting limit.
		return System.currentTimeMillis() >= (resetTime*1000+OAuthConsumerTwitter.instance.getClockDelay());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
}
