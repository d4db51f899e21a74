/*
 * Wraps another loaded list and may add one TouitHasMore item to it, marking that more touits can
 * be loaded. With the NEWER_LAST_REFRESH_END sort order that item sits at index 0; otherwise it
 * follows the last wrapped item. In the first case every index-based method shifts the index by
 * one before delegating to the wrapper superclass. The Builder carries the hasMore flag, which
 * defaults to true, through parcels and builds the list with it.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.TouitList.SortOrder;

public class LoadedTouitsHasMore<N> extends LoadedTouitsWrapper {

	private final TouitHasMore hasMoreTouit;

	private LoadedTouitsHasMore(LoadedTouits<?, N> refresher, LoadedTouits.Builder<?, N> wrappedBuilder, boolean hasMore, TouitListThreaded<?, ?, N> threaded) {
		super(refresher, wrappedBuilder);
		// The marker exists only when hasMore is true, so isHasMore just checks for null.
		this.hasMoreTouit = hasMore ? new TouitHasMore(threaded) : null;
	}

	final boolean isHasMore() {
		return hasMoreTouit!=null;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		LoadedTouitsHasMore that = (LoadedTouitsHasMore) o;
		// Two lists match when both lack the marker or when both markers are equal.
		return (that.hasMoreTouit==null && this.hasMoreTouit==null) ||
				(that.hasMoreTouit!=null && that.hasMoreTouit.equals(this.hasMoreTouit));
	}

	@Override
	public int size() {
		return super.size() + (hasMoreTouit!=null ? 1 : 0);
	}

	/**
	 * @return hasMore Touit
	 */
	@Override
	public HasMoreMarker get(int location) {
		// Example with three wrapped items plus the marker: in NEWER_LAST_REFRESH_END, index 0 is
		// the marker and index 2 maps to wrapped item 1. In other orders, indexes 0 to 2 are the
		// wrapped items and any index past them returns the marker, or null if there is none.
		if (getSortOrder()==SortOrder.NEWER_LAST_REFRESH_END) {
			if (hasMoreTouit!=null) {
				if (location == 0)
					return hasMoreTouit;
				location--;
			}
			return super.get(location);
		} else if (location<super.size()) {
			return super.get(location);
		} else {
			return hasMoreTouit;
		}
	}

	@Override
	public int getTouitIndex(TouitId mark, LoadedTouits.TouitIndexFinder finder, TimeStampedTouit touitRef) {
		// A negative result from the wrapped list is passed through unchanged; a found index is
		// shifted up by one when the marker comes first.
		int index = super.getTouitIndex(mark, finder, touitRef);
		if (index<0)
			return index;
		if (hasMoreTouit!=null && getSortOrder()==SortOrder.NEWER_LAST_REFRESH_END)
			index++;
		if (index==-1 && size()==0)
			return 0;
		else
			return index;
	}

	@Override
	public TimeStampedTouit getRestorableTouit(int listIndexSelected, Account account) {
		// When the marker sits at index 0, the index is shifted down one before delegating, so
		// list index 1 becomes wrapped index 0. In other orders the marker is last and indexes map
		// directly.
		if (hasMoreTouit != null && getSortOrder() == SortOrder.NEWER_LAST_REFRESH_END)
			return super.getRestorableTouit(listIndexSelected - 1, account);
		return super.getRestorableTouit(listIndexSelected, account);
	}

    @Override
	public int getStorageIndex(int listIndex) {
		// Uses the same shift as getRestorableTouit, so storage lookups skip the leading marker.
		if (hasMoreTouit != null && getSortOrder() == SortOrder.NEWER_LAST_REFRESH_END)
			return super.getStorageIndex(listIndex - 1);
		return super.getStorageIndex(listIndex);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(64);
		DebugUtils.buildShortClassTag(this, builder);
		builder.append(" hasMore=").append(this.hasMoreTouit);
		builder.append(' ').append(wrapped.toString());
		builder.append('}');
		return builder.toString();
	}

    @Override
    public LoadedTouits.Builder toParcelable() {
        // The wrapped list's parcelable builder is wrapped again, and the current presence of the
        // marker is copied, because the builder's flag would otherwise default to true.
        Builder<N> builder = new Builder<N>(wrapped.toParcelable());
        builder.setHasMore(isHasMore());
        return builder;
    }

    @Override
    public LoadedTouits.Builder toBuilder() {
        return new Builder<N>(this);
    }

    public static class Builder<N> extends LoadedTouitsWrapper.Builder  {
        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }

            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };

		public TouitListThreaded<?, ?, N> threaded;
		/**
		 * Defaults to true, so a builder made from a wrapped builder reports one extra item until
		 * setHasMore(false) is called.
		 */
		private boolean hasMoreFlag = true;

        protected Builder(Parcel source) {
            super(source);
            // The flag is stored as an int, 1 for true, matching what writeToParcel writes.
            this.hasMoreFlag = source.readInt()!=0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.hasMoreFlag ? 1 : 0);
        }

        @Override
		public boolean equals(Object o) {
			if (!super.equals(o))
				return false;
			Builder that = (Builder) o;
			return that.hasMoreFlag == this.hasMoreFlag && that.threaded == this.threaded;
		}

		@Override
		public void setHasMore(boolean hasMore) {
			this.hasMoreFlag = hasMore;
		}

		@Override
		public boolean hasMore() {
			return hasMoreFlag;
		}

		@Override
		public int size() {
			// Counts the marker as one item when the flag is set, matching the size of the list
			// that will be built.
			return super.size() + (hasMoreFlag ? 1 : 0);
		}

        public Builder(LoadedTouits.Builder wrappedBuilder) {
            super(wrappedBuilder);
        }

        private Builder(LoadedTouitsHasMore<N> refresh) {
            super(refresh);
            this.hasMoreFlag = refresh.isHasMore();
        }

		@Override
		protected LoadedTouitsWrapper buildFromWrappedBuilder(LoadedTouits wrapped, LoadedTouits.Builder wrappedBuilder) {
            // threaded is a public field that callers set on the builder; its current value is
            // handed to the marker as is.
            return new LoadedTouitsHasMore<>(wrapped, wrappedBuilder, hasMoreFlag, threaded);
		}
	}

}
