/*
 * Keeps a persistent queue of pending social-network actions (statuses, direct messages, retweets,
 * favorites, likes, deletions, spam reports) in the OutboxV2 SQLite table, through one shared
 * instance. The enqueue methods build Outem objects and pass them to add(), which gets its row
 * values from buildValues via getValuesFromData; OutemElementHandler turns rows back into Outem
 * objects. The DATE column is a claim time shared with OutemQueueOperation: 0 means ready and a
 * real time means claimed. After each add, the purge handler removes rows claimed more than six
 * hours ago and schedules a pending check. Once an item has run, updateOrDelete either resets it
 * to 0 for a retry or deletes its row.
 */
package com.bridatra.touiteur.outbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.MainThreadHandler;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calrevio.asyncdb.AsyncDbHelperHandler;
import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.AsynchronousDbErrorHandler;
import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.purge.PurgeHandler;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

public final class OutboxDatabase extends AsynchronousDatabase implements AsynchronousDbErrorHandler {

	/**
	 * Receives, on the UI thread, the items that OutemQueueOperation has just claimed.
	 */
	public interface OutemsListener {
		void onOutemsLoaded(List<Outem<?>> outems);
	}

	static final String OUTBOX_FILE_SQLITE = "Outbox.sqlite";
	/**
	 * Raising this needs a new oldVersion step in onUpgrade, and the column must also be added to
	 * the CREATE statement in onCreate.
	 */
	static final int OUTBOX_VERSION = 12;
	/**
	 * The version-1 table, which is only read and dropped during an upgrade; all live rows are in
	 * OUTBOX_TABLE_SQLITE_NEW.
	 */
	static final String OUTBOX_TABLE = "Outbox";
	static final String OUTBOX_TABLE_SQLITE_NEW = "OutboxV2";

	static final String OUTBOX_OUTEMID = "ID_OUTEM";
	/**
	 * 0 marks a row that is ready to run, any other value the millisecond time it was claimed, and
	 * Long.MAX_VALUE parks a finished row whose delete failed.
	 */
	static final String OUTBOX_DATE = "DATE";
	static final String OUTBOX_ACCOUNT = "ACCOUNT";
	static final String OUTBOX_TEXT = "TEXT";
	static final String OUTBOX_RECIPIENT = "RECIPIENT";
	static final String OUTBOX_REPLYTO = "REPLYTO";
	static final String OUTBOX_HAS_SENT_TO = "SENT_URL";
	static final String OUTBOX_PIX = "PIX";
	static final String OUTBOX_GEOLAT = "GEO_LAT";
	static final String OUTBOX_GEOLNG = "GEO_LNG";
	static final String OUTBOX_UPLOADED_MEDIA_URLS = "UPLOADED_MEDIA_URLS";
	static final String OUTBOX_MEDIA_UPLOADED_AT = "MEDIA_UPLOADED_AT";
	static final String OUTBOX_LAST_ATTEMPT = "LAST_ATTEMPT";
	static final String OUTBOX_SUFFIX_URL = "SUFFIX_URL";
	static final String OUTBOX_RECIPIENTID = "RECIPIENT_ID";
	static final String OUTBOX_SERVICE = "SERVICE";
	static final String OUTBOX_SHARETOFACEBOOK = "SHARE_TO_FB";
	static final String OUTBOX_IGNORE_REPLY_TO = "IGNORE_REPLY_TO";
	static final String OUTBOX_IGNORE_REPLY_TO_IDS = "IGNORE_REPLY_TO_IDS";

	// markers stored in the TEXT column for non-text operations
	static final String OUTBOX_NATIVERETWEET = "__\u00a3NATIVE\u00a3__";
	/**
	 * cursorToItem compares TEXT against these markers by exact equality, so changing one would
	 * make stored rows of that kind read back as plain statuses.
	 */
	static final String OUTBOX_NATIVEUNRETWEET = "__\u00a3NATIVEUNRT\u00a3__";
	static final String OUTBOX_FAVORITE = "__\u00a3FAVORITE\u00a3__";
	static final String OUTBOX_DELETETWEET = "__\u00a3DELETE\u00a3__";
	static final String OUTBOX_DELETEDM = "__\u00a3DELETEDM\u00a3__";
	static final String OUTBOX_MARKSPAM = "__\u00a3MARKSPAM\u00a3__";

	/**
	 * 21,600,000 ms is six hours; cleanOldItems2 deletes rows claimed earlier than that.
	 */
	static final long OUTBOX_MAX_TIME = 21600000L;
	/**
	 * 30,000 ms is the minimum gap after LAST_ATTEMPT before OutemQueueOperation picks a row up
	 * again.
	 */
	static final long OUTBOX_TRIP_DELAY = 30000L;

	/**
	 * Set once by createDataSource and read directly by cleanOldItems2 and OutemQueueOperation,
	 * which depend on the instance below having been built.
	 */
	static SqliteDataSource<Outem<?>> dataSource;
	/**
	 * Must be declared before instance: static fields initialise in order, and the constructor
	 * passes this handler to the SqliteDataSource.
	 */
	static final DatabaseElementHandler<Outem<?>> elementHandler = new OutemElementHandler();
	public static final OutboxDatabase instance = new OutboxDatabase();
	public static final OutboxDatabase INSTANCE = instance;
	static final Uri[] NO_URIS = new Uri[0];
	public static final String[] NO_STRINGS = new String[0];
	/**
	 * Tokens: 0 is the delete that comes before queueing a favorite, 1 an update of an item, and 2
	 * the delete of a finished item.
	 */
	private final AsyncDbHelperHandler<Long> asyncHandler;

	private static SqliteDataSource<Outem<?>> createDataSource() {
		final Touiteur context = Touiteur.appContext;
		if (dataSource == null) {
			SQLiteOpenHelper sqlOpener = new SQLiteOpenHelper(context,OUTBOX_FILE_SQLITE,null,OUTBOX_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// -500.0 in GEO_LAT/GEO_LNG means no location; LAST_ATTEMPT defaults to -1, so
					// a new row passes the trip-delay filter at once.
					db.execSQL("CREATE TABLE IF NOT EXISTS " + OUTBOX_TABLE_SQLITE_NEW + " (ID_OUTEM INTEGER primary key autoincrement, DATE LONG default 0, ACCOUNT TEXT not null, TEXT VARCHAR not null, RECIPIENT TEXT default null, REPLYTO TEXT default null, SENT_URL VARCHAR default null, PIX VARCHAR default null, GEO_LAT DOUBLE DEFAULT -500.0, GEO_LNG DOUBLE DEFAULT -500.0,UPLOADED_MEDIA_URLS VARCHAR default null,MEDIA_UPLOADED_AT LONG default 0, LAST_ATTEMPT LONG default -1,SUFFIX_URL VARCHAR default null,RECIPIENT_ID INTEGER DEFAULT -1,SERVICE VARCHAR DEFAULT 'http://moby.to/xxxxxx',SHARE_TO_FB INTEGER DEFAULT 0, IGNORE_REPLY_TO VARCHAR default null,IGNORE_REPLY_TO_IDS VARCHAR default null);");
				}
	
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    PlumeLog.logDebug(OutboxDatabase.class, "Upgrade DBOutbox from: " + oldVersion + " to: " + newVersion);
					// A downgrade or equal version changes nothing.
					if (oldVersion >= newVersion)
						return;
					if (oldVersion < 2) {
						db.execSQL("CREATE TABLE IF NOT EXISTS " + OUTBOX_TABLE_SQLITE_NEW + " (ID_OUTEM INTEGER primary key autoincrement, DATE LONG default 0, ACCOUNT TEXT not null, TEXT VARCHAR not null, RECIPIENT TEXT default null, REPLYTO TEXT default null, SENT_URL VARCHAR default null, PIX VARCHAR default null, GEO_LAT DOUBLE DEFAULT -500.0, GEO_LNG DOUBLE DEFAULT -500.0,UPLOADED_MEDIA_URLS VARCHAR default null,MEDIA_UPLOADED_AT LONG default 0, LAST_ATTEMPT LONG default -1,SUFFIX_URL VARCHAR default null,RECIPIENT_ID INTEGER DEFAULT -1,SERVICE VARCHAR DEFAULT 'http://moby.to/xxxxxx',SHARE_TO_FB INTEGER DEFAULT 0, IGNORE_REPLY_TO VARCHAR default null,IGNORE_REPLY_TO_IDS VARCHAR default null);");
						// Copies each version-1 row and writes only the fields that hold a value,
						// so the V2 column defaults cover the rest.
						Cursor c = db.query(OUTBOX_TABLE, null, null, null, null, null, null);
						try {
							ContentValues values;
							if (c.moveToFirst()) {
								int date = c.getColumnIndex(OUTBOX_DATE);
								int account = c.getColumnIndex(OUTBOX_ACCOUNT);
								int text = c.getColumnIndex(OUTBOX_TEXT);
								int recipient = c.getColumnIndex(OUTBOX_RECIPIENT);
								int replyToId = c.getColumnIndex(OUTBOX_REPLYTO);
								int sentUrl = c.getColumnIndex(OUTBOX_HAS_SENT_TO);
								int locLat = c.getColumnIndex(OUTBOX_GEOLAT);
								int locLng = c.getColumnIndex(OUTBOX_GEOLNG);
								do {
									long dateValue = c.getLong(date);
									String accountValue = c.getString(account);
									String textValue = c.getString(text);
									String recipientValue = c.getString(recipient);
									long replyToValue = c.getLong(replyToId);
									String sentUrlValue = c.getString(sentUrl);
									double locLatValue = c.getDouble(locLat);
									double locLngValue = c.getDouble(locLng);

									values = new ContentValues();
									values.put(OUTBOX_DATE, dateValue);
									values.put(OUTBOX_ACCOUNT, accountValue);
									values.put(OUTBOX_TEXT, textValue);
									if(!TextUtils.isEmpty(recipientValue)) {
										values.put(OUTBOX_RECIPIENT, recipientValue);
									}
									// REPLYTO is a TEXT column in V2, so the id is stored as a
									// string; 0 or a negative id counts as no reply.
									if(replyToValue > 0) {
										values.put(OUTBOX_REPLYTO, String.valueOf(replyToValue));
									}
									if (!TextUtils.isEmpty(sentUrlValue)) {
										values.put(OUTBOX_HAS_SENT_TO, sentUrlValue);
									}
									// A location is copied only when both coordinates differ from
									// the -500.0 no-location value.
									if (locLatValue != -500.0 && locLngValue != -500.0) {
										values.put(OUTBOX_GEOLAT, locLatValue);
										values.put(OUTBOX_GEOLNG, locLngValue);
									}
									// insertOrThrow raises SQLException on failure, which leaves
									// onUpgrade before the old table is dropped.
									db.insertOrThrow(OUTBOX_TABLE_SQLITE_NEW, "", values);
								} while (c.moveToNext());
							}
						} finally {
							c.close();
						}
						// The old table is dropped only after every row has been copied.
						db.execSQL("DROP TABLE " + OUTBOX_TABLE);
					}
					// The label lets a failed ALTER leave the whole pix step with break
					// migratePix.
					migratePix:
					if(oldVersion < 3) {
						// Migrate from OutboxPix to OutboxV2
						ArrayMap<Integer, List<String>> pixPairs = new ArrayMap<>();
						try {
							// Throws when PIX already exists, for example after the version-1 step
							// above created the full schema; the pix lists are then not migrated.
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_PIX + " VARCHAR default null;");
						} catch (SQLException e) {
							// the PIX column could not be added, skip the migration
							break migratePix;
						}
						try {
							// Groups picture paths by OUTEM_ID; a missing OutboxPix table throws
							// SQLException, which the outer catch absorbs.
							Cursor c = db.query("OutboxPix", null, null, null, null, null, null);
							try {
								try {
									if (c.getCount() > 0 && c.moveToFirst()) {
										int pathColumn = c.getColumnIndex("PIC_PATH");
										int outemIdColumn = c.getColumnIndex("OUTEM_ID");
										do {
											int outemId = c.getInt(outemIdColumn);
											String picPath = c.getString(pathColumn);
											List<String> out = pixPairs.get(outemId);
											if (out == null) {
												out = new ArrayList<>();
												pixPairs.put(outemId, out);
											}
											out.add(picPath);
										} while (c.moveToNext());
									}
								} catch (SQLException e) {
								} finally {
									c.close();
								}
							} finally {
								// In finally, so the old table is dropped even if reading it
								// failed.
								db.execSQL("DROP TABLE OutboxPix");
							}
						} catch (SQLException e) {
							// no OutboxPix
						} finally {
							try {
								// Each group is joined with newlines and written to PIX of the row
								// with that id; for example, rows (7,"a") and (7,"b") give PIX
								// "a\nb" for ID_OUTEM 7.
								for (Map.Entry<Integer, List<String>> elt : pixPairs.entrySet()) {
									StringBuilder sb = new StringBuilder();
									for (String e : elt.getValue()) {
										if (sb.length() > 0) {
											sb.append('\n');
										}
										sb.append(Uri.parse(e));
									}
									ContentValues values = new ContentValues(1);
									values.put(OUTBOX_PIX, sb.toString());
									try {
										// getItemSelectClause ignores its argument, so null is
										// enough here; a failed update skips only that row.
										db.update(OUTBOX_TABLE_SQLITE_NEW, values, elementHandler.getItemSelectClause(null), new String[]{elt.getKey().toString()});
									} catch (SQLException ec) {}
								}
							}
							catch (SQLException es) {}
						}
					}
					// Each later step adds one column; the catch absorbs the duplicate-column
					// error raised when the table already has it.
					if (oldVersion < 4) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_UPLOADED_MEDIA_URLS + " VARCHAR default null;");
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_MEDIA_UPLOADED_AT + " LONG default 0;");
						} catch (SQLException e) {}
					}
					if (oldVersion < 5) {
						try {
							// An upgrade across version 5 deletes every queued row.
							db.delete(OUTBOX_TABLE_SQLITE_NEW, null, null);
						} catch (SQLException e) {}
					}
					if (oldVersion < 6) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_LAST_ATTEMPT + " LONG default -1;");
						} catch (SQLException e) {}
					}
					if (oldVersion < 7) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_SUFFIX_URL + " VARCHAR default null;");
						} catch (SQLException e) {}
					}
					if (oldVersion < 8) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_RECIPIENTID + " INTEGER DEFAULT -1;");
						} catch (SQLException e) {}
					}
					if (oldVersion < 9) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_SERVICE + " VARCHAR DEFAULT 'http://moby.to/xxxxxx';");
						} catch (SQLException e) {}
					}
					if (oldVersion < 10) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_SHARETOFACEBOOK + " INTEGER DEFAULT 0;");
						} catch (SQLException e) {}
					}
					if(oldVersion < 11) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_IGNORE_REPLY_TO + " VARCHAR default null;");
						} catch (SQLException e) {}
					}
					if (oldVersion < 12) {
						try {
							db.execSQL("ALTER TABLE "+OUTBOX_TABLE_SQLITE_NEW+" ADD COLUMN " + OUTBOX_IGNORE_REPLY_TO_IDS + " VARCHAR default null;");
						} catch (SQLException e) {}
					}
				}
			};
			dataSource = new SqliteDataSource<>(context, sqlOpener, OUTBOX_TABLE_SQLITE_NEW, OUTBOX_FILE_SQLITE, elementHandler);
		}
		return dataSource;		
	}
	
	/**
	 * Deletes rows claimed more than six hours ago but keeps ready rows (DATE 0). With now =
	 * 30,000,000, earlier = 8,400,000: DATE 5,000,000 is deleted, while DATE 0 and Long.MAX_VALUE
	 * stay.
	 */
	public static final void cleanOldItems2() {
		long earlier = System.currentTimeMillis() - OUTBOX_MAX_TIME;
        PlumeLog.logDebug(OutboxDatabase.class, "DBOutbox::cleanOldItems() cleaned " + dataSource.delete(OUTBOX_DATE + " != 0 AND " + OUTBOX_DATE + " < ?", new String[] {String.valueOf(earlier)}));
	}
	
    /**
     * Kept in a field so removeCallbacks can drop a queued post before it is posted again, which
     * turns a burst of adds into one check.
     */
    private final Runnable pendingCheckTask = new Runnable() {

        @Override
        public void run() {
            OutboxPendingChecker.scheduleCheck(Touiteur.appContext, 0L);
        }
    };

    /**
     * Runs only from the static initialiser of instance.
     */
    private OutboxDatabase() {
		super(createDataSource(), "DBOutbox", null);
		if (Touiteur.logger != null)
			Touiteur.logger.d("Created new DBOutbox Instance");

        this.asyncHandler = new AsyncDbHelperHandler<Long>(this) {
			@Override
			public void onDeleteComplete(int token, Object cookie, int result) {
				// Token 0 follows the delete in enqueueFavorite; the new item is added only after
				// earlier matching rows are gone.
				if (token == 0) {
					if (cookie != null) {
						// A favorite that removed at least one queued favorite for the same tweet
						// and account is dropped instead of queued, so both requests disappear.
						if (cookie instanceof OutemTwitterFavorite && result > 0)
							return;
						OutboxDatabase.this.add((Outem<?>) cookie);
					}
				} else if (token == 2) {
					// The delete of a finished item removed no row.
					if (cookie != null && result <= 0) {
						Outem outem = (Outem) cookie;
                        PlumeLog.logError(OutboxDatabase.class, "Failed to delete finished outem "+outem);
						ContentValues values = new ContentValues(1);
						// With DATE at Long.MAX_VALUE, the row never matches the queue query (DATE
						// < now - 5 min) or the cleanOldItems2 cutoff, so it is not run again.
						values.put(OUTBOX_DATE, Long.MAX_VALUE);
						OutboxDatabase.this.asyncHandler.startUpdate(1, outem, values, elementHandler.getItemSelectClause(outem), elementHandler.getItemSelectArgs(outem));
					}
				}
			}
		};
		// Runs after every add: it prunes stale claims first, then posts the pending check on the
		// UI handler.
		setPurgeHandler(new PurgeHandler() {
            @Override
            public void onElementsAdded(AsynchronousDbHelper<?, ?> helper) {
                cleanOldItems2();
                Touiteur.uiHandler.removeCallbacks(pendingCheckTask);
                Touiteur.uiHandler.runOnUiThread(pendingCheckTask);
            }
        });
	}

	@Override
	public void preloadInit(Object param) {
		// Creates the account registry before the base preload, since cursorToItem resolves
		// account keys through it.
		AccountRegistry.getInstance();
		super.preloadInit(param);
	}

	@Override public void startLoadingInMemory() {
		// Set before loading starts, so load and write failures reach the callbacks below.
		setDbErrorHandler(this);
		super.startLoadingInMemory();
	}

	/**
	 * Only Twitter accounts produce an item; for any other account nothing is queued. A replyToId
	 * that is not a TweetId becomes null. The ignore-reply user goes into the tag, the ids into
	 * key, and the share-to-Facebook flag into the cancelled field, which buildValues writes to
	 * SHARE_TO_FB.
	 */
	public <N extends Object> void enqueueSendStatus(Account<N> account, String text, TouitId<N> replyToId, GeoLocation location, Uri[] picturesPath, String attachment, boolean shareOnFacebook, String ignoreReplyToUser, String ignoreReplyToIds) {
		Outem<?> sts = null;
		if (account instanceof TwitterAccount) {
			TweetId tReplyToId = (replyToId != null && replyToId instanceof TweetId) ? (TweetId)replyToId : null;
			final OutemTwitterSendStatus opf = new OutemTwitterSendStatus(0, (TwitterAccount) account, text, tReplyToId, location, picturesPath, OutboxDatabase.NO_STRINGS, 0L, attachment);
            if (ignoreReplyToUser !=null)
                opf.setTag(String.valueOf(ignoreReplyToUser));
            if (ignoreReplyToIds != null)
                opf.key = String.valueOf(ignoreReplyToIds);
            sts = opf;
            opf.cancelled = shareOnFacebook;
		}
		if (sts != null)
			add(sts);
	}

	public void enqueueDirectMessage(final TwitterAccount account, final String text, final String screenName, final long longValue,
			final String placeholder, final Uri[] pics) {
		// No checks are made; the arguments go straight into the item.
		add(new OutemTwitterSendDM(0, account, text, screenName, longValue, placeholder, pics));
	}

	/**
	 * Queues nothing directly: it first deletes queued favorite rows with the same REPLYTO tweet
	 * id and ACCOUNT key, and onDeleteComplete (token 0) then decides whether to add iFav.
	 */
	public void enqueueFavorite(final TwitterAccount account, TouitId<TwitterNetwork> id, boolean value, TouitId<TwitterNetwork> originalId) {
		if (id.isInvalid()) {
            PlumeLog.logWtf(OutboxDatabase.class, "cannot favorite an invalid post Id:"+id, new IllegalStateException());
			return;
		}
		String[] whereValues = new String[] { id.getString(), AccountRegistry.getAccountKey(account) };
		OutemTwitterFavorite iFav = new OutemTwitterFavorite(0, account, (TweetId) id, value, (TweetId) originalId);
		asyncHandler.startDelete(0, iFav, OUTBOX_REPLYTO + "=? AND " + OUTBOX_ACCOUNT + "=? AND " + OUTBOX_TEXT + "='" + OUTBOX_FAVORITE + "'", whereValues);
	}

	public void enqueueDeleteTweet(final TouitTweet tweet) {
		// Uses the sender's account, or the receiving account when the sender is not a registered
		// user; the result is cast to TwitterAccount.
		TwitterAccount ta = (TwitterAccount)AccountRegistry.getInstance().getAccountByUser(tweet.getSender());
		if (ta==null)
			ta = (TwitterAccount)AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount());
        PlumeLog.logVerbose(OutboxDatabase.class, "enqueue delete tweet:"+tweet);
		// A direct-message tweet queues a DM delete, and every other type a status delete.
		add((tweet.getType()==TouitTweet.TOUIT_DIRECT) ? new OutemTwitterDeleteDM(0,ta,tweet.getId()) : new OutemTwitterDeleteStatus(0,ta,tweet.getId()));
	}

	public void enqueueMarkSpam(TwitterAccount account, String screenName) {
		// A null screen name queues nothing.
		if (screenName == null)
			return;
		add(new OutemTwitterMarkSpam(0, account, screenName));
	}

	public void nativeRetweet(TwitterAccount account, TouitId<TwitterNetwork> retweetId) {
		// An invalid id or a null account is logged and nothing is queued; the same checks apply
		// to nativeUnRetweet.
		if (retweetId.isInvalid()) {
			PlumeLog.logWtf(OutboxDatabase.class, "cannot retweet an invalid Id:"+retweetId, new IllegalStateException());
			return;
		}
		if (account==null) {
			PlumeLog.logWtf(OutboxDatabase.class, "cannot retweet without an account", new IllegalStateException());
			return;
		}
		add(new OutemTwitterRetweet(0, account, (TweetId) retweetId));
	}

	public void nativeUnRetweet(TwitterAccount account, TouitId<TwitterNetwork> unRetweetId) {
		if (unRetweetId.isInvalid()) {
			PlumeLog.logWtf(OutboxDatabase.class, "cannot unretweet an invalid Id:"+unRetweetId, new IllegalStateException());
			return;
		}
		if (account==null) {
			PlumeLog.logWtf(OutboxDatabase.class, "cannot unretweet without an account", new IllegalStateException());
			return;
		}
		add(new OutemTwitterUnRetweet(0, account, (TweetId) unRetweetId));
	}

	/**
	 * Type 7 is a Facebook message, every other type a post; the sender's account is used, or the
	 * receiving one when the sender is not one of ours.
	 */
	public void deletePost(com.bridatra.socialapi.TimeStampedTouit<com.bridatra.socialapi.facebook.FacebookNetwork> post) {
		com.bridatra.socialapi.facebook.FacebookAccount account = (com.bridatra.socialapi.facebook.FacebookAccount) AccountRegistry.getInstance().getAccountByUser(post.getSender());
		if (account==null)
			account = (com.bridatra.socialapi.facebook.FacebookAccount) AccountRegistry.getInstance().getAccountByUser(post.getReceiverAccount());
		com.bridatra.socialapi.facebook.FacebookId postId = (com.bridatra.socialapi.facebook.FacebookId) post.getId();
		add((post.getType()==TouitFacebook.TOUIT_FB_MESSAGE) ? new OutemFacebookDeleteMessage(0, account, postId) : new OutemFacebookDeletePost(0, account, postId));
	}

	/**
	 * Writes the uploaded ids joined by newlines (["x","y"] gives "x\ny"), leaves the column
	 * unchanged when the list is empty, and always writes firstUploadTime.
	 */
	public void updateUploadedMedia(OutemTwitterSendStatus item) {
		ContentValues values = new ContentValues(2);
		List<String> pix = item.uploadedPictureIds;
		if (!pix.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String p : pix) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(p);
			}
			values.put(OUTBOX_UPLOADED_MEDIA_URLS, sb.toString());
		}
		values.put(OUTBOX_MEDIA_UPLOADED_AT, item.firstUploadTime);
		directUpdate(item, values);
	}
	/**
	 * Records the attempt time that OutemQueueOperation compares with now - OUTBOX_TRIP_DELAY.
	 */
	public void updateLastAttempt(Outem outem, long time) {
		ContentValues values = new ContentValues(1);
		values.put(OUTBOX_LAST_ATTEMPT, time);
		directUpdate(outem, values);
	}

	final void updateOrDelete(Outem<?> outem) {
		// Must run on the main thread; the check enforces this.
		MainThreadHandler.checkMainThread();

		if (!outem.isSuccess()) {
			ContentValues values = new ContentValues(2);
			// DATE 0 makes a failed item eligible again once 30 s have passed since LAST_ATTEMPT;
			// its text is overwritten only when the item returns non-empty text.
			values.put(OUTBOX_DATE, 0);
			String newText = outem.getText();
			if (!TextUtils.isEmpty(newText)) {
				values.put(OUTBOX_TEXT, newText);
			}
			asyncHandler.startUpdate(1, outem, values, elementHandler.getItemSelectClause(outem), elementHandler.getItemSelectArgs(outem));
		} else {
			// A successful item is deleted under token 2, whose callback parks the row if the
			// delete removed nothing.
			asyncHandler.startDelete(2, outem, elementHandler.getItemSelectClause(outem), elementHandler.getItemSelectArgs(outem));
		}
	}

	/**
	 * Maps each Outem subclass to its row: action markers go in TEXT, target ids in REPLYTO, and
	 * DO/UNDO or a screen name in RECIPIENT, the layout that OutemElementHandler.cursorToItem
	 * decodes.
	 */
	private static ContentValues buildValues(Outem<?> outem) throws RuntimeException {
		ContentValues values = null;
		try {
			if (outem instanceof OutemTwitterSendStatus) {
				OutemTwitterSendStatus outemStatus = (OutemTwitterSendStatus)outem;
				values = new ContentValues();
				values.put(OUTBOX_TEXT, outemStatus.text);
				// The ignore-reply values are stored only together with a valid reply id.
				if (outemStatus.replyToId != null && !outemStatus.replyToId.isInvalid()) {
					values.put(OUTBOX_REPLYTO, outemStatus.replyToId.getString());
                    values.put(OUTBOX_IGNORE_REPLY_TO, outemStatus.getTag());
                    values.put(OUTBOX_IGNORE_REPLY_TO_IDS, outemStatus.key);
				}
				if (outemStatus.location != null) {
					values.put(OUTBOX_GEOLAT, outemStatus.location.latitude);
					values.put(OUTBOX_GEOLNG, outemStatus.location.longitude);
				}
				// The cancelled field carries the share-to-Facebook flag as 1 or 0.
				values.put(OUTBOX_SHARETOFACEBOOK, outemStatus.cancelled?1:0);
				List<Uri> pix = outemStatus.pictureUris;
				if (!pix.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (Uri p : pix) {
						if (sb.length() > 0) {
							sb.append('\n');
						}
						sb.append(p);
					}
					values.put(OUTBOX_PIX, sb.toString());
				}
				List<String> uploaded = outemStatus.uploadedPictureIds;
				if (!uploaded.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (String p : uploaded) {
						if (sb.length() > 0) {
							sb.append('\n');
						}
						sb.append(p);
					}
					values.put(OUTBOX_UPLOADED_MEDIA_URLS, sb.toString());
				}
				// Always written, even when nothing has been uploaded yet.
				values.put(OUTBOX_MEDIA_UPLOADED_AT, outemStatus.firstUploadTime);
				values.put(OUTBOX_SUFFIX_URL, outemStatus.attachmentUrl);
			} else if (outem instanceof OutemTwitterSendDM) {
				OutemTwitterSendDM outemDM = ((OutemTwitterSendDM)outem);
				values = new ContentValues();
				values.put(OUTBOX_TEXT, outemDM.text);
				values.put(OUTBOX_RECIPIENT, outemDM.getUser().getScreenName());
				values.put(OUTBOX_RECIPIENTID, outemDM.getUser().getUserId());
				// The DM placeholder text is stored in the SERVICE column.
				values.put(OUTBOX_SERVICE, outemDM.placeholderText);
				List<Uri> pix = outemDM.mediaUris;
				if (!pix.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (Uri p : pix) {
						if (sb.length() > 0) {
							sb.append('\n');
						}
						sb.append(p);
					}
					values.put(OUTBOX_PIX, sb.toString());
				}
			} else if (outem instanceof OutemTwitterRetweet) {
				values = new ContentValues(3);
				values.put(OUTBOX_TEXT, OUTBOX_NATIVERETWEET);
				values.put(OUTBOX_REPLYTO, ((OutemTwitterRetweet) outem).tweetId.getString());
			} else if (outem instanceof OutemTwitterUnRetweet) {
				values = new ContentValues(3);
				values.put(OUTBOX_TEXT, OUTBOX_NATIVEUNRETWEET);
				values.put(OUTBOX_REPLYTO, ((OutemTwitterUnRetweet) outem).tweetId.getString());
			} else if (outem instanceof OutemTwitterFavorite) {
				values = new ContentValues(4);
				OutemTwitterFavorite of = (OutemTwitterFavorite) outem;
				values.put(OUTBOX_TEXT, OUTBOX_FAVORITE);
				// A non-empty RECIPIENT is also what routes this row to the favorite branch when
				// it is read back.
				values.put(OUTBOX_RECIPIENT, of.favorite ? "DO" : "UNDO");
				values.put(OUTBOX_REPLYTO, of.getTargetId().getString());
			} else if (outem instanceof OutemTwitterDeleteStatus) {
				values = new ContentValues(3);
				values.put(OUTBOX_TEXT, OUTBOX_DELETETWEET);
				values.put(OUTBOX_REPLYTO, ((OutemTwitterDeleteStatus) outem).tweetId.getString());
			} else if (outem instanceof OutemTwitterDeleteDM) {
				values = new ContentValues(3);
				values.put(OUTBOX_TEXT, OUTBOX_DELETEDM);
				values.put(OUTBOX_REPLYTO, ((OutemTwitterDeleteDM) outem).tweetId.getString());
			} else if (outem instanceof OutemFacebookDeleteMessage) {
				values = new ContentValues(3);
				values.put(OUTBOX_TEXT, OUTBOX_DELETEDM);
				values.put(OUTBOX_REPLYTO, ((OutemFacebookDeleteMessage) outem).messageId.getString());
			} else if (outem instanceof OutemFacebookDeletePost) {
				values = new ContentValues(3);
				values.put(OUTBOX_TEXT, OUTBOX_DELETETWEET);
				values.put(OUTBOX_REPLYTO, ((OutemFacebookDeletePost) outem).postId.getString());
			} else if (outem instanceof OutemFacebookLike) {
				values = new ContentValues(4);
				values.put(OUTBOX_TEXT, OUTBOX_FAVORITE);
				values.put(OUTBOX_RECIPIENT, ((OutemFacebookLike) outem).isLike() ? "DO" : "UNDO");
				values.put(OUTBOX_REPLYTO, ((OutemFacebookLike) outem).getFacebookId().getString());
			} else if (outem instanceof OutemTwitterMarkSpam) {
				values = new ContentValues(3);
				values.put(OUTBOX_TEXT, OUTBOX_MARKSPAM);
				// No REPLYTO is written; the spam target is known only by the screen name in
				// RECIPIENT.
				values.put(OUTBOX_RECIPIENT, ((OutemTwitterMarkSpam) outem).spamUser.getScreenName());
			}
		} finally {
			if (values != null) {
				values.put(OUTBOX_ACCOUNT, AccountRegistry.getAccountKey(outem.getAccount()));
			} else {
				PlumeLog.logWtf(OutboxDatabase.class, "Failed to prepate Outem for db:"+outem, new IllegalStateException());
			}
		}
		return values;
	}

	@Override
	public ContentValues getValuesFromData(Object data, boolean newValueInDatabase) throws RuntimeException {
		return buildValues((Outem)data);
	}

	@Override
	public void onAddItemFailed(AsynchronousDbHelper helper, Object item, ContentValues data, Throwable error) {
		// Only a failed enqueue shows a toast; replace, remove and corruption failures are ignored
		// below.
		ToastUtils.showShortToast(null, R.string.toast_errorsending);
        PlumeLog.logWtf(OutboxDatabase.class, "Failed to enqueue Outem values:"+data, new IllegalStateException());
	}

	@Override
	public void onReplaceItemFailed(AsynchronousDbHelper helper, Object dataNew, Object dataOld, Throwable error) {
	}

	@Override
	public void onRemoveItemFailed(AsynchronousDbHelper helper, Object data, Throwable error) {
	}

	@Override
	public void onCorruption(AsynchronousDbHelper helper) {
		
	}
}
