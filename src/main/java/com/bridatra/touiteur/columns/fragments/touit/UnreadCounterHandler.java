package com.bridatra.touiteur.columns.fragments.touit;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Keeps the unread counter of a touit column: the touits loaded that are newer than the newest one
 * the user has read. The count goes to the column data, which shows it in the column titles.
 */
public class UnreadCounterHandler<N> {

	private FragmentTouitColumn<?, ?, N> fragment;
	private TimeStampedTouit<N> newestRead;
	private LoadedTouits<?, N> lastLoaded;
	private boolean enabled = true;

	public UnreadCounterHandler(FragmentTouitColumn<?, ?, N> fragment) {
		this.fragment = fragment;
	}

	/**
	 * @param state from {@link #saveState()}, may be null
	 */
	@SuppressWarnings("unchecked")
	public void restoreState(SavedState state) {
		if (state != null && state.newestRead != null)
			newestRead = (TimeStampedTouit<N>) state.newestRead;
	}

	public SavedState saveState() {
		return new SavedState(newestRead);
	}

	public void onTouitsLoaded(LoadedTouits<?, N> data) {
		lastLoaded = data;
		updateCounter();
	}

	/**
	 * @param touit the touit at the reading edge of the visible list, may be null
	 * @param fullyRead whether the touit is completely visible
	 */
	public void onTouitRead(TimeStampedTouit<N> touit, int position, boolean fullyRead, LoadedTouits<?, N> data) {
		lastLoaded = data;
		if (touit != null && fullyRead && (newestRead == null || touit.compareTo(newestRead) > 0))
			newestRead = touit;
		updateCounter();
	}

	/**
	 * A disabled counter keeps its read position but no longer changes the column counter.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled)
			updateCounter();
	}

	/**
	 * The column is visible again.
	 */
	public void onShown() {
		updateCounter();
	}

	public void release() {
		lastLoaded = null;
		fragment = null;
	}

	@SuppressWarnings("unchecked")
	private void updateCounter() {
		if (!enabled || fragment == null || lastLoaded == null || newestRead == null)
			return;
		ColumnRestorableTouit<?, N> column = fragment.getColumn();
		if (column == null)
			return;
		int unread = 0;
		for (int i = 0; i < lastLoaded.size(); i++) {
			HasMoreMarker item = lastLoaded.get(i);
			if (item instanceof TimeStampedTouit && ((TimeStampedTouit<N>) item).compareTo(newestRead) > 0)
				unread++;
		}
		column.setUnreadCount(unread);
	}

	/**
	 * The newest touit read, kept across a restart of the fragment.
	 */
	public static class SavedState implements Parcelable {
		final TimeStampedTouit<?> newestRead;

		SavedState(TimeStampedTouit<?> newestRead) {
			this.newestRead = newestRead;
		}

		SavedState(Parcel in) {
			newestRead = in.readParcelable(SavedState.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(newestRead, flags);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
