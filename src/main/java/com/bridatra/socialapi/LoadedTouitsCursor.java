/*
 * Presents the rows of a database Cursor as a loaded touit list. Each position is read on demand
 * by moving the cursor and asking the TouitDbAccessor to build a touit with the
 * TouitBuilderFactory. Size comes straight from the cursor count and is reported as 0 once the
 * cursor is closed. Ids used for lookup are read through a network-specific id reader, chosen by
 * the type of the reference id. The nested Builder keeps the cursor, accessor and factory so that
 * build can recreate the list; in its parcelled form, only a cursor that is itself Parcelable is
 * carried.
 */
package com.bridatra.socialapi;

import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.TouitList.SortOrder;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterNetwork;

import java.util.Collections;
import java.util.List;

public class LoadedTouitsCursor<N> extends StorageLoadedTouits {

	final Cursor cursor;
	private final TouitDbAccessor source;
	private final TouitBuilderFactory<N> context;

	/**
	 * Source, context and cursor are all required; a null for any of them fails here with a
	 * NullPointerException rather than at the first read.
	 */
	private LoadedTouitsCursor(LoadedTouits<?, N> refresher, SortOrder sortOrder, Cursor cursor, TouitDbAccessor source, TouitBuilderFactory<N> context) {
		super(sortOrder, refresher);

		if (source == null)
			throw new NullPointerException("missing database source");
        if (context == null)
            throw new NullPointerException();
		if (cursor == null)
			throw new NullPointerException("empty cursor");

		this.cursor = cursor;
		this.source = source;
		this.context = context;
	}

    @Override
    public HasMoreMarker get(int location) {
        return getTouit(location);
    }

    @Override
	public int size() {
		if (cursor.isClosed())
			return 0;
		return cursor.getCount();
	}

	@Override
	public final TimeStampedTouit<N> getTouit(int location) {
		// A closed cursor is requeried before the move is attempted.
		if (cursor.isClosed()) {
			cursor.requery();
		}
		// Null is returned when the position is outside the cursor's rows or when the data goes
		// stale during loading, so callers must handle a null touit.
		if (cursor.moveToPosition(location)) {
			try {
                return source.loadTouit(cursor, context, true);
			} catch (StaleDataException e) {
			}
		}
		return null;
	}

    @Override
    public boolean hasContentTouits() {
        return cursor.getCount()!=0;
    }

    @Override
	protected final List getTouitIds(TouitId reference) {
		if (cursor.getCount()==0)
			return Collections.emptyList();

		// The reference id's type selects which network's id reader is used. Any other id type,
		// and an empty cursor, both give an empty list.
		if (reference instanceof TweetId) {
			//noinspection unchecked
			return new CursorTouitList(cursor, source.createIdReader(TwitterNetwork.class, cursor));
		} else if (reference instanceof FacebookId) {
			//noinspection unchecked
			return new CursorTouitList(cursor, source.createIdReader(FacebookNetwork.class, cursor));
		} else {
            return Collections.emptyList();
        }
	}

    @Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof LoadedTouitsCursor))
			return false;
		LoadedTouitsCursor that = (LoadedTouitsCursor) o;
		// Equality needs the superclass state to match and the two cursors to be equal by
		// Cursor.equals.
		return super.equals(o) && that.cursor.equals(this.cursor);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(64);
		DebugUtils.buildShortClassTag(this, builder);
		builder.append(" cursor=").append(this.cursor);
		builder.append(" size=").append(this.cursor.getCount());
		builder.append(" db=").append(this.source);
		builder.append('}');
		return builder.toString();
	}

    @Override
    public LoadedTouits.Builder toParcelable() {
        // Only the sort order and the cursor go into this builder, so its source and context stay
        // unset.
        return new Builder<N>(getSortOrder(), cursor);
    }

    @Override
    public LoadedTouits.Builder toBuilder() {
        // Copies the cursor, accessor and factory, so a list built from it reads the same rows the
        // same way.
        return new Builder<N>(this);
    }

    @Override
    public void clearTouitCache() {
    }

    /**
     * Exposes the cursor's rows as a list of ids, reading each id from its row when it is asked
     * for rather than copying them all up front.
     */
    static final class CursorTouitList<N> extends UnimplementedTouitList<N> {
		private final Cursor cursor;
		private final TouitDbAccessor.IdReader<TouitId<N>> touitIds;

		public CursorTouitList(Cursor cursor, TouitDbAccessor.IdReader<TouitId<N>> touitIds) {
			this.cursor = cursor;
			this.touitIds = touitIds;
		}

		@Override
		public final boolean isEmpty() {
			if (cursor.isClosed())
				return false;
			return cursor.getCount()==0;
		}

		@Override
		public final int size() {
			if (cursor.isClosed())
				return 0;
			return cursor.getCount();
		}

        @Override
		public final TouitId<N> get(int location) {
			// Moves the cursor shared with the owning list, so reading an id here also changes
			// which row that list's cursor is on.
			cursor.moveToPosition(location);
			return touitIds.readId(cursor);
		}
	}

	static class Builder<N> extends StorageLoadedTouits.Builder {

        public Builder(SortOrder sortOrder, Cursor cursor) {
            super(sortOrder);
            if (cursor==null)
                throw new NullPointerException();
            this.cursor = cursor;
        }

        private Builder(LoadedTouitsCursor<N> refresh) {
            super(refresh);
            this.cursor = refresh.cursor;
            //noinspection unchecked
            this.source = refresh.source;
            this.context = refresh.context;
        }

        private Builder(Parcel source) {
            super(source);
            // The cursor is read with this class's loader; a null written for a non-Parcelable
            // cursor comes back as null, and build then rejects it.
            this.cursor = source.readParcelable(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Only a cursor that implements Parcelable is written; any other cursor is written as
            // null.
            dest.writeParcelable(cursor instanceof Parcelable ? (Parcelable)cursor : null, 0);
        }

        public static final Parcelable.Creator<Builder> CREATOR
                = new Parcelable.Creator<Builder>() {
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }

            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };

		TouitDbAccessor<N> source;

		TouitBuilderFactory<N> context;

		final Cursor cursor;

        @Override
        public boolean hasMore() {
            // Lists backed by a cursor never report more to load, and setHasMore ignores its
            // argument.
            return false;
        }

        @Override
        public void setHasMore(boolean hasMore) {
        }

        @Override
        public int size() {
            return cursor==null ? 0 : cursor.getCount();
        }

        @Override
        public LoadedTouits build(LoadedTouits refresher) {
            // Happens, for example, for a builder restored from a parcel whose cursor could not be
            // written.
            if (cursor==null)
                throw new IllegalBuilderException();
            return new LoadedTouitsCursor<>(refresher, getSortOrder(), cursor, source, context);
        }
	}

}
