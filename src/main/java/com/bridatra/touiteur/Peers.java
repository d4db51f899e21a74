/*
 * Exposes a single SQLite table, peer_table, as a content provider with two URI shapes: the whole
 * table and one row addressed by a numeric id. Every read and write first passes its URI through
 * resolveQuery, which returns the table name and a selection that is narrowed to the row id when
 * one is present. After a change, insert, bulkInsert, update and delete notify observers of the
 * URI unless its QUERY_NOTIFY parameter is other than "true". The static helpers at the end add
 * the notify, group-by and limit parameters that these methods read back. applyBatch runs its
 * operations in one transaction and notifies each distinct URI once.
 */
package com.bridatra.touiteur;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Provider for internal stuff
 */
public class Peers extends ContentProvider {
	private static final String TAG = Peers.class.getSimpleName();

    public static final String AUTHORITY = "com.bridatra.touiteur.peers";
	public static final String CONTENT_URI_BASE = "content://"+ AUTHORITY;
	/**
	 * Keys of query parameters carried on content URIs; notify(), groupBy() and limitBy() append
	 * them, and the CRUD methods and query() read them back.
	 */
	public static final String QUERY_NOTIFY = "QUERY_NOTIFY";
	public static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";
	public static final String QUERY_LIMIT_BY = "QUERY_LIMIT_BY";

	/**
	 * Match code 0 is the whole table and 1 is a single row, where '#' only matches a numeric
	 * segment; getType and resolveQuery both switch on these codes.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, "peer_table", 0);
		uriMatcher.addURI(AUTHORITY, "peer_table/#", 1);
	}
	
	/**
	 * Built by resolveQuery: queryTable is what query() reads from, table is what writes target,
	 * and selection is the caller's selection, narrowed to one row for item URIs.
	 */
	private static class QueryParams {
		public String queryTable;

		public String table;
		public String idColumn;
		public String selection;
		public String defaultOrder;
	}

	protected SQLiteOpenHelper mDBPeersSQLiteOpenHelper;

	@Override
	public boolean onCreate() {
 		// Uses the helper's shared instance, so every provider call works on the same database.
 		mDBPeersSQLiteOpenHelper = PeerDatabaseHelper.getInstance(getContext());

 		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// An unknown URI yields a null type here, whereas every data method throws through
		// resolveQuery.
		switch (uriMatcher.match(uri)) {
		case 0:
			type = "vnd.android.cursor.dir/peer_table";
			break;
		case 1:
			type = "vnd.android.cursor.item/peer_table";
			break;
		default:
			type = null;
			break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table is needed, but resolveQuery is still called so that an unsupported URI
		// throws IllegalArgumentException before any write.
		String table = resolveQuery(uri, null, null).table;
		long id = mDBPeersSQLiteOpenHelper.getWritableDatabase().insertOrThrow(table, null, values);
        Uri result = null;
        if (id != -1) {
            if (id != -1) {
                final String notify = uri.getQueryParameter(QUERY_NOTIFY);
                if (notify == null || "true".equals(notify))
                    getContext().getContentResolver().notifyChange(uri, null);
            }
            result = uri.buildUpon().appendEncodedPath(String.valueOf(id)).build();
        }
		return result;
	}

	@Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String table = resolveQuery(uri, null, null).table;
        int numRecords = 0;

        final SQLiteDatabase db = mDBPeersSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                final long rowID = db.insert(table, null, cv);
                // Yielding may commit the open transaction and start a new one to let other
                // threads in, so rows inserted before a later failure can already be committed.
                db.yieldIfContendedSafely();
                if (rowID != -1) {
                    numRecords++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers are told only when at least one row went in; an empty array returns 0
        // silently.
        if (numRecords != 0) {
            final String notify = uri.getQueryParameter(QUERY_NOTIFY);
            if (notify == null || "true".equals(notify))
                getContext().getContentResolver().notifyChange(uri, null);
        }
        return numRecords;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// For an item URI the selection becomes e.g. "peer_table._id=5 and (name=?)"; the id is
		// inlined, not a placeholder, so selectionArgs still line up with the caller's own '?'
		// marks.
		QueryParams params = resolveQuery(uri, selection, null);
		int updated = mDBPeersSQLiteOpenHelper.getWritableDatabase().update(params.table, values, params.selection, selectionArgs);

		if (updated != 0) {
            final String notify = uri.getQueryParameter(QUERY_NOTIFY);
            if (notify==null || "true".equals(notify))
                getContext().getContentResolver().notifyChange(uri, null);
        }

		return updated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		QueryParams params = resolveQuery(uri, selection, null);
		int updated = mDBPeersSQLiteOpenHelper.getWritableDatabase().delete(params.table, params.selection, selectionArgs);

		if (updated != 0) {
            final String notify = uri.getQueryParameter(QUERY_NOTIFY);
            if (notify==null || "true".equals(notify))
				getContext().getContentResolver().notifyChange(uri, null);
        }

		return updated;
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Both are null when absent, which means no GROUP BY and no LIMIT.
        final String groupBy = uri.getQueryParameter(QUERY_GROUP_BY);
        final String limitBy = uri.getQueryParameter(QUERY_LIMIT_BY);
		final QueryParams queryParams = resolveQuery(uri, selection, projection);
		final String[] queryProjection = qualifyProjection(projection, queryParams.table, queryParams.idColumn);
		// resolveQuery never sets defaultOrder, so a null sortOrder leaves the row order to
		// SQLite.
		final Cursor queryCursor = mDBPeersSQLiteOpenHelper.getReadableDatabase().query(queryParams.queryTable, queryProjection, queryParams.selection, selectionArgs, groupBy, null, sortOrder==null?queryParams.defaultOrder:sortOrder, limitBy);
		// Ties the cursor to the request URI so it is told to refresh when a write notifies the
		// same URI.
		queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return queryCursor;
	}

	/**
	 * Replaces the id column with a table-qualified name aliased back to "_id", e.g.
	 * {"_id","name"} becomes {"peer_table._id AS _id","name"}; a null projection stays null,
	 * meaning all columns, and elements must be non-null.
	 */
	private String[] qualifyProjection(final String[] projection, final String table, final String id) {
		final String[] rez;
		if (projection == null) {
			rez = null;
		} else {
			rez = new String[projection.length];
			for (int i=0; i<projection.length; i++) {
				if (projection[i].equals(id)) {
					rez[i] = table + "." + id + " AS _id";
				} else {
					rez[i] = projection[i];
				}
			}
		}
		return rez;
	}

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // A set, so a URI hit by many operations is notified once below; operation.apply calls
        // this provider's insert, update or delete, which may also notify individually.
        final HashSet<Uri> updateMap = new HashSet<Uri>(operations.size());
        for (ContentProviderOperation operation : operations) {
            updateMap.add(operation.getUri());
        }
        final SQLiteDatabase mSQLiteDatabase = mDBPeersSQLiteOpenHelper.getWritableDatabase();
        mSQLiteDatabase.beginTransaction();
        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // Passing the results array lets an operation resolve back-references to the
                // results of earlier operations.
                results[i] = operation.apply(this, results, i);
                if (operation.isYieldAllowed()) {
                    mSQLiteDatabase.yieldIfContendedSafely();
                }
                i++;
            }
            // If any operation throws, setTransactionSuccessful is skipped, endTransaction rolls
            // back, and none of the batch notifications below are sent.
            mSQLiteDatabase.setTransactionSuccessful();
            for(Uri uri : updateMap) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return results;
        } finally {
            mSQLiteDatabase.endTransaction();
        }
    }

	private QueryParams resolveQuery(Uri uri, String selection, String[] projection) {
		QueryParams result = new QueryParams();

		switch (uriMatcher.match(uri)) {
		case 0:
		case 1:
			result.table = "peer_table";
			result.idColumn = BaseColumns._ID;
			result.queryTable = "peer_table";

            String rowId = null;
            // The second match only picks the row id out of an item URI; for code 0 rowId stays
            // null and the caller's selection passes through unchanged.
            switch (uriMatcher.match(uri)) {
                case 1:
                    // we are asking for a specific row ID
                    rowId = uri.getLastPathSegment();
                    break;
            }

            if (rowId != null) {
                // rewrite the selection with it to ensure only that row will be read
                if (selection != null) {
                    result.selection = result.table + "." + result.idColumn + "=" + rowId + " and (" + selection + ")";
                } else {
                    result.selection = result.table + "." + result.idColumn + "=" + rowId;
                }
            } else {
                result.selection = selection;
            }

			break;

		default:
			// Every data method reaches this for a URI that matches neither pattern.
			throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
		}
		return result;
	}

    /**
     * Passing false suppresses notifications from insert, bulkInsert, update and delete; query
     * ignores it. Uri.Builder appends rather than replaces and getQueryParameter returns the first
     * value, so when the helper is applied twice the first call wins.
     */
    public static Uri notify(Uri lastTouit, boolean notify) {
        return lastTouit.buildUpon().appendQueryParameter(QUERY_NOTIFY, String.valueOf(notify)).build();
    }

    /**
     * The columns string is used as the raw GROUP BY clause of query().
     */
    public static Uri groupBy(Uri lastTouit, String columns) {
        return lastTouit.buildUpon().appendQueryParameter(QUERY_GROUP_BY, columns).build();
    }

    /**
     * The string is used as the raw LIMIT clause of query(), e.g. "20".
     */
    public static Uri limitBy(Uri lastTouit, String limit) {
        return lastTouit.buildUpon().appendQueryParameter(QUERY_LIMIT_BY, limit).build();
    }

}
