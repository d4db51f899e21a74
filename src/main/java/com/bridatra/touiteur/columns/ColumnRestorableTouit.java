package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.widget.TextView;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitList;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.CounterFormatter;
import com.bridatra.touiteur.CounterTitleFormatter;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.RestorableTouitPos;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A column of touits: its parameters, the touit to restore the position on, its unread counter and
 * the titles showing that counter.
 *
 * @param <F> the fragment showing the column
 * @param <N> the social network of the touits
 */
public abstract class ColumnRestorableTouit<F extends FragmentColumn, N> extends ColumnData<F> {

	/**
	 * Holds only the account key; the account itself is looked up in AccountRegistry at each read.
	 */
	protected static final String PARAM_ACCOUNT = "account";

	/**
	 * Only restorePosition goes into the parcel, and it is not part of the stored parameters. The
	 * counters and the state start again from their defaults.
	 */
	private RestorableTouitPos restorePosition;
	private StreamStatus stateMode = StreamStatus.OFFLINE;
	private int unreadCount;
	private int touitCount;
	private boolean counterVisible = true;
	/**
	 * Copy-on-write, so removeTitleTextView can remove titles while looping over a snapshot
	 * without a ConcurrentModificationException.
	 */
	public final CopyOnWriteArrayList<TitleWithCounter> titles = new CopyOnWriteArrayList<TitleWithCounter>();

	protected ColumnRestorableTouit(int columnType) {
		super(columnType);
	}

	protected ColumnRestorableTouit(JSONObject settings, int columnType) {
		super(settings, columnType);
	}

	protected ColumnRestorableTouit(Parcel source) {
		super(source);
		// Must read in the order writeToParcel writes: the superclass data first, then the
		// position.
		this.restorePosition = source.readParcelable(RestorableTouitPos.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(restorePosition, flags);
	}

	/**
	 * @return how the touits are sorted in the column
	 */
	public abstract TouitList.SortOrder getSortOrder();

	/**
	 * The order of the columns that follow no order of their own: newest on top.
	 */
	public TouitList.SortOrder getDefaultSortOrder() {
		return TouitList.SortOrder.NEWER_FIRST;
	}

	public abstract Class<N> getNetworkClass();

	/**
	 * @return the kinds of touits counted as unread in this column, none by default
	 */
	public int[] getCounterTypes() {
		// A new array at each call, so callers may change it.
		return new int[0];
	}

	/**
	 * @return whether the column is updated while shown
	 */
	public boolean isLive() {
		return true;
	}

	/**
	 * @return the account the column is read with, {@code null} if none is stored
	 */
	@SuppressWarnings("unchecked")
	public Account<N> getAccount() {
		// Looked up from the stored key at every call instead of being kept.
		return (Account<N>) AccountRegistry.getInstance().getAccountByKey(getAccountKey());
	}

	protected void setAccount(Account<N> account) {
		setAccountKey(AccountRegistry.getAccountKey(account));
	}

	public String getAccountKey() {
		return getStringIfPresent(PARAM_ACCOUNT);
	}

	public void setAccountKey(String accountKey) {
		// Removing the key makes usesAccount() false. Observers are notified in both cases.
		if (accountKey == null)
			removeParam(PARAM_ACCOUNT);
		else
			putString(PARAM_ACCOUNT, accountKey);
		notifyObservers();
	}

	/**
	 * @return whether the column is tied to an account
	 */
	public boolean usesAccount() {
		return hasParam(PARAM_ACCOUNT);
	}

	/**
	 * The account is not used anymore (removed): the column forgets it.
	 */
	public void ignoreAccount(Account account) {
		String key = AccountRegistry.getAccountKey(account);
		// Called on the registry key, so a column with no stored account simply does not match.
		if (key.equals(getAccountKey()))
			setAccountKey(null);
	}

	public RestorableTouitPos getRestorePosition() {
		return restorePosition;
	}

	public void setRestorePosition(RestorableTouitPos position) {
		this.restorePosition = position;
	}

	public int getTouitCount() {
		return touitCount;
	}

	public void setTouitCount(int count) {
		this.touitCount = count;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * Sets the unread counter shown in the titles of the column.
	 */
	public void setUnreadCount(int count) {
		this.unreadCount = count;
		// Every title shows the new count, together with the current state and visibility.
		for (TitleWithCounter title : titles)
			title.setCounterState(unreadCount, stateMode, counterVisible);
	}

	public StreamStatus getStateMode() {
		return stateMode;
	}

	/**
	 * Sets the state of the connection shown in the titles of the column.
	 */
	public void setStateMode(StreamStatus state) {
		this.stateMode = state;
		// Only the state is pushed; the titles keep their count.
		for (TitleWithCounter title : titles)
			title.setStateMode(state);
	}

	/**
	 * Shows the counter of this column in the view, formatted by the formatter.
	 */
	public void addTitleTextView(TextView textView, CounterFormatter formatter) {
		// Removed first, so one view never gets two titles that both update it.
		removeTitleTextView(textView);
		TitleWithCounter title = new TitleWithCounter(formatter, textView);
		titles.add(title);
		title.setCounterState(unreadCount, stateMode, counterVisible);
	}

	public void removeTitleTextView(TextView textView) {
		for (TitleWithCounter title : titles) {
			TextView view = title.getTextView();
			// Titles whose view is gone are dropped along the way.
			if (view == null || view == textView)
				titles.remove(title);
		}
	}

	/**
	 * Shows the title of the column with its counter in the view.
	 */
	public void bindTitle(TextView titleView) {
		addTitleTextView(titleView, new CounterTitleFormatter(this));
	}

	public void unbindTitle(TextView titleView) {
		removeTitleTextView(titleView);
	}

	/**
	 * @return the column as its class name and its stored parameters, read back by
	 * {@link #deserialize(String)}
	 */
	public String serialize() {
		// Gives "class name|parameters". deserialize splits at the first '|', so a '|' inside the
		// JSON does no harm.
		return getClass().getName() + SERIAL_SEPARATOR + toJsonString();
	}

	/**
	 * Makes the column written by {@link #serialize()} with the constructor taking its parameters.
	 * @return the column, {@code null} if the text is not a column
	 */
	public static ColumnData<?> deserialize(String serialized) {
		if (serialized == null)
			return null;
		int split = serialized.indexOf(SERIAL_SEPARATOR);
		if (split < 0)
			return null;
		try {
			// The class must have a public constructor taking a JSONObject. An unknown class, bad
			// JSON, a missing constructor or an exception inside it is logged and gives null.
			Class<?> columnClass = Class.forName(serialized.substring(0, split));
			JSONObject params = new JSONObject(serialized.substring(split + 1));
			return (ColumnData<?>) columnClass.getConstructor(JSONObject.class).newInstance(params);
		} catch (Exception e) {
			PlumeLog.logError(ColumnRestorableTouit.class, "can't read column " + serialized, e);
			return null;
		}
	}

	/**
	 * A Java class name can't contain '|', so the first one always ends the class name.
	 */
	private static final char SERIAL_SEPARATOR = '|';
}
