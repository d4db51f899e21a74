/*
 * An abstract feed entry for an advertisement, carrying a provider name, an impression-tracking
 * URL and click, reply, retweet and follow URLs, and passed between components as a Parcel.
 * Subclasses set the text, picture, impression URL and provider through commitData. setDisplayed
 * then starts a background thread that sends one HTTP GET to the impression URL and clears it on
 * success, so the impression is reported once. A ReentrantLock guards that URL and the thread
 * field, which are shared between callers and the thread. Ads sort before TouitNew and
 * TouitSaveList entries and after other entries.
 */
package com.bridatra.socialapi;

import android.net.Uri;
import android.os.Parcel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class TouitAd extends Touit {
	
	protected boolean dirty;
	private String adProvider;
	protected String click_url;
	private String impression_url;
	private ReentrantLock mImpressionLock = new ReentrantLock();
	
	protected String reply_url;
	protected String retweet_url;
	protected String friend_url;
	
	/**
	 * Reads the ad strings in the same order writeToParcel writes them, after the Touit fields;
	 * changing one order without the other shifts every later string.
	 */
	public TouitAd(Parcel in) {
		super(in);
		adProvider = in.readString();
		impression_url = in.readString();
		click_url = in.readString();
		reply_url = in.readString();
		retweet_url = in.readString();
		friend_url = in.readString();
	}
	
	protected TouitAd(Account account) {
		super(account);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(adProvider);
		dest.writeString(impression_url);
		dest.writeString(click_url);
		dest.writeString(reply_url);
		dest.writeString(retweet_url);
		dest.writeString(friend_url);
	}
	
	/**
	 * Kept alongside the superclass's monitors so markGotDirty can notify each one; a duplicate
	 * monitor is added once.
	 */
	private ArrayList<TouitMonitor> mMonitors = new ArrayList<TouitMonitor>();

	@Override
	public void addTouitMonitor(TouitMonitor monitor) {
		super.addTouitMonitor(monitor);
		if (!mMonitors.contains(monitor))
			mMonitors.add(monitor);
	}
	
	@Override
	public boolean isShortTermSender() {
		return true;
	}
	
	public String getAdNetworkName() {
		return adProvider;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		
		if (o==null || !(o instanceof TouitAd))
			return false;
		
		final TouitAd other = (TouitAd) o;
		// Two ads match only when neither is dirty and both share a non-null impression URL; once
		// the impression is sent the URL is null, so the ad then equals only itself.
		return !this.dirty && !((TouitAd)o).dirty && this.impression_url!=null && this.impression_url.equals(other.impression_url);
	}
	
	protected void commitData(String impression, String text, String pic, String provider) {
		mImpressionLock.lock();
		this.impression_url = impression;
		this.text = text;
		this.pic = pic;
		this.adProvider = provider;
		mImpressionLock.unlock();
	}
	
	private Thread mLoadImpression;
	public void setDisplayed() {
		mImpressionLock.lock();
		// Starts at most one download at a time; with no URL nothing happens, and after a failed
		// attempt the URL remains, so a later call tries again.
		if (mLoadImpression==null && impression_url!=null) {
			mLoadImpression = new ImpressionDownload();
			mLoadImpression.start();
		}
		mImpressionLock.unlock();
	}
	
	protected void markGotDirty() {
		for(TouitMonitor itm:mMonitors)
			itm.touitGotDirty(this);
	}
	
	public void updateData(boolean displayed) {
	};
	
	/**
	 * hits the impression tracking URL once, in the background
	 */
	private class ImpressionDownload extends Thread {
		@Override
		public void run() {
			try
			{
				mImpressionLock.lock();
				String url = impression_url;
				mImpressionLock.unlock();

				if (null != url)
				{
					TouitContext.getLogger().v("using the tracking data:"+url);
					// Percent-encodes the URL but keeps the listed delimiters, so the scheme, path
					// and query separators survive.
					HttpGet request = new HttpGet(Uri.encode(url, ":/?=&,"));
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(request);

					response.getEntity().getContent();
					
					mImpressionLock.lock();
					// Cleared only after a response arrives, so an exception leaves it set.
					impression_url = null;
					mImpressionLock.unlock();
				}
			}
			
			catch(OutOfMemoryError e)
			{
				mImpressionLock.lock();
				TouitContext.getLogger().w("OutOfMemoryError while loading ads", e);
				mImpressionLock.unlock();
			}
			catch (MalformedURLException mue)
			{
				mImpressionLock.lock();
				TouitContext.getLogger().w("bad URL", mue);
				mImpressionLock.unlock();
			}
			catch (IOException ioe)
			{
				mImpressionLock.lock();
				TouitContext.getLogger().w("I/O error", ioe);
				mImpressionLock.unlock();
			}
			finally {
				mImpressionLock.lock();
				// Reset on every path so setDisplayed can start a new thread.
				mLoadImpression = null;
				mImpressionLock.unlock();
			}
		}
	}
	
	@Override
	public String getLinkText() {
		if (click_url!=null)
			return click_url;
		else
			return super.getLinkText();
	}
	
	@Override
	public final String getFollowURL() {
		return friend_url;
	}
	@Override
	public final String getRepliedURL() {
		return reply_url;
	}
	@Override
	public final String getRetweetedURL() {
		return retweet_url;
	}
	
	/**
	 * ads go before the new post and before Save
	 */
	@Override
	public int compareTo(Touit another) {
		if (another instanceof TouitSaveList)
			return -1;
		if (another instanceof TouitNew)
			return -1;
		if (another instanceof TouitAd)
			return 0;
		if (another instanceof TouitHasMore)
			return 1;
		return 1;
	}
}
