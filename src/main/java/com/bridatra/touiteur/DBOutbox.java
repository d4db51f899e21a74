package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ReceiverCallNotAllowedException;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitType;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import twitter4j.GeoLocation;

/**
 * Persistent queue of pending Twitter actions. Each row is one action; pseudo TEXT markers and
 * RECIPIENT tell the kind apart, and DATE holds when it was last handed out, so 0 means ready.
 */
public class DBOutbox extends SQLiteOpenHelper {

	/**
	 * Stored coordinate value meaning there is no location
	 */
	private static final double BAD_GPS_COORD = -500.0;
	private static final String DATABASE_NAME = "Outbox.sqlite";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "Outbox";
	private static final String TABLE_PIC_NAME = "OutboxPix";
	private static final String CREATE_PIC_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PIC_NAME + " ("
			+"PIC_PATH VARCHAR not null, "
			+"OUTEM_ID INTEGER not null, "
			+"PRIMARY KEY (PIC_PATH, OUTEM_ID));";
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
		+"ID_OUTEM INTEGER primary key autoincrement, "
		+"DATE LONG default 0, "
		+"ACCOUNT STRING not null, "
		+"TEXT VARCHAR not null, "
		+"RECIPIENT STRING default null, "
		+"REPLYTO LONG default 0, "
		+"SENT_URL VARCHAR default null, "
		+"GEO_LAT DOUBLE DEFAULT " + BAD_GPS_COORD + ", "
		+"GEO_LNG DOUBLE DEFAULT " + BAD_GPS_COORD +");";
	/**
	 * Max time (in ms) pending in the Outbox this touit is considered lost, so it's recycled to retry later
	 */
	private static final int OLD_DELAY = 300000; // = 5 mn
	/**
	 * Marker texts are stored in TEXT and matched by equals in acquirePendingOutem, so a user
	 * status with exactly one of these texts would be read back as that action.
	 */
	private static final String DELETE_TEXT = "__£DELETE£__";
	private static final String DELETEDM_TEXT = "__£DELETEDM£__";
	private static final String FAVORITE_TEXT = "__£FAVORITE£__";
	/**
	 * Stored in RECIPIENT of a favorite row; any value other than this one is read back as an
	 * unfavorite.
	 */
	private static final String FAVORITE_RECIPIENT = "DO";
	private static final String UNFAVORITE_RECIPIENT = "UNDO";
	/**
	 * Pseudo text of an entry to send a native RT
	 */
	private static final String NATIVE_RT_TEXT = "__£NATIVE£__";
	/**
	 * Pseudo text of an entry to mark a user as spammer
	 */
	private static final String MARKASSPAM_TEXT = "__£MARKSPAM£__";

	/**
	 * One shared helper so every caller goes through the same mDbLock.
	 */
	private static DBOutbox instance;
	private final AccountRegistry mAccounts;
	private final Context mContext;

	/**
	 * Guards query-then-write sequences across threads; deleteOutem requires it to be held.
	 */
	private final ReentrantLock mDbLock = new ReentrantLock();

	private DBOutbox(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mAccounts = AccountRegistry.getInstance(context);
		this.mContext = context;
	}

	/** Singleton instance
	 */
	public synchronized static DBOutbox getInstance(Context context) {
		if (instance==null)
			instance = new DBOutbox(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_PIC_TABLE);
	}

	/**
	 * Only version 1 exists, so nothing is migrated here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TouiteurLog.d(false, "Upgrade DBOutbox from: "+oldVersion+" to: "+newVersion);
	}

	/** Save a Tweet with a picture to send later
	 * @param ta the TwitterAccount to use
	 * @param text the Tweet content
	 * @param replyId the TweetId (can be {@link TweetId#INVALID_VALUE})
	 * @param geo
	 * @param pictures the list of pictures (can be null)
	 * @param doneCallbackURL an URL to mark as sent in this account
	 * @return true if the Tweet was successfully queued to send
	 */
	public boolean sendTwitterStatus(TwitterAccount ta, String text, TweetId replyId, GeoLocation geo, List<File> pictures, String doneCallbackURL) {
		ContentValues values = new ContentValues();
		values.put("ACCOUNT", mAccounts.accountToString(ta));
		values.put("TEXT", text);
		if (doneCallbackURL!=null)
			values.put("SENT_URL", doneCallbackURL);
		// REPLYTO keeps its default 0 when there is no reply, and reading treats any value of 0 or
		// below as no reply.
		if (!replyId.isInvalid())
			values.put("REPLYTO", replyId.id);
		// Without a location both columns keep BAD_GPS_COORD, which is outside any valid latitude
		// or longitude.
		if (geo!=null) {
			values.put("GEO_LAT", geo.getLatitude());
			values.put("GEO_LNG", geo.getLongitude());
		}
		return enqueuePendingOutem(values, pictures);
	}

	/** Save a Direct Message to send later
	 * @param ta the TwitterAccount to use
	 * @param text the Tweet content
	 * @param recipient
	 * @param pictures the list of pictures (can be null)
	 * @param doneCallbackURL an URL to mark as sent in this account
	 * @return true if the Tweet was successfully queued to send
	 */
	public boolean sendTwitterMessage(TwitterAccount ta, String text, String recipient, List<File> pictures, String doneCallbackURL) {
		ContentValues values = new ContentValues();
		values.put("ACCOUNT", mAccounts.accountToString(ta));
		values.put("TEXT", text);
		if (doneCallbackURL!=null)
			values.put("SENT_URL", doneCallbackURL);
		values.put("RECIPIENT", recipient);
		return enqueuePendingOutem(values, pictures);
	}

	/** Retweet on this account
	 * @param ta the TwitterAccount to use
	 * @param retweetId Id of the TouitTweet we try to RT
	 * @param doneCallbackURL an URL to mark as sent in this account
	 * @return true if the Tweet was successfully queued to send
	 */
	private boolean nativeRetweet(TwitterAccount ta, TweetId retweetId, String doneCallbackURL) {
		if (retweetId.isInvalid()) return false;
		ContentValues values = new ContentValues();
		values.put("ACCOUNT", mAccounts.accountToString(ta));
		values.put("TEXT", NATIVE_RT_TEXT);
		values.put("REPLYTO", retweetId.id);
		if (doneCallbackURL!=null)
			values.put("SENT_URL", doneCallbackURL);
		return enqueuePendingOutem(values, null);
	}

	/**
	 * Passes the tweet's own id as the retweet target and its retweeted URL as the done callback.
	 */
	public boolean nativeRetweet(TouitTweet touit) {
		return nativeRetweet(touit.getTwitterAccount(), (TweetId) touit.getId(), touit.getRetweetedURL());
	}

	/** Mark a status as Favorite
	 * @param ta
	 * @param tweetId
	 * @param create true to set the Favorite, false to unset it
	 * @param doneCallbackURL an URL to mark as sent in this account
	 * @return true if the tweet was successfully saved
	 */
	public boolean favoriteTweet(TwitterAccount ta, TweetId tweetId, boolean create, String doneCallbackURL) {
		if (tweetId.isInvalid()) return false;
		String account = mAccounts.accountToString(ta);

		// remove previous favorites for the same status
		SQLiteDatabase db = getWritableDatabase();
		// The lookup and delete run under the lock so two favorite calls do not race on the same
		// status; only the newest favorite or unfavorite stays queued.
		mDbLock.lock();
		Cursor cursor = db.query(TABLE_NAME, null,
				"REPLYTO=? AND ACCOUNT=? AND TEXT='" + FAVORITE_TEXT + "'",
				new String[] { String.valueOf(tweetId.id), account },
				null, null, null, null);
		// The delete only runs when a matching favorite row exists.
		boolean doUpdate = cursor.getCount()!=0;
		cursor.close();
		if (doUpdate)
			db.delete(TABLE_NAME,
					"REPLYTO=? AND ACCOUNT=? AND TEXT='" + FAVORITE_TEXT+ "'",
					new String[] { String.valueOf(tweetId.id), account });
		// The lock is released before enqueueing because enqueuePendingOutem takes it again; a
		// newer request for the same status can still slip in between.
		mDbLock.unlock();

		ContentValues values = new ContentValues();
		values.put("ACCOUNT", account);
		values.put("TEXT", FAVORITE_TEXT);
		values.put("RECIPIENT", create ? FAVORITE_RECIPIENT : UNFAVORITE_RECIPIENT);
		values.put("REPLYTO", tweetId.id);
		if (doneCallbackURL != null)
			values.put("SENT_URL", doneCallbackURL);

		return enqueuePendingOutem(values, null);
	}

	/** mark the tweet for delete on Twitter
	 * @param tweet the TouitTweet to delete on Twitter
	 * @param doneCallbackURL an URL to mark as sent in this account
	 * @return true if the tweet was successfully saved
	 */
	public boolean deleteTweet(TouitTweet tweet, String doneCallbackURL) {
		// Prefers the account named as sender, so a tweet is deleted with the account that posted
		// it; falls back to the tweet's own account.
		TwitterAccount ta = mAccounts.getTwitterAccount(tweet.getSenderScreenName());
		if (ta==null)
			ta = tweet.getTwitterAccount();

		ContentValues values = new ContentValues();
		values.put("ACCOUNT", mAccounts.accountToString(ta));
		values.put("TEXT", tweet.getType()==TouitType.TOUIT_DIRECT ? DELETEDM_TEXT : DELETE_TEXT);
		values.put("REPLYTO", tweet.getTweetId().id);
		if (doneCallbackURL != null)
			values.put("SENT_URL", doneCallbackURL);

		return enqueuePendingOutem(values, null);
	}

	/** Mark a user as spammer
	 * @param ta
	 * @param screenName
	 * @param doneCallbackURL an URL to mark as sent in this account
	 * @return true if the entry was saved successfully
	 */
	public boolean markSenderAsSpam(TwitterAccount ta, String screenName, String doneCallbackURL) {
		// A spam row needs a non-empty RECIPIENT, or it would be read back as a status or retweet.
		if (screenName==null) return false;

		ContentValues values = new ContentValues();
		values.put("ACCOUNT", mAccounts.accountToString(ta));
		values.put("TEXT", MARKASSPAM_TEXT);
		values.put("RECIPIENT", screenName);
		if (doneCallbackURL!=null)
			values.put("SENT_URL", doneCallbackURL);
		return enqueuePendingOutem(values, null);
	}

	/**
	 * Inserts the row and its picture paths in one transaction, then wakes the sender. Returns
	 * false only when the main row insert fails; a picture constraint error is logged and the rows
	 * inserted so far are still committed.
	 */
	private boolean enqueuePendingOutem(ContentValues values, List<File> pictures) {
		long newRowId = -1;
		mDbLock.lock();
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				try {
					newRowId = db.insertOrThrow(TABLE_NAME, "", values);
				} catch (SQLiteConstraintException e) {
					TouiteurLog.e(false, "bad constraint in " + values, e);
				}
				// Setting the transaction successful here lets picture rows join the commit; if the main
				// insert fails, endTransaction rolls back.
				if (newRowId>0) {
					db.setTransactionSuccessful();
					if (pictures!=null) {
						try {
							for (File picture : pictures) {
								ContentValues picValues = new ContentValues();;
								picValues.put("OUTEM_ID", newRowId);
								picValues.put("PIC_PATH", picture.getAbsolutePath());
								db.insertOrThrow(TABLE_PIC_NAME, "", picValues);
							}
						} catch (SQLiteConstraintException e) {
							TouiteurLog.e(false, "bad picture constraint in " + values, e);
						}
					}
				}
			} finally {
				db.endTransaction();
			}
		} finally {
			mDbLock.unlock();
		}

		// The sender is woken only after the lock is released and the rows are committed.
		if (newRowId>0) {
			pushPendingOutems();
			return true;
		}
		return false;
	}

	private OutboxService mOutboxService;
	private ServiceConnection mOutboxConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DBOutbox.this.mOutboxService = ((OutboxService.LocalBinder) service).getService();
			DBOutbox.this.mOutboxService.newOutemsPending(DBOutbox.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			TouiteurLog.d(false, "onServiceDisconnected "+name);
			DBOutbox.this.mOutboxService = null;
		}
	};

	/**
	 * Binding runs on a new thread so callers never block. The first call binds, and
	 * onServiceConnected delivers the notice; later calls notify the bound service directly.
	 */
	private void pushPendingOutems() {
		new Thread() {
			@Override
			public void run() {
				if (mOutboxService==null) {
					try {
						Intent senderIntent = new Intent(mContext, OutboxService.class);
						mContext.bindService(senderIntent, mOutboxConnection, Context.BIND_AUTO_CREATE);
					} catch (ReceiverCallNotAllowedException e) {
						TouiteurLog.w(false, "can't launch outbox from this context", e);
					}
				} else {
					mOutboxService.newOutemsPending(DBOutbox.this);
				}
			};
		}.start();
	}

	/**
	 * @param db
	 * @param OutemId
	 * @return null if there is no picture
	 */
	private ArrayList<File> getAttachedPictures(SQLiteDatabase db, int OutemId) {
		// Returns null when there are no picture rows. If rows exist but every file is missing or
		// is a directory, it returns an empty list instead.
		Cursor picCursor = db.query(TABLE_PIC_NAME, new String[] { "PIC_PATH" }, "OUTEM_ID=?",
				new String[] { String.valueOf(OutemId) }, null, null, null);

		ArrayList<File> imagePath = null;
		if (picCursor.moveToFirst()) {
			imagePath = new ArrayList<File>(picCursor.getCount());
			do {
				File picFile = new File(picCursor.getString(0));
				if (!picFile.exists()) {
					TouiteurLog.w(false, "Missing file "+picFile + " for outem " + OutemId);
				} else if (picFile.isDirectory()) {
					TouiteurLog.w(false, "File "+picFile + " is a directory for outem " + OutemId);
				} else {
					imagePath.add(picFile);
				}
			} while (picCursor.moveToNext());
		}
		picCursor.close();
		return imagePath;
	}

	/**
	 * Hands out the oldest item whose DATE is more than OLD_DELAY in the past, and stamps it with
	 * the current time. An item taken but never released is offered again after 5 minutes. For
	 * example, an item stamped at t becomes eligible once now - 300000 > t. Returns null if the
	 * queue has nothing eligible.
	 */
	public Outem acquirePendingOutem() {
		Outem outem = null;

		SQLiteDatabase db = getWritableDatabase();
		long freshDate = System.currentTimeMillis() - OLD_DELAY;
		mDbLock.lock();

		Cursor cursor = db.query(TABLE_NAME, null, "DATE < ?",
				new String[] { String.valueOf(freshDate) }, null, null,
				"ID_OUTEM asc", "1");

		if (cursor.moveToFirst()) {
			int iOutemId = cursor.getColumnIndex("ID_OUTEM");
			final int OutemId = cursor.getInt(iOutemId);
			int iAccount = cursor.getColumnIndex("ACCOUNT");
			String stringifiedAccount = cursor.getString(iAccount);

			Account account = mAccounts.stringToAccount(stringifiedAccount);
			// A row whose account no longer resolves is deleted and the search moves to the next
			// row; this recurses once per bogus row.
			if (account != null) {

				int iRecipient = cursor.getColumnIndex("RECIPIENT");
				String recipient = cursor.getString(iRecipient);
				String text = cursor.getString(cursor.getColumnIndex("TEXT"));
				String callbackUrl = cursor.getString(cursor.getColumnIndex("SENT_URL"));
				TweetId replyId = TweetId.INVALID_VALUE;
				long reply = cursor.getLong(cursor.getColumnIndex("REPLYTO"));
				if (reply>0) replyId = new TweetId(reply);

				// Dispatch depends on RECIPIENT being empty or not, so each writer must set
				// RECIPIENT consistently with its marker text.
				if (!TextUtils.isEmpty(recipient)) {
					// has a recipient: spam report, favorite or Direct Message
					if (MARKASSPAM_TEXT.equals(text)) {
						outem = new OutemTwitterMarkSpam(OutemId, (TwitterAccount) account, recipient, callbackUrl);
					} else if (FAVORITE_TEXT.equals(text)) {
						outem = new OutemTwitterFavorite(OutemId, (TwitterAccount) account, replyId, FAVORITE_RECIPIENT.equals(recipient), callbackUrl);
					} else {
						ArrayList<File> imagePath = getAttachedPictures(db, OutemId);
						outem = new OutemTwitterSendDM(OutemId, (TwitterAccount) account, text, recipient, imagePath, callbackUrl);
					}
				} else {
					// no recipient: retweet, delete or Status
					if (NATIVE_RT_TEXT.equals(text)) {
						outem = new OutemTwitterRetweet(OutemId, (TwitterAccount) account, replyId, callbackUrl);
					} else if (DELETE_TEXT.equals(text)) {
						outem = new OutemTwitterDeleteStatus(OutemId, (TwitterAccount) account, replyId, callbackUrl);
					} else if (DELETEDM_TEXT.equals(text)) {
						outem = new OutemTwitterDeleteDM(OutemId, (TwitterAccount) account, replyId, callbackUrl);
					} else {
						GeoLocation location = null;
						double geo_lat = cursor.getDouble(cursor.getColumnIndex("GEO_LAT"));
						double geo_long = cursor.getDouble(cursor.getColumnIndex("GEO_LNG"));
						// Either coordinate equal to the sentinel means no location was stored.
						if (geo_lat!=BAD_GPS_COORD && geo_long!=BAD_GPS_COORD)
							location = new GeoLocation(geo_lat, geo_long);
						ArrayList<File> imagePath = getAttachedPictures(db, OutemId);
						outem = new OutemTwitterSendStatus(OutemId, (TwitterAccount) account, text, replyId, location, imagePath, callbackUrl);
					}
				}


				cursor.close();

				ContentValues updateData = new ContentValues();
				updateData.put("DATE", System.currentTimeMillis());

				long result = db.update(TABLE_NAME, updateData, "ID_OUTEM = ?", new String[] { String.valueOf(OutemId) });
				// If the stamp did not stick, the item is not handed out, so a caller never holds
				// an unstamped item.
				if (result<1) outem = null;
				mDbLock.unlock();

			} else {
				cursor.close();
				if (!deleteOutem(db, OutemId)) {
					mDbLock.unlock();
					TouiteurLog.e(false, "Impossible to delete bogus outbox item "+OutemId+" for account "+stringifiedAccount);
				} else {
					// The lock is released before recursing; the recursion takes it again.
					mDbLock.unlock();
					outem = acquirePendingOutem();
				}
			}

		} else {
			cursor.close();
			mDbLock.unlock();

		}

		return outem;
	}

	/**
	 * @param db
	 * @param outemId
	 * @return true if the outem was deleted
	 * @throws IllegalStateException if the lock is not held or a transaction is already running
	 */
	private boolean deleteOutem(SQLiteDatabase db, long outemId) {
		// Only checks that some thread holds the lock, not that the current thread does.
		if (!mDbLock.isLocked())
			throw new IllegalStateException();
		// It opens its own transaction and must not nest inside a caller's.
		if (db.inTransaction())
			throw new IllegalStateException();
		boolean done = false;
		try {
			db.beginTransaction();
			done = db.delete(TABLE_NAME, "ID_OUTEM = ?", new String[] { String.valueOf(outemId) }) > 0;
			if (done)
				db.delete(TABLE_PIC_NAME, "OUTEM_ID = ?", new String[] { String.valueOf(outemId) });
			db.setTransactionSuccessful();
			return done;
		} catch (SQLException e) {
			// done may be true here even though the transaction is rolled back.
			return done;
		} finally {
			db.endTransaction();
		}
	}

	/** Release an outem acquired with {@link #acquirePendingOutem()}.
	 * If the outem has been processed by the service, it will be deleted.
	 * If it had an error, the outem is queued back to be used again.
	 * @param outem
	 * @param sent
	 */
	public void releasePendingOutem(Outem outem, boolean sent) {
		// A sent item is deleted. Otherwise, or if the delete fails, DATE is reset to 0 so it is
		// offered again at once, and the possibly edited text is saved. An unsent item with null
		// mText keeps its stamp and waits out OLD_DELAY.
		SQLiteDatabase db = getWritableDatabase();
		mDbLock.lock();
		if (sent && deleteOutem(db, outem.mId)) {
			mDbLock.unlock();
			return;
		}
		if (outem.mText!=null) {
			ContentValues updateData = new ContentValues();
			updateData.put("DATE", 0);
			updateData.put("TEXT", outem.mText);
			db.update(TABLE_NAME, updateData, "ID_OUTEM = ?", new String[] { String.valueOf(outem.mId) });
		}
		mDbLock.unlock();
	}

	/**
	 * Counts only items currently eligible for acquirePendingOutem; items handed out less than 5
	 * minutes ago are left out.
	 */
	public int getPendingSize() {
		SQLiteDatabase db = getWritableDatabase();
		long freshDate = System.currentTimeMillis() - OLD_DELAY;
		mDbLock.lock();
		Cursor cursor = db.query(TABLE_NAME, new String[] { "COUNT(ID_OUTEM)" }, "DATE < ?",
				new String[] { String.valueOf(freshDate) }, null, null,
				null, null);
		int result = 0;
		if (cursor.moveToFirst())
			result = cursor.getInt(0);
		cursor.close();
		mDbLock.unlock();
		return result;
	}
}
