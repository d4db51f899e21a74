/*
 * Exposes the session table of the column-session SQLite database through a content provider,
 * using the shared helper obtained in onCreate. Insert and bulkInsert take the table name from the
 * URI's last path segment, while update, delete and query resolve the URI through
 * buildQueryParams, which maps both the table URI and the single-row URI to the session table and
 * adds an ID_COLUMN filter for the row form. Writes that change rows notify observers of the URI
 * unless its QUERY_NOTIFY parameter is set to something other than "true". The static notify,
 * groupBy and limitBy helpers append the query parameters that these methods read back.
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
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;

public class ColumnSessionsProvider extends ContentProvider {
	
	private static final String TAG = ColumnSessionsProvider.class.getSimpleName();
	
	protected DBColumnSessionsSQLiteOpenHelper mDBColumnSessionsSQLiteOpenHelper;
	
	public static final String AUTHORITY = "com.bridatra.touiteur.column_sessions";

	public static final String CONTENT_URI_BASE = "content://" + AUTHORITY;
	
	/**
	 * Unmatched URIs yield NO_MATCH, which getType turns into null and buildQueryParams rejects
	 * with an exception.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// 0: the whole session table, 1: a single session row by id
		URI_MATCHER.addURI(AUTHORITY, "session", 0);
		URI_MATCHER.addURI(AUTHORITY, "session/#", 1);
	}

	@Override
	public boolean onCreate() {
		// getInstance keeps one helper in a static field, so within a process this provider always
		// shares a single database object.
		mDBColumnSessionsSQLiteOpenHelper = DBColumnSessionsSQLiteOpenHelper.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		int match = URI_MATCHER.match(uri);
		switch(match) {
			case 0:
				type = "vnd.android.cursor.dir/session";
				break;
			case 1:
				type = "vnd.android.cursor.item/session";
				break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, final ContentValues values) {
		Uri result = null;
		String tableName = uri.getLastPathSegment();
		// insertOrThrow raises SQLException when the row can't be inserted instead of returning
		// normally.
		long id = mDBColumnSessionsSQLiteOpenHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
		
		if (id != -1){
			
			if (id != -1) {
				String doNotify = uri.getQueryParameter(QUERY_NOTIFY);
				// Notification is on by default: only a QUERY_NOTIFY value other than "true", as
				// appended by notify(uri, false), suppresses it.
				if (doNotify == null || "true".equals(doNotify)) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
			
			// Returns the row URI, e.g. .../session with new id 7 gives .../session/7.
			result = uri.buildUpon().appendEncodedPath(String.valueOf(id)).build();
		}

		return result;
	}
	
	@Override
	public int bulkInsert(Uri uri, final ContentValues[] values) {
		int result = 0;
		String tableName = uri.getLastPathSegment();
		SQLiteDatabase db = mDBColumnSessionsSQLiteOpenHelper.getWritableDatabase();
		// All rows go in one transaction, and a row whose insert fails returns -1 and is not
		// counted.
		db.beginTransaction();
		try {
			for (ContentValues c : values) {
				long id = db.insert(tableName, null, c);
				// If other threads are waiting, this commits the rows inserted so far and starts a
				// new transaction before continuing.
				db.yieldIfContendedSafely();
				if (id != -1) result++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// Observers are notified only when at least one row went in, e.g. 3 values with 1 failed
		// insert give a result of 2 and one notification.
		if (result != 0) {
			String doNotify = uri.getQueryParameter(QUERY_NOTIFY);
			if (doNotify == null || "true".equals(doNotify))
				getContext().getContentResolver().notifyChange(uri, null);
		}

		return result;
	}

	@Override
	public int update(Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		int updatedRows = 0;
		
		// A row URI such as .../session/5 narrows the caller's selection to that id before the
		// update runs.
		QueryParams queryParams = buildQueryParams(uri, selection, null);
		updatedRows = mDBColumnSessionsSQLiteOpenHelper.getWritableDatabase().update(queryParams.tableName, values, queryParams.selection, selectionArgs);
			
		if (updatedRows != 0) {
			String doNotify = uri.getQueryParameter(QUERY_NOTIFY);
			if (doNotify == null || "true".equals(doNotify))
				getContext().getContentResolver().notifyChange(uri, null);
		}

		return updatedRows;
	}

	@Override
	public int delete(Uri uri, final String selection, final String[] selectionArgs) {
		int deletedRows = 0;
		
		QueryParams queryParams = buildQueryParams(uri, selection, null);
		deletedRows = mDBColumnSessionsSQLiteOpenHelper.getWritableDatabase().delete(queryParams.tableName, queryParams.selection, selectionArgs);

		if (deletedRows != 0) {
			String doNotify = uri.getQueryParameter(QUERY_NOTIFY);
			if (doNotify == null || "true".equals(doNotify)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		
		return deletedRows;
	}

	public static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";

	public static final String QUERY_LIMIT_BY = "QUERY_LIMIT_BY";

	public static final String QUERY_NOTIFY = "QUERY_NOTIFY";
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		
		String groupBy = uri.getQueryParameter(QUERY_GROUP_BY);
		String limitBy = uri.getQueryParameter(QUERY_LIMIT_BY);
		
		QueryParams queryParams = buildQueryParams(uri, selection, projection);
		
		// An entry equal to the id column's name comes back aliased as _id.
		projection = qualifyProjection(projection, queryParams.tableName, queryParams.idColumn);
		
		// groupBy and limitBy are null when the URI lacks those parameters, and a null sortOrder
		// falls back to queryParams.defaultOrder.
		result = mDBColumnSessionsSQLiteOpenHelper.getReadableDatabase().query(queryParams.from, projection, queryParams.selection, selectionArgs, groupBy, null, sortOrder == null ? queryParams.defaultOrder : sortOrder, limitBy);

		// Registering the query URI lets the notifyChange calls made by writes reach observers of
		// this cursor.
		result.setNotificationUri(getContext().getContentResolver(), uri);

		return result;
	}

	/**
	 * Rewrites each projection entry equal to idColumnName as a qualified alias, e.g.
	 * {"ID_COLUMN", "COLBLOB"} becomes {"session.ID_COLUMN AS _id", "COLBLOB"}; a null projection
	 * stays null so all columns are selected.
	 */
	private String[] qualifyProjection(String[] projection, String tableName, String idColumnName) {
		if (projection == null) return null;
		String[] result = new String[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (projection[i].equals(idColumnName)) {
				result[i] = tableName + "." + idColumnName + " AS _id";
			} else {
				result[i] = projection[i];
			}
		}
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// URIs are collected into a set first so each distinct URI is notified once after the
		// batch rather than once per operation.
		final HashSet<Uri> uris = new HashSet<Uri>(operations.size());
		for (ContentProviderOperation operation : operations) {
			uris.add(operation.getUri());
		}
		
		final SQLiteDatabase db = mDBColumnSessionsSQLiteOpenHelper.getWritableDatabase();
		db.beginTransaction();
		ContentProviderResult[] results = null;
		
		try {
			results = new ContentProviderResult[operations.size()];
			int i = 0;
			for (ContentProviderOperation operation : operations) {
				// Each operation calls back into this provider's insert, update or delete inside
				// the outer transaction; passing results lets an operation read the results of
				// earlier ones.
				results[i] = operation.apply(this, results, i);
	
				if (operation.isYieldAllowed()) {
					db.yieldIfContendedSafely();
				}
				
				i++;
			}
			// An exception from any operation skips this line, so endTransaction rolls the whole
			// batch back and no notification is sent.
			db.setTransactionSuccessful();
			
			for (Uri uri : uris) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		} finally {
			db.endTransaction();
		}
		
		return results;
	}
	
	private QueryParams buildQueryParams(Uri uri, String selection, String[] projection) {
		QueryParams result = new QueryParams();
		String id = null;

		int match = URI_MATCHER.match(uri);
		// Case 1 falls through into case 0 after taking the id, so both URI forms share the table
		// settings.
		switch(match){
			case 1:
				id = uri.getLastPathSegment();
			case 0:
				result.tableName = "session";
				result.idColumn = "ID_COLUMN";
				result.from = "session";
				break;
			default:
				throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
		}
		
		// The id holds digits only, since the # pattern matches numbers alone; e.g. id 5 with
		// selection "COLBLOB IS NOT NULL" gives "session.ID_COLUMN=5 and (COLBLOB IS NOT NULL)".
		if (id != null) {
			if (selection != null) {
				result.selection = result.tableName + "." + result.idColumn + "=" + id + " and (" + selection + ")";
			} else {
				result.selection = result.tableName + "." + result.idColumn + "=" + id;
			}
		} else {
			result.selection = selection;
		}
		return result;
	}

	/**
	 * The SQL pieces resolved from a URI; from is the table passed to SQLiteDatabase.query and
	 * here equals tableName.
	 */
	private static class QueryParams {
		public String tableName;
		public String from;
		public String idColumn;
		public String selection;
		public String defaultOrder;
	}
	
	/**
	 * notify(uri, false) appends QUERY_NOTIFY=false, which stops notifyChange in insert,
	 * bulkInsert, update and delete.
	 */
	public static Uri notify(Uri uri, boolean notify) {
		return uri.buildUpon().appendQueryParameter(QUERY_NOTIFY, String.valueOf(notify)).build();
	}
	
	public static Uri groupBy(Uri uri, String groupBy) {
		return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupBy).build();
	}
	
	/**
	 * The value becomes the LIMIT clause in query, e.g. "10".
	 */
	public static Uri limitBy(Uri uri, String limitBy) {
		return uri.buildUpon().appendQueryParameter(QUERY_LIMIT_BY, limitBy).build();
	}
}
