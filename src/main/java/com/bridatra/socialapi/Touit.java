package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Any item shown in a touit list: received touits ({@link TimeStampedTouit}) and the list's own
 * items (ads, new-touit counter, pending changes, save-list).
 */
public abstract class Touit implements Parcelable, TouitRow {

	/** Account the item is shown for; not parcelled, it is irrelevant for the list's own items. */
	protected Account mAccount;
	protected String text;
	protected String pic;
	private TouitId mTouitId;

	private final CopyOnWriteArrayList<TouitMonitor> mTouitMonitors = new CopyOnWriteArrayList<TouitMonitor>();

	protected Touit() {
	}

	protected Touit(Account account) {
		this.mAccount = account;
	}

	protected Touit(Account account, TouitId id) {
		this.mAccount = account;
		this.mTouitId = id;
	}

	/**
	 * Fields are read in the order {@link #writeToParcel(Parcel, int)} writes them.
	 */
	protected Touit(Parcel in) {
		this.text = in.readString();
		this.pic = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(pic);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public TouitId getId() {
		return mTouitId;
	}

	public String getText() {
		return text == null ? "" : text;
	}

	/**
	 * @param size the size of the picture in pixels
	 * @return the URL of the picture shown with this item, or null
	 */
	public String getPic(int size) {
		return pic;
	}

	/**
	 * @return the text to open when the item is clicked
	 */
	public String getLinkText() {
		return text;
	}

	/**
	 * @return true if the sender is only shown for a while (ads, markers) and must not be cached
	 */
	public boolean isShortTermSender() {
		return false;
	}

	public String getFollowURL() {
		return null;
	}

	public String getRepliedURL() {
		return null;
	}

	public String getRetweetedURL() {
		return null;
	}

	public void addTouitMonitor(TouitMonitor monitor) {
		mTouitMonitors.addIfAbsent(monitor);
	}

	/**
	 * Order of the list's own items among the others; received touits keep their date order.
	 */
	public int compareTo(Touit another) {
		return 0;
	}
}
