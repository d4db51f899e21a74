/*
 * Tracks one endpoint's rate-limit quota: the calls allowed per window, the calls left, and the
 * reset moment in epoch seconds. update stores fresh values. isAPICallAllowed first refills
 * remains once the reset moment, shifted by the consumer's clock delay, has passed, and then
 * answers whether any call is left. The same state moves through Android Parcels and through a
 * field-id JSON form read and written by the type adapter.
 */
package com.galdenix.twitter.core.APIWallConfigs;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.bridatra.http.twitter.OAuthConsumerTwitter;

import gson.optimizer.runtime.GsonTypeAdapters;
import gson.optimizer.runtime.OptimizedJsonReader;
import gson.optimizer.runtime.OptimizedJsonWriter;

import java.io.IOException;

public class APICallConfig implements Parcelable{
	
	/**
	 * Static, so a single monitor guards every instance, and updates to different endpoints wait
	 * on each other.
	 */
	private static Object lock = new Object();
	
	private int limit;
	private int remains;
	/**
	 * Epoch seconds; the defaults constructor sets -1.
	 */
	private long resetTime;	
	
	private String endpoint;
	
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Writes only the three counters, in this order, and the Parcel constructor must read them
	 * back in the same order. endpoint is not carried, so a rebuilt instance has null until
	 * setEndpoint.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (lock) {
			dest.writeInt(limit);
			dest.writeInt(remains);
			dest.writeLong(resetTime);
		}
	}
	
	protected APICallConfig(Parcel in) {
		synchronized (lock) {			
			limit = in.readInt();
			remains = in.readInt();
			resetTime =  in.readLong();
		}
	}

	public static final Parcelable.Creator<APICallConfig> CREATOR = new Parcelable.Creator<APICallConfig>() {
		@Override
		public APICallConfig createFromParcel(Parcel in) {
			return new APICallConfig(in);
		}

		@Override
		public APICallConfig[] newArray(int size) {
			return new APICallConfig[size];
		}
	};
	
	public void update(int limit, int remains, long resetTime){
		synchronized (lock) {			
			this.limit = limit;
			this.remains = remains;
			this.resetTime = resetTime;
		}
	}
	
	/**
	 * Never decrements remains, which drops only when update supplies new values. resetTime is not
	 * advanced here, so after the reset moment every check refills remains until update brings a
	 * later time.
	 */
	public boolean isAPICallAllowed(){
		synchronized (lock) {
			if(isResetTime()){
				resetConfig();
			}
			return isRemainsAllowed();
		}
	}

	private void resetConfig() {
		// A limit of 0, as left by the no-arg constructor when no limit was read, falls back to 15
		// calls.
		this.remains = limit != 0 ? limit : 15;
	}

	private boolean isRemainsAllowed() {
		return remains > 0;
	}

	private boolean isResetTime() {
		// resetTime is in seconds, so it is scaled to milliseconds before the delay is added. For
		// example, resetTime 100 and a delay of 500 give true from 100500 ms on. With -1 the
		// threshold is -1000 ms plus the delay.
		return System.currentTimeMillis() >= (resetTime*1000+OAuthConsumerTwitter.instance.getClockDelay());
	}
	
	public int getLimit() {
		return limit;
	}
	
	public int getRemains() {
		return remains;
	}
	
	public long getResetTime() {
		return resetTime;
	}

	public APICallConfig(String endpoint, APICallsDefaults.Defaults defaults) {
		limit = defaults.apiCallsQuantity;
		remains = defaults.apiCallsQuantity;
		resetTime = -1;
	}
			
	public APICallConfig() {	
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public void fromJson$1(Gson gson, JsonReader in,
			OptimizedJsonReader optimizedJsonReader) throws IOException {
		in.beginObject();
		while (in.hasNext()) {
			int nameId = optimizedJsonReader.nextFieldId(in);
			fromJsonField$1(gson, in, nameId);
		}
		in.endObject();
	}

	// Field ids: 9 = limit, 4 = remains, 13 = resetTime, 6 = endpoint
	@SuppressWarnings("unused")
	protected void fromJsonField$1(Gson gson, JsonReader in, int nameId)
			throws IOException {
		// Checked before the switch so a null can be consumed with nextNull. For limit, remains
		// and resetTime a null keeps the old value, while for endpoint it clears it.
		boolean notNull = in.peek() != JsonToken.NULL;
		switch (nameId) {
		case 9:
			if (notNull) {
				try {
					limit = in.nextInt();
				} catch (NumberFormatException e) {
					throw new JsonSyntaxException(e);
				}
			} else {
				in.nextNull();
			}
			break;
		case 4:
			if (notNull) {
				try {
					remains = in.nextInt();
				} catch (NumberFormatException e) {
					throw new JsonSyntaxException(e);
				}
			} else {
				in.nextNull();
			}
			break;
		case 13:
			if (notNull) {
				resetTime = gson.getAdapter(Long.class).read(in);
			} else {
				in.nextNull();
			}
			break;
		case 6:
			if (notNull) {
				if (in.peek() != JsonToken.BOOLEAN) {
					endpoint = in.nextString();
				} else {
					// A boolean is kept as its text, so true becomes "true".
					endpoint = Boolean.toString(in.nextBoolean());
				}
			} else {
				endpoint = null;
				in.nextNull();
			}
			break;
		default:
			in.skipValue();
			break;
		}
	}

	public void toJson$1(Gson gson, JsonWriter out,
			OptimizedJsonWriter optimizedJsonWriter) throws IOException {
		out.beginObject();
		toJsonBody$1(gson, out, optimizedJsonWriter);
		out.endObject();
	}

	@SuppressWarnings("unused")
	protected void toJsonBody$1(Gson gson, JsonWriter out,
			OptimizedJsonWriter optimizedJsonWriter) throws IOException {
		optimizedJsonWriter.writeFieldId(out, 9);
		out.value(limit);
		optimizedJsonWriter.writeFieldId(out, 4);
		out.value(remains);
		optimizedJsonWriter.writeFieldId(out, 13);
		final TypeAdapter adapter3 = GsonTypeAdapters.adapterFor(gson, long.class, resetTime);
		adapter3.write(out, resetTime);
		// endpoint is omitted when null, while the three counters are always written.
		if (endpoint != null) {
			optimizedJsonWriter.writeFieldId(out, 6);
			out.value(endpoint);
		}

	}
}
