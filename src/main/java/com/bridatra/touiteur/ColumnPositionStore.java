/*
 * Remembers, for each column, the last touit the user was viewing and its vertical offset, keyed
 * by the column's first mode key and its account key. The data lives in the SQLite table ColumnsV2
 * and is mirrored in an in-memory list. The handler's parser turns each row back into a
 * ColumnPosition by mapping the mode string to a ColumnID and rebuilding a minimal Twitter or
 * Facebook touit from the stored id and date; getValuesFromData does the reverse. savePosition
 * records positions and queryLastViewablePos restores them, both while holding mDataLock.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.Arrays;

import org.calrevio.asyncdb.InMemoryDbArrayList;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.InvalidEntry;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

public final class ColumnPositionStore extends InMemoryDbArrayList<ColumnPosition> {

	private static final DatabaseElementHandler<ColumnPosition> columnHandler = new DatabaseElementHandler<ColumnPosition>() {
		@Override
		public String getItemSelectClause(ColumnPosition o) {
			// Matches the table's primary key (MODE, ACCOUNT), so each column kind and account has
			// at most one row; getItemSelectArgs must supply the mode first and the account
			// second.
			return "MODE=? AND ACCOUNT=?";
		}

		@Override
		public String[] getItemSelectArgs(ColumnPosition o) {
			// Only the first mode of the view forms the key, so views sharing a first mode and
			// account share one stored position.
			return new String[] {o.view._modes[0].toKey(), AccountRegistry.getAccountKey(o.view.getAccount())};
		}

		@Override
		public ColumnPosition cursorToItem(Cursor c) throws InvalidDbEntry {
			return parseColumnPosition(c);
		}
		
		private ColumnPosition parseColumnPosition(Cursor c) throws InvalidDbEntry {
			int iAccount = c.getColumnIndex("ACCOUNT");
			int iMode = c.getColumnIndex("MODE");
			int iTouitId = c.getColumnIndex("TOUITID");
			int iDate = c.getColumnIndex("DATE");
			int iYPos = c.getColumnIndex("YPOS");

			final String mode = c.getString(iMode);
			final String accountkey = c.getString(iAccount);
			Account account = AccountRegistry.getInstance().getAccountByKey(accountkey);
			// A row whose account key no longer resolves becomes an InvalidDbEntry whose select
			// args are mode and account key, in the same order as the select clause.
			if (account==null) {
				PlumeLog.logWarning(ColumnPositionStore.class, "account not found "+accountkey);
				throw new InvalidDbEntry(new InvalidEntry() {
					@Override
					public String[] getSelectArgs() {
						return new String[] { mode, accountkey };
					}
				});
			}
			ColumnID columnId;
			// Exact matches are tested before prefix matches: "twline" gives a TIMELINE id with
			// forAll unset, while any longer string starting with "twline" gives TIMELINE with
			// forAll set. "twlist:" differs from "twline" at the fifth character, so it is not
			// caught by that prefix.
			if ("twline".equals(mode)) {
				columnId = new ColumnID(ColumnKind.TIMELINE);
			} else if (mode.startsWith("twline")) {
				columnId = new ColumnID(ColumnKind.TIMELINE);
				columnId.forAll = true;
			} else if ("twmessage".equals(mode)) {
				columnId = new ColumnID(ColumnKind.DMS);
			} else if ("twmentions".equals(mode)) {
				columnId = new ColumnID(ColumnKind.MENTIONS);
			} else if (mode.startsWith("twmentions")) {
				columnId = new ColumnID(ColumnKind.MENTIONS);
				columnId.forAll = true;
			} else if ("twfavorites".equals(mode)) {
				columnId = new ColumnID(ColumnKind.FAV);
			} else if ("twfbwall".equals(mode)) {
				columnId = new ColumnID(ColumnKind.FB_WALL);
			} else if (mode.startsWith("twdm:")) {
				columnId = ColumnIDDirectMessage.fromKey(mode);
			} else if (mode.startsWith("twsearch:")) {
				columnId = ColumnIDSearch.fromKey(mode);
			} else if (mode.startsWith("twlist:")) {
				columnId = new ColumnIDList(mode);
			} else {
				columnId = null;
			}
			// An unrecognised mode, or a null id from fromKey, ends in a NullPointerException
			// rather than an InvalidDbEntry.
			if (columnId==null)
				throw new NullPointerException("can't find the columnId for "+mode);

			final ColumnView columnView = new ColumnView(account, new ColumnID[] { columnId });
			final ColumnPosition columnPosition = new ColumnPosition(columnView);

			long date = c.getLong(iDate);
			final String touitId = c.getString(iTouitId);

			TimeStampedTouit touit = null;
			// Twitter ids are parsed as longs; a non-numeric id is swallowed and leaves touit
			// null. Facebook ids stay strings. Any other account type also leaves touit null.
			if (account instanceof TwitterAccount) {
				try {
					TouitTweet.Builder builder = new TouitTweet.Builder(((TwitterAccount) account).getUser(), ColumnPositionStore.getPriority(columnId.type), Long.parseLong(touitId));
					builder.setCreateDate(date);
					touit = builder.build();
				} catch (NumberFormatException e) {
				}
			} else if (account instanceof FacebookAccount) {
				touit = new TouitFacebook.Builder(((FacebookAccount) account).getUser(), ColumnPositionStore.getPriority(columnId.type), touitId, date).build();
			}

			// Reports the row with the same mode and account select args as the unknown-account
			// case.
			if (touit==null) {
				PlumeLog.logWarning(ColumnPositionStore.class, "saved position with no position "+columnView);
				throw new InvalidDbEntry(new InvalidEntry() {
					@Override
					public String[] getSelectArgs() {
						return new String[] { mode, accountkey };
					}
				});
			}

			int yPos = c.getInt(iYPos);
			columnPosition.setPosition(new RestorableTouitPos(touit, yPos));
			return columnPosition;
		}
	};

	@Override
	public ContentValues getValuesFromData(ColumnPosition data, boolean update) throws RuntimeException {
		RestorableTouitPos position = data.position;
		if (position == null) {
			PlumeLog.logInfo(ColumnPositionStore.class, "Column with no known position " + data);
			return null;
		}
		if (data.view.getAccount() == null) {
			PlumeLog.logInfo(ColumnPositionStore.class, "Column with no account " + data);
			return null;
		}
		String mode = data.view._modes[0].toKey();
		if (mode == null) {
			PlumeLog.logError(ColumnPositionStore.class, "can't store column position for " + data.view._modes[0]);
			return null;
		}
		ContentValues values = new ContentValues(5);
		// The touit is stored only as its id string and date, which is all the parser needs to
		// rebuild it.
		values.put("TOUITID", position.touit.getId().getString());
		values.put("DATE", position.touit.getDate());
		values.put("YPOS", position.position);
		values.put("MODE", mode);
		values.put("ACCOUNT", AccountRegistry.getAccountKey(data.view.getAccount()));
		return values;
	}

	/**
	 * Gives DMS and DMS_PEER 3, MENTIONS 2 and FB_WALL 6; every other kind, including FAV, LIST
	 * and unknown, falls to 1.
	 */
	public static int getPriority(ColumnKind type) {
		switch (type) {
			case DMS: return 3;
			case DMS_PEER: return 3;
			case MENTIONS: return 2;
			case FB_WALL: return 6;
			case TIMELINE:
			case SEARCH:
			default:
				return 1;
		}
	}

	public enum ColumnKind {
		TIMELINE,
		DMS,
		MENTIONS,
		FAV,
		SEARCH,
		LIST,
		CONVERSATION,
		REPLIES,
		FB_WALL, DMS_PEER, unknown,
	}

	/**
	 * Created eagerly when the class loads, so Touiteur.appContext must already be set before any
	 * first use of ColumnPositionStore.
	 */
	private static final ColumnPositionStore instance = new ColumnPositionStore();

	public static ColumnPositionStore getInstance() {
		return instance;
	}

	private ColumnPositionStore() {
		super(
			new SqliteDataSource(
				Touiteur.appContext,
				new SQLiteOpenHelper(Touiteur.appContext, "TouiteurColumns100.sqlite", null, 2) {
					@Override
					public void onCreate(SQLiteDatabase db) {
						db.execSQL("CREATE TABLE IF NOT EXISTS ColumnsV2 (" +
								"MODE TEXT not null, " +
								"ACCOUNT VARCHAR, " +
								"TOUITID TEXT not null," +
								"DATE LONG default 0, " +
								"YPOS INTEGER default 0, " +
								"PRIMARY KEY (MODE, ACCOUNT)" +
								");");

					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
						PlumeLog.logDebug(ColumnPositionStore.class, "Upgrade DBColumnPositions from: " + oldVersion + " to: " +  newVersion);
						// A downgrade or the same version does nothing.
						if (oldVersion>=newVersion) return;

						// Copies each row of the version-1 Columns table into ColumnsV2, skipping
						// rows whose account key no longer resolves and writing the key back
						// through getAccountKey. insertOrThrow throws on a second row with the
						// same (MODE, ACCOUNT).
						if (oldVersion<2) {
							// create the new table
							db.execSQL("CREATE TABLE IF NOT EXISTS ColumnsV2 (" +
									"MODE TEXT not null, " +
									"ACCOUNT VARCHAR, " +
									"TOUITID TEXT not null," +
									"DATE LONG default 0, " +
									"YPOS INTEGER default 0, " +
									"PRIMARY KEY (MODE, ACCOUNT)" +
									");");

							// move the data over
							Cursor oldcolumns = db.query("Columns", null, null, null, null, null, null);
							try {
								if (oldcolumns.moveToFirst()) {
									int iModeCd     = oldcolumns.getColumnIndex("MODE");
									int iAccountCd  = oldcolumns.getColumnIndex("ACCOUNT");
									int iTouitId = oldcolumns.getColumnIndex("TOUITID");
									int iDateCd = oldcolumns.getColumnIndex("DATE");
									int iYPosCd = oldcolumns.getColumnIndex("YPOS");

									do {
										final String mode = oldcolumns.getString(iModeCd);
										final String accountkey = oldcolumns.getString(iAccountCd);
										Account account = AccountRegistry.getInstance().getAccountByKey(accountkey);
										final String touitId = oldcolumns.getString(iTouitId);
										final long date = oldcolumns.getLong(iDateCd);
										final int yPos = oldcolumns.getInt(iYPosCd);
										if (account!=null) {
											ContentValues values = new ContentValues(5);
											values.put("MODE", mode);
											values.put("ACCOUNT", AccountRegistry.getAccountKey(account));
											values.put("TOUITID", touitId);
											values.put("DATE", date);
											values.put("YPOS", yPos);
											db.insertOrThrow("ColumnsV2", "", values);
										}
									} while(oldcolumns.moveToNext());
								}
							} finally {
								// Runs even if the copy throws, so the cursor is always closed and
								// the old Columns table is dropped.
								oldcolumns.close();
								db.execSQL("DROP TABLE Columns");
							}
						}
					}
				},
				"ColumnsV2",
				"TouiteurColumns100.sqlite",
				columnHandler
			),
			"DBColumnPositions", PlumeLog.getLogger(), null);
		if (Touiteur.logger!=null) Touiteur.logger.d("Created DBColumnPositions instance");
	}

	@Override
	public void preloadInit(Object privileged) {
		// Calls AccountRegistry.getInstance() before the base preload begins; the parser needs the
		// registry to resolve account keys.
		AccountRegistry.getInstance();
		super.preloadInit(privileged);
	}

	/**
	 * Set only when a logger exists, which is also the only case in which finishLoadingInMemory
	 * reads it.
	 */
	private long loadStartMillis;

	@Override
	public void startLoadingInMemory() {
		if (Touiteur.logger != null) {
			Touiteur.logger.d("started loading DBColumnPositions");
			loadStartMillis = System.currentTimeMillis();
		}
		super.startLoadingInMemory();
	}

	@Override
	public void finishLoadingInMemory() {
		super.finishLoadingInMemory();
		if (Touiteur.logger != null) Touiteur.logger.d("finished loading DBColumnPositions in "+ (System.currentTimeMillis()-loadStartMillis));
	}

	/**
	 * Looks the view up through a temporary ColumnPosition and hands the result to restorer. It
	 * returns false on every path, and passes a null position when nothing is stored.
	 */
	public boolean queryLastViewablePos(ColumnView columnViewNeeded, TouitPosRestorer restorer) {
		if (columnViewNeeded==null)
			throw new NullPointerException("queryModeTouitId needs a column");

		ColumnPosition columnPos = new ColumnPosition(columnViewNeeded);
		mDataLock.lock();
		try {
			ColumnPosition existingColumn = findItem(columnPos);
			if (existingColumn == null) {
				PlumeLog.logInfo(ColumnPositionStore.class, "could not find the last viewable ID for " + columnViewNeeded + " in " + getList());
				restorer.restorePosition(columnViewNeeded, null);
				return false;
			}
			// If the stored and the requested views hold the same set of modes, the stored entry
			// is handed back as is. Otherwise the requested view takes the stored position and is
			// passed to notifyItemChanged.
			ColumnID[] first = existingColumn.view._modes.clone();
			Arrays.sort(first);
			ColumnID[] second = columnPos.view._modes.clone();
			Arrays.sort(second);
			// Copies of both arrays are sorted, so the columns keep their own order of modes;
			// equality here ignores the order of modes.
			if (Arrays.equals(first, second)) {
				columnPos = existingColumn;
			} else {
				columnPos.setPosition(existingColumn.position);
				notifyItemChanged(columnPos);
			}
		} finally {
			mDataLock.unlock();
		}

		// restorer runs after the lock is released, so its callback never runs while mDataLock is
		// held.
		restorer.restorePosition(columnPos.view, columnPos.position);
		return false;
	}

	/**
	 * A null position is rejected at once; otherwise a new entry is added, or the existing one is
	 * updated and reported through notifyItemChanged, all under mDataLock.
	 */
	public void savePosition(ColumnView columnViewNeeded, RestorableTouitPos position) {
		if (position==null)
			throw new NullPointerException("invalid column touit for "+columnViewNeeded);

		ColumnPosition columnPos = new ColumnPosition(columnViewNeeded);
		mDataLock.lock();
		try {
			ColumnPosition existingColumn = findItem(columnPos);
			if (existingColumn == null) {
				columnPos.setPosition(position);
				add(columnPos);
			} else {
				existingColumn.setPosition(position);
				notifyItemChanged(existingColumn);
			}
		} finally {
			mDataLock.unlock();
		}
	}
}
