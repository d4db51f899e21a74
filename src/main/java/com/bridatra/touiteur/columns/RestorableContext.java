package com.bridatra.touiteur.columns;

import android.os.Parcel;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;

/**
 * The data of a context column, the column showing one touit and what it links to beside the
 * column it was picked from.
 *
 * @param <T> the touit shown
 * @param <F> the fragment showing it
 */
public abstract class RestorableContext<T extends TimeStampedTouit<?>, F extends FragmentColumn> extends ColumnData<F> {

	private T touit;
	private boolean countersDisplay;

	protected RestorableContext() {
		super(0);
	}

	protected RestorableContext(T touit, boolean hasCountersDisplay) {
		this();
		this.touit = touit;
		this.countersDisplay = hasCountersDisplay;
	}

	@SuppressWarnings("unchecked")
	protected RestorableContext(Parcel source) {
		super(source);
		this.touit = (T) source.readParcelable(getClass().getClassLoader());
		this.countersDisplay = source.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(touit, flags);
		dest.writeInt(countersDisplay ? 1 : 0);
	}

	/**
	 * @return the touit shown, {@code null} if none is set yet
	 */
	public T getTouit() {
		return touit;
	}

	/**
	 * Shows another touit in the context column.
	 * @param hasCountersDisplay whether the touit came from the top of its column, where the
	 *                           counters are shown
	 * @return whether anything changed
	 */
	public boolean setTouit(T touit, boolean hasCountersDisplay) {
		if (this.touit == touit && this.countersDisplay == hasCountersDisplay)
			return false;
		this.touit = touit;
		this.countersDisplay = hasCountersDisplay;
		notifyObservers();
		return true;
	}

	public boolean hasCountersDisplay() {
		return countersDisplay;
	}

	/**
	 * @return whether this context already shows that touit, with the same counters display
	 */
	public boolean matches(TimeStampedTouit<?> touit, boolean hasCountersDisplay) {
		return this.touit != null && this.touit.getId().getString().equals(touit.getId().getString())
				&& countersDisplay == hasCountersDisplay;
	}

	@Override
	public ColumnPositionStore.ColumnKind getColumnType() {
		return ColumnPositionStore.ColumnKind.unknown;
	}

	@Override
	public String getTitle() {
		return touit == null || touit.getSender() == null ? "" : touit.getSender().getDisplayName();
	}
}
