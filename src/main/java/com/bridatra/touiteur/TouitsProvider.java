package com.bridatra.touiteur;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Read-only content provider over the "Touits" table of {@link TouitDatabase}, aliased as t1 as
 * {@link TouitDatabase#touitColumns} requires. The URI may carry "groupby" (a Touits column, one
 * row per value, the newest one) and "withUnread"=1 (adds the LastRead position of the row's
 * conversation as LASTREAD_ID, as countUnread() does).
 */
public class TouitsProvider extends ContentProvider {

	/**
	 * Must equal the authority this provider is declared with, or CONTENT_URI resolves to nothing.
	 */
	public static final String AUTHORITY = "com.bridatra.touiteur.touits";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/touits");

	public static final String QUERY_GROUP_BY = "groupby";

	public static final String QUERY_WITH_UNREAD = "withUnread";

	/**
	 * Tells the loaders of the touits when an update has stored its batch, so the lists show the
	 * new touits, and when a touit is marked gone, so they drop it.
	 */
	private static final TouitDatabase.TouitListener touitChanges = new TouitDatabase.TouitListener() {
		@Override
		public void onTouitAdded(com.bridatra.socialapi.TimeStampedTouit<?> touit, boolean isTransient) {
		}

		@Override
		public void onHotReset(boolean success) {
			if (success)
				Touiteur.appContext.getContentResolver().notifyChange(CONTENT_URI, null);
		}
	};

	private static final com.bridatra.socialapi.TouitDbAccessor.DbListener touitRemovals = new com.bridatra.socialapi.TouitDbAccessor.DbListener() {
		@Override
		public void onDbTouitDataChanged() {
		}

		@Override
		public void onDbTouitRemoved(com.bridatra.socialapi.TouitId touitId) {
			Touiteur.appContext.getContentResolver().notifyChange(CONTENT_URI, null);
		}
	};

	/**
	 * Nothing is opened here; the database is reached through its helper on each query.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Several rows are returned, hence the "dir" MIME type.
		return "vnd.android.cursor.dir/touit";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String groupBy = uri.getQueryParameter(QUERY_GROUP_BY);
		boolean withUnread = "1".equals(uri.getQueryParameter(QUERY_WITH_UNREAD));

		// Registered on each query, so changes reach the cursors without a separate setup step.
		TouitDatabase.getInstance().touitListeners.add(touitChanges);
		TouitDatabase.getInstance().addListener(touitRemovals);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		if (withUnread) {
			// Left join: touits of a conversation without a LastRead row get a null LASTREAD_ID.
			builder.setTables("Touits AS t1 LEFT OUTER JOIN LastRead AS u1"
					+ " ON u1.DEST=t1.DEST AND u1.MENTION=t1.MENTION AND u1.PEER_SCREEN=t1.PEER_SCREEN");
			projection = append(projection, "u1.ID_TOUIT AS LASTREAD_ID");
		} else {
			builder.setTables("Touits AS t1");
		}

		if (groupBy != null) {
			// A bare column name gets the t1 prefix, because LastRead has the same DEST, MENTION
			// and PEER_SCREEN columns.
			if (groupBy.indexOf('.') < 0)
				groupBy = "t1." + groupBy;
			// SQLite takes the other columns of a group from the row holding the MAX()
			projection = append(projection, "MAX(t1.DATE)");
		}

		// The cursor has a column named "MAX(t1.DATE)" when grouped.
		Cursor result = builder.query(TouitDatabase.getInstance().helper.getReadableDatabase(), projection,
				selection, selectionArgs, groupBy, null, sortOrder);
		// The cursor watches the query's URI, so notifyChange() on CONTENT_URI makes the loaders
		// query again.
		result.setNotificationUri(getContext().getContentResolver(), uri);
		return result;
	}

	private static String[] append(String[] projection, String column) {
		// A null projection means every column; it becomes t1.* so the added column does not
		// narrow the result. With both parameters set, t1.* is added only once.
		if (projection == null)
			return new String[] { "t1.*", column };
		String[] result = new String[projection.length + 1];
		System.arraycopy(projection, 0, result, 0, projection.length);
		result[projection.length] = column;
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes go only through TouitDatabase, so the listeners above fire for them.
		throw new UnsupportedOperationException("touits are written through TouitDatabase");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("touits are written through TouitDatabase");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("touits are written through TouitDatabase");
	}
}
