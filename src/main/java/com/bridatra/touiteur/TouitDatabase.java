/*
 * Keeps every cached touit in one SQLite file, behind a singleton, in three tables: Touits for
 * timelines and messages, Quoted for quoted touits, and LastRead for the last read id per account,
 * type and peer. Writers call startWriting, which takes a reentrant lock and opens a transaction,
 * then call addTouit or a mark/delete method, then endWriting; a batch opened by startAddingTouits
 * is closed by resetHotTouits, which trims old rows, clears the HOT flags and commits. Readers
 * build a WHERE clause by type and receiver, and appendFilters adds the mute fragments that
 * onMemoryDbChanged rebuilds from DBMutes. loadTouit turns each cursor row back into a touit
 * through a builder factory. Listeners hear about added touits, hot resets and data changes.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;
import androidx.core.util.DebugUtils;
import androidx.loader.content.CursorLoader;

import com.bridatra.TextFormatter;
import com.bridatra.media.AsyncTaskExecutor;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitDbAccessor;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.FacebookTouitPool;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.TwitterTouitPool;
import com.bridatra.touiteur.helpers.LeadingMentionStripper;
import com.bridatra.touiteur.log.PlumeLog;
import com.belletec.logutils.FLoggerTagged;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;

/**
 * access to the database of touits<br>
 * the get methods are thread safe and create the cursor to read data, the user must close the cursor<br>
 * the add/edit/remove methods are thread safe and need to be called with a lock (startWriting/endWriting)
 */
public final class TouitDatabase implements FontScale.PreferenceChangeListener, TouitDbAccessor, InMemoryDbListener<DBMutes.TouitFilter> {

    /**
     * Built eagerly when the class loads, so Touiteur.appContext must already be set by the first
     * call to getInstance, since the constructor reads it.
     */
    private static final TouitDatabase instance = new TouitDatabase();

    /**
     * Guards the database field, touitCounts and resetPending. It is reentrant, so a thread that
     * already holds it from startAddingTouits can call addTouit or markRead, which take it again;
     * endWriting counts holds to find the outermost one.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Writable database kept only between startWriting and the outermost endWriting, which sets it
     * back to null; addTouit, resetHotTouits and markRead write through this field, so they only
     * work while the lock is held.
     */
    private SQLiteDatabase database;
    LoggingDbHelper helper;

    final FLoggerTagged logger = new FLoggerTagged(PlumeLog.buildTag(false, TouitDatabase.class));

    /**
     * Copy-on-write sets, so notifyChanged and addTouit can iterate while other threads add or
     * remove listeners; adding the same listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<DbListener> dbListeners = new CopyOnWriteArraySet<>();
    public final CopyOnWriteArraySet<TouitListener> touitListeners = new CopyOnWriteArraySet<>();

    /** tells if a touit already in the DB should be replaced by a new one */
    public final static SocialApi.TouitComparator replaceComparator = new SocialApi.TouitComparator() {
        @Override
        public final <N> boolean compare(final TimeStampedTouit<N> baseTouit, final TimeStampedTouit<N> newTouit) {
            // A stored touit that the mutes accept is replaced by one they reject, so that a newly
            // muted touit overwrites the visible copy.
            if (DBMutes.instance.accept(baseTouit) && !DBMutes.instance.accept(newTouit)) {
                return true;
            }
            if (newTouit.getType() == 3) {
                // replace a transient touit only with a non transient one
                return baseTouit.isTransient && !newTouit.isTransient;
            }
            // A type 2 copy replaces a stored type 1 copy of the same id, unless the stored one is
            // our own.
            if (newTouit.getType() == 2 && baseTouit.getType() == 1) {
                return !baseTouit.isOurOwn();
            }

            // The new touit is cast to the same class as the stored one, because both come from
            // the same id row and network.
            if (baseTouit instanceof TouitFacebook) {
                TouitFacebook facebookBase = (TouitFacebook)baseTouit;
                TouitFacebook facebookNew = (TouitFacebook)newTouit;
                // update only if favorite state is different
                return (facebookBase.isLiked() != facebookNew.isLiked());
            }

            // For someone else's tweet, the replacement is refused only when all three hold: the
            // favorite state is the same, the new copy's retweeter is null or differs from the
            // stored one, and the numeric ids differ. Example: both not favorited, new retweeter
            // null, ids differ gives false; if the favorite state flipped, the code falls through
            // to true.
            if (!newTouit.isOurOwn()) {
                if (baseTouit instanceof TouitTweet) {
                    TouitTweet tweetBase = (TouitTweet) baseTouit;
                    TouitTweet tweetNew = (TouitTweet) newTouit;
                    if (tweetBase.isFavorite() == tweetNew.isFavorite()
                        && (tweetNew.getRetweeter() == null || !tweetNew.getRetweeter().equals(tweetBase.getRetweeter()))
                        && tweetNew.getId().id != tweetBase.getId().id) {
                        return false;
                    }
                } else {
                    // A touit from someone else that is neither a TouitFacebook nor a TouitTweet
                    // is never replaced.
                    return false;
                }
            } else {
                // For our own tweet that carries a retweeter, the stored row is replaced only when
                // both dates match exactly; our own tweets without a retweeter fall through to
                // true.
                if (baseTouit instanceof TouitTweet) {
                    TouitTweet tweetBase = (TouitTweet) baseTouit;
                    TouitTweet tweetNew = (TouitTweet) newTouit;
                    if (tweetNew.getRetweeter() != null) {
                        return tweetNew.getDate()==tweetBase.getDate();
                    }
                }
            }

            return true;
        }
    };

    /**
     * Runs once, from the static instance field. It builds the helper, hooks into the mute filters
     * and the preference listener, and opens no database itself; the helper opens it on the first
     * read or write.
     */
    private TouitDatabase() throws SQLException {
        Touiteur touiteur = Touiteur.appContext;

        // helper has no initializer, so it is still null here and this branch builds the helper
        // each time the constructor runs.
        if (helper == null) {
            // onCreate writes the full current schema straight away, so only files made by older
            // versions go through onUpgrade.
            helper = new LoggingDbHelper(touiteur,
                    "TouitsCache_v300.sqlite") {

                @Override
                public void onCreate(SQLiteDatabase dbtouits) {
                    // ID_TOUIT is the primary key, so a second insert of the same id throws the
                    // constraint error that addTouit handles. GEO_LAT/GEO_LONG default to -1.0,
                    // which loadTouit and addTouit treat as no location; DISPLAY_TEXT_RANGE
                    // columns default to -1, which means no range is stored.
                    dbtouits.execSQL("CREATE TABLE IF NOT EXISTS Touits (ID_TOUIT LONG primary key, _ID VARCHAR default null, SENDER VARCHAR not null, USERNAME VARCHAR not null, DEST VARCHAR not null, SOURCE VARCHAR not null, TEXT VARCHAR not null, SPANS VARCHAR, PIC VARCHAR, PIC_RT VARCHAR default null, COLORLINK VARCHAR, MENTION INTEGER not null, REPLYTO LONG default 0, DATE LONG not null, PROTECTED INTEGER default 0, GEO_LAT DOUBLE not null DEFAULT -1.0, GEO_LONG DOUBLE not null DEFAULT -1.0,GEO_NAME VARCHAR default null, RT_SCREEN VARCHAR default null, RT_NAME VARCHAR default null, GONE INTEGER default 0, HOT INTEGER default 0, PEER_SCREEN VARCHAR default null, PEER_NAME VARCHAR default null, FAVORITED INTEGER default 0,QUOTED_STATUS_ID LONG default 0, RETWEET_ID VARCHAR default null, IS_SENDER_VERIFIED INTEGER default 0, IS_SENDER_PROTECTED INTEGER default 0,DISPLAY_TEXT_RANGE_START INTEGER default -1,DISPLAY_TEXT_RANGE_END INTEGER default -1,IN_REPLY_TO VARCHAR default null,MENTIONS VARCHAR default null);");
                    // One row per (DEST, MENTION, PEER_SCREEN): markRead replaces that row, and
                    // countUnread and getLastReadTouit join on those same keys.
                    dbtouits.execSQL("CREATE TABLE IF NOT EXISTS LastRead (ID_TOUIT VARCHAR not null, DEST VARCHAR not null, MENTION INTEGER not null, PEER_SCREEN VARCHAR DEFAULT null, PRIMARY KEY (DEST, MENTION, PEER_SCREEN));");
                    // Same columns as Touits, so loadTouit and the touitColumns projection work on
                    // both tables unchanged.
                    dbtouits.execSQL("CREATE TABLE IF NOT EXISTS Quoted (ID_TOUIT LONG primary key, _ID VARCHAR default null, SENDER VARCHAR not null, USERNAME VARCHAR not null, DEST VARCHAR not null, SOURCE VARCHAR not null, TEXT VARCHAR not null, SPANS VARCHAR, PIC VARCHAR, PIC_RT VARCHAR default null, COLORLINK VARCHAR, MENTION INTEGER not null, REPLYTO LONG default 0, DATE LONG not null, PROTECTED INTEGER default 0, GEO_LAT DOUBLE not null DEFAULT -1.0, GEO_LONG DOUBLE not null DEFAULT -1.0,GEO_NAME VARCHAR default null, RT_SCREEN VARCHAR default null, RT_NAME VARCHAR default null, GONE INTEGER default 0, HOT INTEGER default 0, PEER_SCREEN VARCHAR default null, PEER_NAME VARCHAR default null, FAVORITED INTEGER default 0,QUOTED_STATUS_ID LONG default 0, RETWEET_ID VARCHAR default null, IS_SENDER_VERIFIED INTEGER default 0, IS_SENDER_PROTECTED INTEGER default 0,DISPLAY_TEXT_RANGE_START INTEGER default -1,DISPLAY_TEXT_RANGE_END INTEGER default -1,IN_REPLY_TO VARCHAR default null,MENTIONS VARCHAR default null);");
                    // Indexes DATE, which the reads use for "DATE desc" ordering and which
                    // getDateAt and resetHotTouits use for trimming.
                    dbtouits.execSQL("CREATE INDEX date_index ON Touits (DATE);");
                }

                @Override
                public void onUpgrade(SQLiteDatabase dbtouits, int from, int to) {
                    // Each step below is guarded by "from < N", so an old file runs every later
                    // step in order. Steps up to version 16 share one try: an SQLException there
                    // skips the rest of those steps, logs and shows a toast, and the upgrade then
                    // carries on from the version 18 step.
                    logger.d( "Checking upgrade DBTouits from: "+from+" to: "+to);
                    if (from < to) {
                        logger.d( "onUpgrade DBTouits from: "+from+" to: "+to);

                        try {
                            if (from < 2) {
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD COLUMN GEO_LAT DOUBLE not null DEFAULT -1.0;");
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD COLUMN GEO_LONG DOUBLE not null DEFAULT -1.0;");
                            }
                            if (from < 3) {
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD COLUMN PIC_RT VARCHAR default null;");
                            }
                            // Adding PROTECTED may find the column already there; an error whose
                            // message contains "duplicate" is only logged, and any other error is
                            // rethrown to the outer catch.
                            try {
                                if (from < 6) {
                                    dbtouits
                                            .execSQL("ALTER TABLE Touits ADD COLUMN PROTECTED INTEGER default 0;");
                                } else {
                                    logger.w("Upgrade DBTouits from: "+from+" to: "+to+" not supported!");
                                }
                            } catch (android.database.SQLException e) {
                                if (!e.getMessage().contains("duplicate"))
                                    throw e;
                                logger.w("column PROTECTED already existed in DB version " + from + " for " + to, e);
                            }
                            // After SPANS is added, every stored TEXT is linkified in three passes
                            // (links, tweeters, hashtags) and the serialized spans are written
                            // back. All the updates share one transaction, so a failure logs and
                            // rolls every one of them back.
                            if (from < 8) {
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD COLUMN SPANS VARCHAR default null;");

                                final Cursor cursor = dbtouits.query("Touits", new String[] {"TEXT", "ID_TOUIT"}, null, null, null, null, null);
                                if (cursor != null) {
                                    try {
                                        dbtouits.beginTransaction();
                                        final int textColumn = cursor.getColumnIndex("TEXT");
                                        final int idColumn = cursor.getColumnIndex("ID_TOUIT");
                                        while (cursor.moveToNext()) {
                                            SpannableStringBuilder spanes = new SpannableStringBuilder(cursor.getString(textColumn));
                                            TextFormatter.linkify(spanes);
                                            FilterTweeter.linkify(spanes);
                                            FilterHashtag.linkify(spanes);
                                            ContentValues values = new ContentValues();
                                            values.put("SPANS", StringUrlSpan.serializeSpans((Spannable) spanes));
                                            final long id = cursor.getLong(idColumn);
                                            dbtouits.update("Touits", values, "ID_TOUIT=?", new String[] {String.valueOf(id)});
                                        }

                                        dbtouits.setTransactionSuccessful();
                                    } catch (Throwable t) {
                                        logger.e("fail to upgrade the database with spans: " + t.getMessage());
                                    } finally {
                                        // endTransaction can throw IllegalStateException when
                                        // beginTransaction itself failed inside the try; that case
                                        // is ignored so the cursor still gets closed.
                                        try {
                                            dbtouits.endTransaction();
                                        } catch (IllegalStateException ignore) {
                                        }
                                        cursor.close();
                                    }
                                }
                            } else if (from < 9){
                                String tempDBName = "Touits"+"oldbase";
                                dbtouits.execSQL("ALTER TABLE Touits RENAME TO "+tempDBName+";");
                                // The version-9 table: the steps below add the later columns.
                                dbtouits.execSQL("CREATE TABLE IF NOT EXISTS Touits (ID_TOUIT LONG primary key, SENDER VARCHAR not null, USERNAME VARCHAR not null, DEST VARCHAR not null, SOURCE VARCHAR not null, TEXT VARCHAR not null, SPANS VARCHAR, PIC VARCHAR, PIC_RT VARCHAR default null, COLORLINK VARCHAR, MENTION INTEGER not null, REPLYTO LONG default 0, DATE LONG not null, PROTECTED INTEGER default 0, GEO_LAT DOUBLE not null DEFAULT -1.0, GEO_LONG DOUBLE not null DEFAULT -1.0);");
                                final Cursor cursor = dbtouits.query(tempDBName, null, null, null, null, null, null);
                                if (cursor != null) {
                                    try {
                                        dbtouits.beginTransaction();
                                        final int senderColIndex = cursor.getColumnIndex("SENDER");
                                        final int userNameIndex = cursor.getColumnIndex("USERNAME");
                                        final int destColIndex = cursor.getColumnIndex("DEST");
                                        final int sourceColIndex = cursor.getColumnIndex("SOURCE");
                                        final int textColIndex = cursor.getColumnIndex("TEXT");
                                        final int spansColIndex = cursor.getColumnIndex("SPANS");
                                        final int picColIndex = cursor.getColumnIndex("PIC");
                                        final int picRTColIndex = cursor.getColumnIndex("PIC_RT");
                                        final int colorLinkColIndex = cursor.getColumnIndex("COLORLINK");
                                        final int mentionColIndex = cursor.getColumnIndex("MENTION");
                                        final int replyToColIndex = cursor.getColumnIndex("REPLYTO");
                                        final int dateColIndex = cursor.getColumnIndex("DATE");
                                        final int protectedColIndex = cursor.getColumnIndex("PROTECTED");
                                        final int geoLatColIndex = cursor.getColumnIndex("GEO_LAT");
                                        final int geoLongColIndex = cursor.getColumnIndex("GEO_LONG");
                                        final int idColIndex = cursor.getColumnIndex("ID_TOUIT");
                                        while (cursor.moveToNext()) {
                                            ContentValues values = new ContentValues();
                                            values.put("ID_TOUIT", cursor.getLong(idColIndex));
                                            values.put("SENDER", cursor.getString(senderColIndex));
                                            values.put("USERNAME", cursor.getString(userNameIndex));
                                            values.put("DEST", cursor.getString(destColIndex));
                                            values.put("SOURCE", cursor.getString(sourceColIndex));
                                            values.put("TEXT", cursor.getString(textColIndex));
                                            values.put("SPANS", cursor.getString(spansColIndex));
                                            values.put("PIC", cursor.getString(picColIndex));
                                            values.put("PIC_RT", cursor.getString(picRTColIndex));
                                            values.put("COLORLINK", cursor.getString(colorLinkColIndex));
                                            values.put("MENTION", cursor.getInt(mentionColIndex));
                                            values.put("REPLYTO", cursor.getLong(replyToColIndex));
                                            values.put("DATE", cursor.getLong(dateColIndex));
                                            values.put("PROTECTED", cursor.getInt(protectedColIndex));
                                            values.put("GEO_LAT", cursor.getDouble(geoLatColIndex));
                                            values.put("GEO_LONG", cursor.getDouble(geoLongColIndex));
                                            dbtouits.insertOrThrow("Touits", null, values);
                                        }
                                        dbtouits.setTransactionSuccessful();
                                        dbtouits.execSQL("DROP TABLE IF EXISTS "+tempDBName+";");
                                    } catch (Throwable t) {
                                        logger.e("fail to upgrade the database with spans: " + t.getMessage());
                                    } finally {
                                        cursor.close();
                                        try {
                                            dbtouits.endTransaction();
                                        } catch (IllegalStateException ignore) {
                                        }
                                    }
                                }
                            }
                            if (from < 10) {
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD COLUMN RT_SCREEN VARCHAR default null;");
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD COLUMN RT_NAME VARCHAR default null;");
                            }
                            // Rows of types 4 and 5 become plain rows: their old SOURCE moves into
                            // RT_SCREEN (and into RT_NAME when from is 8 or more), and SOURCE gets
                            // a fixed value. The new type is 2 when TEXT contains "@" plus DEST,
                            // else 1. Example: DEST "ann" with text "hi @ann" becomes type 2.
                            if (from < 11) {
                                final Cursor cursor = dbtouits.query("Touits", new String[] {"ID_TOUIT", "SOURCE", "TEXT", "DEST"},
                                        "MENTION=4 OR MENTION=5", null, null, null, null);
                                if (cursor != null) {
                                    try {
                                        dbtouits.beginTransaction();
                                        final int idIndex = cursor.getColumnIndex("ID_TOUIT");
                                        final int sourceIndex = cursor.getColumnIndex("SOURCE");
                                        final int textIndex = cursor.getColumnIndex("TEXT");
                                        final int destScreenNameIndex = cursor.getColumnIndex("DEST");
                                        while (cursor.moveToNext()) {
                                            final String retweeter = cursor.getString(sourceIndex);
                                            ContentValues cv = new ContentValues();
                                            cv.put("SOURCE", "Plume");
                                            cv.put("RT_SCREEN", retweeter);
                                            if (from >= 8)
                                                cv.put("RT_NAME", retweeter);
                                            if (cursor.getString(textIndex).contains("@"+cursor.getString(destScreenNameIndex))) {
                                                cv.put("MENTION", 2);
                                            } else {
                                                cv.put("MENTION", 1);
                                            }
                                            dbtouits.update("Touits", cv, "ID_TOUIT=?", new String[] {String.valueOf(cursor.getLong(idIndex))});
                                        }
                                        dbtouits.setTransactionSuccessful();
                                    } catch (Throwable t) {
                                        logger.e("fail to upgrade the database with spans: " + t.getMessage());
                                    } finally {
                                        try {
                                            dbtouits.endTransaction();
                                        } catch (IllegalStateException ignore) {
                                        }
                                        cursor.close();
                                    }
                                }
                            }
                            if (from < 12) {
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD COLUMN GEO_NAME VARCHAR default null;");
                            }
                            if (from < 13) {
                                // SQLite accepts ADD without the COLUMN keyword, so this adds the
                                // _ID column in the same way as the other steps.
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD _ID VARCHAR default null;");
                            }
                            if (from < 14) {
                                dbtouits
                                        .execSQL("ALTER TABLE Touits ADD GONE INTEGER default 0;");
                            }
                            if (from < 15) {
                                dbtouits.execSQL("ALTER TABLE Touits ADD HOT INTEGER default 0;");
                            }
                            // Fills PEER_SCREEN/PEER_NAME for type 3 rows. When DEST equals
                            // USERNAME (sent by the account itself), the peer is parsed from
                            // SOURCE with AccountRegistry.parseUserKey and PIC is cleared; a row
                            // whose SOURCE does not parse is skipped and keeps its SOURCE.
                            // Otherwise the sender is the peer. SOURCE is then blanked.
                            if (from < 16) {
                                dbtouits.execSQL("ALTER TABLE Touits ADD PEER_SCREEN VARCHAR default null;");
                                dbtouits.execSQL("ALTER TABLE Touits ADD PEER_NAME VARCHAR default null;");

                                final Cursor cursor = dbtouits.query(
                                        "Touits",
                                        new String[] { "ID_TOUIT", "SENDER", "USERNAME", "SOURCE", "DEST" }, "MENTION=3", null, null, null,
                                        null);
                                if (cursor != null) {
                                    try {
                                        dbtouits.beginTransaction();
                                        final int idIndex = cursor.getColumnIndex("ID_TOUIT");
                                        final int senderIndex = cursor.getColumnIndex("SENDER");
                                        final int usernameIndex = cursor.getColumnIndex("USERNAME");
                                        final int sourceIndex = cursor.getColumnIndex("SOURCE");
                                        final int destIndex = cursor.getColumnIndex("DEST");
                                        while (cursor.moveToNext()) {
                                            ContentValues cv;
                                            String dest = cursor.getString(destIndex);
                                            String sender = cursor.getString(usernameIndex);
                                            if (dest.equals(sender)) {
                                                cv = new ContentValues(4);
                                                User u = AccountRegistry.parseUserKey(cursor
                                                        .getString(sourceIndex));
                                                if (u != null) {
                                                    cv.put("PEER_SCREEN", u.getScreenName());
                                                    cv.put("PEER_NAME", u.getDisplayName());
                                                    cv.putNull("PIC");
                                                } else {
                                                    continue;
                                                }
                                            } else {
                                                cv = new ContentValues(3);
                                                cv.put("PEER_SCREEN", sender);
                                                cv.put("PEER_NAME", cursor.getString(senderIndex));
                                            }
                                            cv.put("SOURCE", "");
                                            dbtouits.update("Touits", cv, "ID_TOUIT=?", new String[] {String.valueOf(cursor.getLong(idIndex))});
                                        }
                                        // This block has no catch: an error ends the transaction
                                        // without setTransactionSuccessful, which rolls these
                                        // updates back, and then goes on to the outer catch.
                                        dbtouits.setTransactionSuccessful();
                                    } finally {
                                        try {
                                            dbtouits.endTransaction();
                                        } catch (IllegalStateException ignore) {
                                        }
                                        cursor.close();
                                    }
                                }
                            }
                        } catch (android.database.SQLException e) {
                            logger.w( "failed to upgrade database",  e);

                            // onUpgrade may run on any thread, so the toast is posted to the UI
                            // handler.
                            Touiteur.uiHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showLongToast(null,
                                            R.string.err_database_upgrade_failed);
                                }
                            });
                        }

                        // Runs outside the try above, so it still runs when an earlier step
                        // failed. It first clears PIC on type 3 rows where USERNAME equals DEST,
                        // then creates LastRead.
                        if (from < 18) {
                            // remove the picture attached to the Direct Messages sent from our accounts
                            try {
                                ContentValues cv = new ContentValues(1);
                                cv.putNull("PIC");
                                int nbUpdated = dbtouits.update("Touits", cv, "MENTION=3 AND USERNAME=DEST", null);
                                logger.d("updated "+nbUpdated+" DMs to version 18");
                            } catch (android.database.SQLException e) {
                                logger.w("fail to upgrade database to version 18", e);
                            }

                            // keep the last read items in the DB now
                            dbtouits.execSQL("CREATE TABLE IF NOT EXISTS LastRead (ID_TOUIT VARCHAR not null, DEST VARCHAR not null, MENTION INTEGER not null, PEER_SCREEN VARCHAR DEFAULT null, PRIMARY KEY (DEST, MENTION, PEER_SCREEN));");

                            // import the previous read position of the DM columns
                            new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ArrayList twitterAccounts = AccountRegistry.getInstance().getAccountsForNetwork(TwitterNetwork.class);
                                            ColumnID[] columns = new ColumnID[] { new ColumnID(ColumnPositionStore.ColumnKind.DMS) };
                                            for (Account account : (ArrayList<Account>) twitterAccounts) {
                                                ColumnPositionStore.getInstance().queryLastViewablePos(new ColumnView(account, columns), new TouitPosRestorer() {
                                                    @Override
                                                    public void restorePosition(ColumnView cv, RestorableTouitPos pos) {
                                                        if (pos == null || pos.touit == null)
                                                            return;

                                                        final Cursor dms = dbtouits.query(true,
                                                                "Touits", new String[]{"PEER_SCREEN"},
                                                                "MENTION=3 AND DEST=?",
                                                                new String[]{cv.getAccount().getUser().getScreenName()},
                                                                null, null, null, null);
                                                        if (dms == null)
                                                            return;
                                                        // The inserts run under the class write lock and its
                                                        // transaction, so they do not interleave with
                                                        // addTouit batches; insert, unlike insertOrThrow,
                                                        // returns -1 on a duplicate key instead of throwing.
                                                        startWriting();
                                                        try {
                                                            ContentValues values = new ContentValues(4);
                                                            values.put("ID_TOUIT", pos.touit.getId().getString());
                                                            values.put("DEST", cv.getAccount().getUser().getScreenName());
                                                            values.put("MENTION", 3);
                                                            int peerColIndex = dms.getColumnIndex("PEER_SCREEN");
                                                            while (dms.moveToNext()) {
                                                                values.put("PEER_SCREEN", dms.getString(peerColIndex));
                                                                dbtouits.insert("LastRead", null, values);
                                                            }
                                                            dbtouits.setTransactionSuccessful();
                                                        } finally {
                                                            endWriting();
                                                            dms.close();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                        }

                        if (from < 19) {
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN FAVORITED INTEGER default 0;");
                        }
                        if (from < 20) {
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN QUOTED_STATUS_ID LONG default 0;");
                            dbtouits.execSQL("CREATE TABLE IF NOT EXISTS Quoted (ID_TOUIT LONG primary key, _ID VARCHAR default null, SENDER VARCHAR not null, USERNAME VARCHAR not null, DEST VARCHAR not null, SOURCE VARCHAR not null, TEXT VARCHAR not null, SPANS VARCHAR, PIC VARCHAR, PIC_RT VARCHAR default null, COLORLINK VARCHAR, MENTION INTEGER not null, REPLYTO LONG default 0, DATE LONG not null, PROTECTED INTEGER default 0, GEO_LAT DOUBLE not null DEFAULT -1.0, GEO_LONG DOUBLE not null DEFAULT -1.0,GEO_NAME VARCHAR default null, RT_SCREEN VARCHAR default null, RT_NAME VARCHAR default null, GONE INTEGER default 0, HOT INTEGER default 0, PEER_SCREEN VARCHAR default null, PEER_NAME VARCHAR default null, FAVORITED INTEGER default 0,QUOTED_STATUS_ID LONG default 0);");
                        }
                        // Errors are ignored in this step, for example when a column already
                        // exists. After the column is added, RETWEET_ID is seeded from _ID in both
                        // tables.
                        if (from < 21) {
                            try {
                                dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN RETWEET_ID LONG default 0;");
                                dbtouits.execSQL("UPDATE Touits SET RETWEET_ID = _ID;");
                                dbtouits.execSQL("ALTER TABLE Quoted ADD COLUMN RETWEET_ID LONG default 0;");
                                dbtouits.execSQL("UPDATE Quoted SET RETWEET_ID = _ID;");
                            } catch(SQLException ignore) {
                            }
                        }
                        if (from < 22) {
                            // onCreate already makes this index, so this step only runs on files
                            // upgraded from versions below 22.
                            dbtouits.execSQL("CREATE INDEX date_index ON Touits (DATE);");
                        }
                        if (from < 23) {
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN IS_SENDER_VERIFIED INTEGER default 0;");
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN IS_SENDER_PROTECTED INTEGER default 0;");
                            dbtouits.execSQL("ALTER TABLE Quoted ADD COLUMN IS_SENDER_VERIFIED INTEGER default 0;");
                            dbtouits.execSQL("ALTER TABLE Quoted ADD COLUMN IS_SENDER_PROTECTED INTEGER default 0;");
                        }
                        if (from < 24) {
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN DISPLAY_TEXT_RANGE_START INTEGER default -1;");
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN DISPLAY_TEXT_RANGE_END INTEGER default -1;");
                            dbtouits.execSQL("ALTER TABLE Quoted ADD COLUMN DISPLAY_TEXT_RANGE_START INTEGER default -1;");
                            dbtouits.execSQL("ALTER TABLE Quoted ADD COLUMN DISPLAY_TEXT_RANGE_END INTEGER default -1;");
                        }
                        if (from < 25) {
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN IN_REPLY_TO VARCHAR default null;");
                            dbtouits.execSQL("ALTER TABLE Quoted ADD COLUMN IN_REPLY_TO VARCHAR default null;");
                        }
                        if (from < 26) {
                            dbtouits.execSQL("ALTER TABLE Touits ADD COLUMN MENTIONS VARCHAR default null;");
                            dbtouits.execSQL("ALTER TABLE Quoted ADD COLUMN MENTIONS VARCHAR default null;");
                        }
                        // Logs a warning when from is 26 or more, because no step above applies to
                        // such a file.
                        if (from >= 26) {
                            logger.w("Upgrade DBTouits from: "+from+" to: "+to+" not supported!");
                        }
                    }
                }
            };
        }

        // onMemoryDbChanged rebuilds the SQL mute fragments whenever DBMutes changes.
        DBMutes.instance.addListener(this);

        List<UserPreferences> keys = new ArrayList<>();
        keys.add(UserPreferences.showMuteMentions);
        // Only showMuteMentions is watched. muteMentions stays false until onPreferenceChanged
        // sets it.
        UserPreferences.getInstance().registerListener(this, keys);

        if (Touiteur.logger != null)
            Touiteur.logger.d("Created new DBTouits Instance");
    }

    public static TouitDatabase getInstance() throws SQLException {
        return instance;
    }

    /**
     * Takes the lock before opening the transaction, so only one thread writes at a time. Callers
     * must call endWriting in a finally block, and must call setTransactionSuccessful before it,
     * or the writes are rolled back when the transaction ends.
     */
    final void startWriting() {
        lock.lock();
        database = helper.getWritableDatabase();
        database.beginTransaction();
    }

    /**
     * A hold count of 1 means this is the outermost call: only then is the transaction ended,
     * which commits or rolls back, and the field cleared. Nested calls only drop one hold. The
     * unlock sits in a finally block, so the lock is released even when ending the transaction
     * throws something that is not caught.
     */
    final void endWriting() {
        try {
            if (lock.getHoldCount() == 1) {
                try {
                    database.endTransaction();
                } catch (IllegalStateException | SQLException ignore) {
                } finally {
                    database = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Opens a batch of {@link #addTouit(TimeStampedTouit)}; {@link #finishAddingTouits} ends it. */
    public final void startAddingTouits() {
        startWriting();
    }

    /**
     * Stores the touit in Touits with its own isTransient flag; it must run between
     * startAddingTouits and finishAddingTouits.
     */
    public final Boolean addTouit(final TimeStampedTouit touit) {
        return addTouit(touit, touit.isTransient, false);
    }

    /**
     * Closes the batch opened by startAddingTouits: resetHotTouits ends with endWriting, so it
     * must be called exactly once per startAddingTouits, including after a failure.
     */
    public final void finishAddingTouits(boolean success, Account account, int type) {
        resetHotTouits(success, account, type);
    }

    public final TimeStampedTouit getNewest(Account account, int type) {
        return getNewestTouit(account, type);
    }

    /**
     * Counts, per receiving user and touit type, the rows that addTouit inserted or changed since
     * the last trim; resetHotTouits reads the count and sets it back to 0 after trimming.
     */
    private final SimpleArrayMap<User, SimpleArrayMap<Integer, Integer>> touitCounts = new SimpleArrayMap<>(1);
    /**
     * Set by addTouit when a non-transient touit was stored in the current batch; trimming runs
     * only when it is true, and resetHotTouits always clears it.
     */
    private boolean resetPending;
    /**
     * When success is true and the batch stored more than 10 touits of this type, rows older than
     * the 2001st newest (type 1) or 501st newest (other types) are deleted for this account. HOT
     * is then cleared and the transaction committed. When success is false nothing is marked
     * successful, so endWriting rolls the whole batch back. Example: 15 new type 1 rows,
     * getDateAt(1, 2000, name) returns the 2001st newest date D, and every row with DATE < D is
     * deleted.
     */
    public final void resetHotTouits(boolean success, Account account, int type) {
        if (success) {
            try {
                if (resetPending) {
                    SimpleArrayMap<Integer, Integer> resetCounts = touitCounts.get(account.getUser());
                    if (resetCounts == null)
                        resetCounts = touitCounts.get(account.getUser());
                    int countType = (resetCounts == null || resetCounts.get(type) == null) ? 0 : resetCounts.get(type);
                    if (countType > 10) {
                        int typeMaxCount = (type == 1) ? 2000 : 500;
                        int deleteCount = 0;
                        long minDate = getDateAt(type, typeMaxCount, account.getUser().getScreenName());
                        // getDateAt returns -1 when the account has no more than typeMaxCount rows
                        // of this type; then nothing is deleted, but the counter is still reset.
                        if (minDate > 0) {
                            try {
                                deleteCount = database.delete("Touits", "DATE < ? AND DEST=? AND MENTION=?", new String[]{String.valueOf(minDate), account.getUser().getScreenName(), String.valueOf(type)});
                            } catch (IllegalStateException | SQLException ex) {
                            }
                        }
                        if (deleteCount>0)
                            PlumeLog.logDebug(TouitDatabase.class, deleteCount+" deleted type:"+type);
                        resetCounts.put(type, 0);
                    }
                }

                // Marks every transient row of this account and type as persistent, since a
                // successful batch has delivered the real data.
                try {
                    ContentValues values = new ContentValues(1);
                    values.put("HOT", 0);
                    database.update("Touits", values, "HOT=1 AND MENTION=? AND DEST=?",
                            new String[]{Integer.toString(type), account.getUser().getScreenName()});
                } catch (SQLException e) {
                    // don't print the stack trace if we are clearing the cache
                    // since that is most likely why we could not reset them ^^
                    if (!resetPending)
                        logger.i("Could not reset the hot touits "+e.getMessage());
                }

                database.setTransactionSuccessful();
            } catch (Throwable t) {
                resetPending = false;
                endWriting();
                throw t;
            }
        }
        resetPending = false;
        endWriting();

        // Listeners are called after the lock is released, with the same success flag.
        for (TouitListener l: touitListeners) {
            l.onHotReset(success);
        }
    }

    /**
     * Thrown by loadTouits and getNewestTouit when SQLite reports a syntax error, so a malformed
     * filter fragment reaches the caller instead of showing as an empty list.
     */
    public static final class TouitQueryException extends RuntimeException {

        public TouitQueryException(final String detailMessage) {
            super(detailMessage);
        }
    }

    @Override
    public final TimeStampedTouit<?> loadTouit(final Cursor cursor, final TouitBuilderFactory factory, boolean loadDetails) {
        String dest;
        int mention;
        long dateInMs;
        boolean gone;
        try {
            dest = cursor.getString(cursor.getColumnIndex("DEST"));
            mention = cursor.getInt(cursor.getColumnIndex("MENTION"));
            dateInMs = cursor.getLong(cursor.getColumnIndex("DATE"));
            gone = cursor.getInt(cursor.getColumnIndex("GONE")) == 1;
        } catch (IllegalStateException e) {
            // impossible column index, return empty
            return null;
        }

        // The factory picks the builder class from the row, so the instanceof checks below choose
        // the network-specific columns.
        final TimeStampedTouit.Builder res = factory.newBuilder(dest, mention, cursor.getString(cursor.getColumnIndex("ID_TOUIT")), dateInMs);

        try {
            if (res instanceof TouitTweet.Builder) {
                TouitTweet.Builder tweetBuilder = (TouitTweet.Builder) res;
                String retweetId = "";
                try {
                    retweetId = cursor.getString(cursor.getColumnIndex("RETWEET_ID"));
                } catch (IllegalStateException ex) {
                    logger.w("", ex);
                }
                // An empty or null RETWEET_ID means the row is not a retweet; any other value must
                // parse as a long, or the NumberFormatException below returns null.
                if (!TextUtils.isEmpty(retweetId))
                    tweetBuilder.setRetweetId(Long.parseLong(retweetId));
            }

            if (loadDetails) {
                String senderName = cursor.getString(cursor.getColumnIndex("SENDER"));
                // Stays -1 for Facebook rows and for tweets without a reply, so the
                // reply-stripping branch further down only runs for tweets that answer another
                // tweet.
                long replyTo = -1;

                // Facebook rows keep the sender's id in USERNAME and display name in SENDER, and
                // the like state in FAVORITED.
                if (res instanceof TouitFacebook.Builder) {
                    res.setSender(PeerCache.INSTANCE.getFacebookUser(cursor.getString(cursor.getColumnIndex("USERNAME")), senderName, cursor.getString(cursor.getColumnIndex("PIC")), dateInMs, true));
                    ((TouitFacebook.Builder)res).setFavorited(cursor.getInt(cursor.getColumnIndex("FAVORITED")) != 0);
                } else if (res instanceof TouitTweet.Builder) {
                    TouitTweet.Builder tweetBuilder = (TouitTweet.Builder) res;

                    String rt = cursor.getString(cursor.getColumnIndex("RT_SCREEN"));
                    // A non-empty RT_SCREEN marks a retweet; the retweeter's user is rebuilt from
                    // RT_SCREEN, RT_NAME and PIC_RT.
                    if (!TextUtils.isEmpty(rt)) {
                        String name = cursor.getString(cursor.getColumnIndex("RT_NAME"));
                        String pic = cursor.getString(cursor.getColumnIndex("PIC_RT"));

                        tweetBuilder.setRetweeter(PeerCache.INSTANCE.getTwitterUser(rt, name, pic, dateInMs, true));
                    }

                    replyTo = cursor.getLong(cursor.getColumnIndex("REPLYTO"));
                    if (replyTo > 0) {
                        tweetBuilder.setReplyId(TweetId.fromId(replyTo));

                        String replyTo_user = cursor.getString(cursor.getColumnIndex("IN_REPLY_TO"));
                        if (!android.text.TextUtils.isEmpty(replyTo_user)) {
                            tweetBuilder.setReplySender(replyTo_user);
                        }
                    }

                    String mentions = cursor.getString(cursor.getColumnIndex("MENTIONS"));
                    if (mentions != null)
                        tweetBuilder.setMentions(mentions);
                    tweetBuilder.setColorLink(cursor.getString(cursor.getColumnIndex("COLORLINK")));
                    tweetBuilder.setProtected(cursor.getInt(cursor.getColumnIndex("PROTECTED")) != 0);

                    // For type 3 rows, addTouit overwrites PIC with the peer's picture, so this is
                    // the peer's picture there and the sender's picture elsewhere.
                    String pic = cursor.getString(cursor.getColumnIndex("PIC"));

                    boolean isSenderVerified = cursor.getInt(cursor.getColumnIndex("IS_SENDER_VERIFIED")) == 1;
                    boolean isSenderProtected = cursor.getInt(cursor.getColumnIndex("IS_SENDER_PROTECTED")) == 1;
                    tweetBuilder.setDisplayTextRange(cursor.getInt(cursor.getColumnIndex("DISPLAY_TEXT_RANGE_START")),
                            cursor.getInt(cursor.getColumnIndex("DISPLAY_TEXT_RANGE_END")));

                    String userName = cursor.getString(cursor.getColumnIndex("USERNAME"));
                    String peerScreen = cursor.getString(cursor.getColumnIndex("PEER_SCREEN"));

                    User<TwitterNetwork> sender;

                    // A non-empty PEER_SCREEN marks a direct message. When DEST differs from
                    // USERNAME the message was received: the peer is the sender and the receiving
                    // account is the recipient, or a cached user when the account is no longer
                    // registered. Otherwise the account sent it, so the account is the sender,
                    // without a picture, and the peer is the recipient.
                    if (!TextUtils.isEmpty(peerScreen)) {
                        String peerName = cursor.getString(cursor.getColumnIndex("PEER_NAME"));
                        User<TwitterNetwork> peer = PeerCache.INSTANCE.getTwitterUser(peerScreen, peerName, pic, dateInMs, true);

                        User<TwitterNetwork> receiver;

                        if (!dest.equals(userName)) {
                            Account receiverAccount = AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, dest);
                            receiver = receiverAccount != null ? receiverAccount.getUser() : PeerCache.INSTANCE.getTwitterUser(dest, null, null, dateInMs, true);
                            sender = peer;
                        } else {
                            sender = PeerCache.INSTANCE.getTwitterUser(userName, senderName, null, dateInMs, true);
                            receiver = peer;
                        }

                        tweetBuilder.setDMRecipient(receiver);
                    } else {
                        sender = PeerCache.INSTANCE.fetchUser(TwitterNetwork.class, userName, senderName, null, pic, dateInMs, true, isSenderVerified, isSenderProtected);
                    }

                    res.setSender(sender);
                    tweetBuilder.setFavorite(cursor.getInt(cursor.getColumnIndex("FAVORITED")) != 0);

                    // LASTREAD_ID exists only when the query selects it, as the LastRead join in
                    // countUnread does; getColumnIndex returns -1 otherwise, and the last read id
                    // is left unset.
                    int lastReadIndex = cursor.getColumnIndex("LASTREAD_ID");
                    if (lastReadIndex >= 0) {
                        tweetBuilder.setLastReadId(cursor.getString(lastReadIndex));
                    }
                }

                res.setAppSource(cursor.getString(cursor.getColumnIndex("SOURCE")));

                String text = cursor.getString(cursor.getColumnIndex("TEXT"));
                StringUrlSpan msg;

                // For replies, leading @mentions are stripped from the shown text. When no display
                // range is stored (start -1), the stripped length is passed on so the serialized
                // spans, which were computed on the full text, are shifted to match. Text that
                // contains " pic" is trimmed as well.
                if (replyTo > 0) {
                    LeadingMentionStripper leadingMentionStripper = new LeadingMentionStripper();
                    CharSequence toClean = leadingMentionStripper.stripLeadingMentions(text, res.getDisplayTextRange(), null);
                    toClean = toClean.toString().indexOf(" pic") >= 0 ? toClean.toString().trim() : toClean;
                    msg = new StringUrlSpan(toClean, cursor.getString(cursor.getColumnIndex("SPANS")), res.getDisplayTextRange().start == -1 ? leadingMentionStripper.mentionLength : 0, leadingMentionStripper.mentions);
                } else {
                    msg = new StringUrlSpan(text, cursor.getString(cursor.getColumnIndex("SPANS")));
                }
                res.setText(msg);

                try {
                    double lon = cursor.getDouble(cursor.getColumnIndex("GEO_LONG"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("GEO_LAT"));
                    // -1 in either coordinate is the column default, meaning no location was
                    // stored.
                    if (lon != -1d && lat != -1d) {
                        res.setGeoLocation(new GeoLocation(lat, lon));
                    }
                } catch (IllegalArgumentException ignore) {
                }
                // getColumnIndexOrThrow makes a missing GEO_NAME throw IllegalArgumentException,
                // which is ignored, unlike the plain getColumnIndex calls above.
                try {
                    res.setLocationName(cursor.getString(cursor.getColumnIndexOrThrow("GEO_NAME")));
                } catch (IllegalArgumentException ignore) {
                    // GEO_NAME not found in the projection skip that
                }
                // HOT=1 rows were stored as transient and only become permanent in resetHotTouits.
                res.setTransient(cursor.getInt(cursor.getColumnIndex("HOT")) != 0);

                if (res instanceof TouitTweet.Builder) {
                    TouitTweet.Builder tweetBuilder = (TouitTweet.Builder) res;
                    tweetBuilder.setQuotedStatusId(cursor.getLong(cursor.getColumnIndex("QUOTED_STATUS_ID")));
                }
                res.setGone(gone);
            }

            return res.build();
        } catch (NumberFormatException e) {
            logger.w("Failed to parse a number in "+res+" cursor:"+cursor, e);
            return null;
        } catch (IllegalStateException e) {
            logger.w("Failed to get item in "+res+" cursor:"+cursor, e);
            return null;
        } finally {
            factory.freeBuilder(res);
        }
    }

    /**
     * Empty or null values are stored as a single space, because SENDER, USERNAME, DEST, SOURCE
     * and TEXT are NOT NULL; IN_REPLY_TO uses it too.
     */
    private static void putOrBlank(ContentValues cv, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            cv.put(key, value);
        } else {
            cv.put(key, " ");
        }
    }

    /**
     * Removing the key makes an insert use the column default and makes an update leave the stored
     * value alone. Example: replacing a row with an empty PIC keeps the old picture.
     */
    private static void putOrRemove(ContentValues cv, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            cv.put(key, value);
        } else {
            cv.remove(key);
        }
    }

    /**
     * Every column loadTouit reads with loadDetails true, qualified with t1 because the queries
     * name the table "Touits AS t1" or "Quoted AS t1".
     */
    static final String[] touitColumns = new String[] { "t1.DEST", "t1.ID_TOUIT", "t1.MENTION", "t1.DATE", "t1._ID", "t1.SENDER",
            "t1.USERNAME", "t1.SOURCE", "t1.TEXT", "t1.PIC", "t1.PIC_RT",
            "t1.COLORLINK", "t1.PROTECTED", "t1.GEO_LONG", "t1.GEO_LAT",
            "t1.REPLYTO", "t1.SPANS", "t1.RT_SCREEN", "t1.RT_NAME",
            "t1.GEO_NAME", "t1.PEER_SCREEN", "t1.PEER_NAME", "t1.HOT",
            "t1.FAVORITED", "t1.QUOTED_STATUS_ID", "t1.RETWEET_ID", "t1.GONE",
            "t1.IS_SENDER_VERIFIED", "t1.IS_SENDER_PROTECTED",
            "t1.DISPLAY_TEXT_RANGE_START", "t1.DISPLAY_TEXT_RANGE_END", "t1.IN_REPLY_TO", "t1.MENTIONS"};

    /**
     * Covers the columns loadTouit reads with loadDetails false, as in getLastReadTouit, where t1
     * is joined with LastRead u1.
     */
    private static final String[] lastReadColumns = new String[] { "t1.DEST", "t1.ID_TOUIT", "t1.MENTION", "t1.DATE", "t1._ID", "t1.RETWEET_ID",
            "t1.GONE", "t1.IS_SENDER_VERIFIED", "t1.IS_SENDER_PROTECTED" };

    /** Add a touit to the DB, and notify our listeners if added
     * @param touit the Touit to add
     * @param isTransient true if this touit is stored as a hot (transient) touit
     * @param isQuoted true to store it in the quoted touits table
     * @return true if added or modified, or null if no change, or false if failed
     */
    final Boolean addTouit(final TimeStampedTouit touit, boolean isTransient, boolean isQuoted) {
        // The caller must already hold the lock from startAddingTouits or startWriting, since the
        // write goes through the database field that startWriting sets.
        if (!lock.isHeldByCurrentThread()) {
            logger.e("Trying to add a touit with no lock use startAddingTouits() or getWriteLock()");
            return null;
        }
        if (touit.getId().isInvalid()) {
            logger.e("Trying to add a touit with invalid ID in the DB");
            return null;
        }
        if (touit.getSender() == null) {
            logger.e("Invalid sender "+touit);
            return null;
        }

        ContentValues cv = new ContentValues();
        cv.put("ID_TOUIT", touit.getId().getString());
        cv.put("_ID", touit.getId().getString());
        cv.put("DATE", touit.getDate());
        cv.put("MENTION", touit.getType());
        putOrBlank(cv, "SENDER", touit.getSender().getDisplayName());
        putOrBlank(cv, "USERNAME", touit.getSender().getScreenName());
        putOrRemove(cv, "PIC", touit.getSender().getPic(0));
        putOrBlank(cv, "DEST", touit.getReceiverAccount().getScreenName());
        // Extra display strings come before the text, each followed by a space. Example: extras
        // ["a", "b"] with text "hi" give "a b hi".
        final String text;
        List<String> displayText = touit.getDisplayText().extras;
        String prependedText = "";
        if (displayText != null) {
            for (String string : displayText) {
                prependedText += string + " ";
            }
            if (!android.text.TextUtils.isEmpty(prependedText))
                text = prependedText + touit.getText();
            else
                text = touit.getText();
        } else
            text = touit.getText();
        putOrBlank(cv, "TEXT", text);
        putOrBlank(cv, "SOURCE", touit.getAppSource());
        putOrRemove(cv, "SPANS", touit.getDisplayText().getSerialized());
        putOrRemove(cv, "GEO_NAME", touit.getPlace());
        GeoLocation geoLoc = touit.getGeoLocation();
        if (geoLoc != null && geoLoc.latitude != -1d && geoLoc.longitude != -1d) {
            cv.put("GEO_LAT", geoLoc.latitude);
            cv.put("GEO_LONG", geoLoc.longitude);
        }
        if (isTransient)
            cv.put("HOT", 1);
        TouitTweet touitTwitter = null;
        if (touit instanceof TouitTweet) {
            touitTwitter = (TouitTweet) touit;
            if (touitTwitter.getRetweetId() != null)
                cv.put("RETWEET_ID", touitTwitter.getRetweetId().getString());
            if (touitTwitter.getRetweeter() != null) {
                putOrRemove(cv, "RT_SCREEN", touitTwitter.getRetweeter().getScreenName());
                putOrRemove(cv, "RT_NAME", touitTwitter.getRetweeter().getDisplayName());
                putOrRemove(cv, "PIC_RT",touitTwitter.getRetweeter().getPic(0));
            }
            // The link colour is stored as six lowercase hex digits. Example: 255 gives "0000ff".
            putOrRemove(cv, "COLORLINK", String.format("%1$06x", touitTwitter.getColor_link()));
            if (touitTwitter.getReplyto() != null && !touitTwitter.getReplyto().isInvalid()) {
                cv.put("REPLYTO", touitTwitter.getReplyto().id);
                putOrBlank(cv, "IN_REPLY_TO", touitTwitter.getInreplyto());
            }
            if (touitTwitter.getMentions() != null) {
                cv.put("MENTIONS", touitTwitter.getMentions());
            }
            cv.put("PROTECTED", touitTwitter.isProtected() ? 1 : 0);

            // For direct messages the peer is the recipient, unless the recipient is the receiving
            // account itself; then it is the sender. The peer's picture replaces the sender's in
            // PIC, which loadTouit relies on.
            if (touitTwitter.getType() == 3) {
                User<TwitterNetwork> peer = touitTwitter.getDMRecipient();
                if (touitTwitter.getReceiverAccount().equals(peer))
                    peer = touitTwitter.getSender();
                if (peer != null) {
                    if (peer.getScreenName() != null)
                        cv.put("PEER_SCREEN", peer.getScreenName());
                    if (peer.getDisplayName() != null)
                        cv.put("PEER_NAME", peer.getDisplayName());
                    putOrRemove(cv, "PIC", peer.getPic(0));
                }
            }
            cv.put("FAVORITED", touitTwitter.isFavorite());
            cv.put("QUOTED_STATUS_ID", touitTwitter.getQuotedStatusId());
            cv.put("IS_SENDER_VERIFIED", touitTwitter.getSender().isVerified());
            cv.put("IS_SENDER_PROTECTED", touitTwitter.getSender().isProtected());
            cv.put("DISPLAY_TEXT_RANGE_START", touitTwitter.getDisplayTextRange().start);
            cv.put("DISPLAY_TEXT_RANGE_END", touitTwitter.getDisplayTextRange().end);
        }

        if (touit instanceof TouitFacebook) {
            cv.put("FAVORITED", ((TouitFacebook)touit).isLiked());
        }

        Boolean ret = false;
        try {
            // insertOrThrow raises SQLiteConstraintException when ID_TOUIT already exists, which
            // leads to the replace path below.
            long row = database.insertOrThrow(isQuoted ? "Quoted" : "Touits", null, cv);
            if (row != -1)
                ret = true;
            else
                ret = null; // data exists, no change -> do not notify
        } catch (SQLiteConstraintException ex) { // id already in the DB
            logger.v("constraint error on " + touit + " " + ex.getMessage());

            // check if we need to replace the old by the new data
            final String[] row = { touit.getId().getString() };

            Cursor cursor = null;
            try {
                cursor = (isQuoted ? database.query("Quoted AS t1", touitColumns, "ID_TOUIT=?",
                    row, null, null, null) :database.query( "Touits AS t1", touitColumns,
                    "ID_TOUIT=?", row, null, null, null));

                if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                    logger.w("Wrong data for the DB:" + cv, ex);
                } else if (cursor.getInt(cursor.getColumnIndex("GONE")) == 1) {
                    logger.d("Do not try to rewrite item, previously deleted by user");
                    ret = null; // do not check date / do not update
                } else {
                    // The stored row is rebuilt with the new touit's own pool, so
                    // replaceComparator compares two touits of the same class.
                    TimeStampedTouit<?> oldTouit = loadTouit(cursor, touit.getTouitPool(), true);
                    if (oldTouit == null) {
                        logger.w("Failed to read the old touit from the DB:" + cv, ex);
                    } else {
                        boolean replace = replaceComparator.compare(oldTouit, touit);
                        logger.v("replace:" + replace + " " + oldTouit + " by " + cv);
                        if (replace) {
                            logger.i(" replace touit in the DB (" + oldTouit + ") with " + touit);
                            try {
                                int rowsModified;
                                rowsModified = database.update(!isQuoted ? "Touits" : "Quoted", cv, "ID_TOUIT=?", row);
                                if (rowsModified > 0)
                                    ret = true;
                                else
                                    ret = null; // data exists, no change -> do not notify
                                logger.v(" replace rowsModified:" + rowsModified);
                            } catch (SQLException ex1) {
                                logger.e("addTouit exception for " + cv, ex1);
                                ret = false;
                            }
                        } else {
                            logger.d("Do not replace " + oldTouit + " by " + touit);
                            ret = null; // data exists, no change -> do not notify
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (SQLException ex) {
            ret = false;
            logger.e("addTouit exception for " + cv, ex);
        }

        // If another thread is waiting for the database, this commits what the batch has written
        // so far and starts a new transaction, so long batches do not block readers.
        database.yieldIfContendedSafely();

        // Only new or changed rows in Touits count toward trimming and reach touitListeners;
        // Quoted rows and unchanged rows do neither.
        if (ret == Boolean.TRUE && !isQuoted) {
            if (!isTransient)
                resetPending = true;
            SimpleArrayMap<Integer, Integer> resetCounts = touitCounts.get(touit.getReceiverAccount());
            if (resetCounts == null) {
                resetCounts = new SimpleArrayMap<>(4);
                touitCounts.put(touit.getReceiverAccount(), resetCounts);
            }
            final int typeCount = resetCounts.get(touit.getType()) == null ? 0
                    : resetCounts.get(touit.getType());
            resetCounts.put(touit.getType(), typeCount + 1);

            for (TouitListener l: touitListeners) {
                l.onTouitAdded(touit, isTransient);
            }
        }

        return ret;
    }

    /**
     * Tells every DbListener that data changed; the delete, clear and filter paths call it after
     * the lock has been released.
     */
    final void notifyChanged() {
        for (DbListener l: dbListeners) {
            l.onDbTouitDataChanged();
        }
    }

    /**
     * add a db listener, it'll receive DB modification updates<br>
     * remember to remove it when it's not used anymore!
     * @param listener the listener
     */
    @Override
    public final void addListener(final DbListener listener) {
        dbListeners.add(listener);
    }

    /**
     * remove a db listener, it wont receive DB modification updates anymore
     * @param listener the listener
     */
    @Override
    public final void removeListener(final DbListener listener) {
        dbListeners.remove(listener);
    }

    /**
     * query for the first touit in the DB which match the selection, null if none
     */
    private TimeStampedTouit queryFirstTouit(final String selection, final TouitBuilderFactory factory) {
        // Returns the newest row that matches selection, by "0, 1" limit with DATE desc, or null
        // when nothing matches or the query throws SQLException.
        Cursor cursor = null;
        TimeStampedTouit touit = null;
        try {
            cursor = helper.getReadableDatabase().query(
                    "Touits AS t1" ,
                    touitColumns, selection, null, null, null, "t1.DATE desc",
                    "0, 1");
            if (cursor.moveToNext()) {
                touit = loadTouit(cursor, factory, true);
            }
        } catch (SQLException ex) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return touit;
    }

    /**
     * Queries "offset, limit" rows, newest first, and adds each touit that loads into the
     * builder's in-memory form. Returns the row count, including rows loadTouit could not build. A
     * syntax error throws TouitQueryException; other SQLite errors and read failures return 0.
     */
    private int loadTouits(LoadedTouits.Builder builder, String selection, String[] selectionArgs, int offset, int limit,
                final TouitBuilderFactory factory) {
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(
                    "Touits AS t1", touitColumns,
                    selection, selectionArgs, null, null, "t1.DATE desc",
                    offset + ", " + limit);
            LoadedTouitsInMemory.Builder inMemoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(builder);
            while (cursor.moveToNext()) {
                final TimeStampedTouit<?> touit = loadTouit(cursor, factory, true);
                if (touit != null) {
                    inMemoryBuilder.addTouit(touit);
                }
            }
            return cursor.getCount();
        } catch (android.database.sqlite.SQLiteException ex) {
            if (ex.getMessage() != null && ex.getMessage().contains("syntax error")) {
                logger.e("getFilteredTweets syntax:" + selection + " " + Arrays.toString(selectionArgs));
                throw new TouitQueryException("getFilteredTweets syntax:" + selection + " " + Arrays.toString(selectionArgs));
            }
        } catch (NumberFormatException ex) {
            logger.e("getFilteredTweets failed to read touits", ex);
        } catch (IllegalStateException ex) {
            logger.e("getFilteredTweets failed to read touits", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return 0;
    }

    /**
     * query for a touits cursor to be loaded or a TimeStampedTouit to be built
     * @param receiver TwitterAccount receiver of the tweets
     * @param mentions type of the touits to load
     * @param limit max number of touits to query
     * @return Cursor to read the touit
     */
    public final Cursor queryTouitCursor(Account<?> receiver, int[] mentions, int limit) {
        // Joins the types with OR, then brackets them before adding the receiver. Example:
        // mentions {1, 2} for receiver "ann" give "(t1.MENTION=1 OR t1.MENTION=2) AND t1.DEST=?",
        // which appendFilters wraps again with the GONE and mute clauses.
        StringBuilder selectionBuilder = new StringBuilder(64);
        for (int mention: mentions) {
            // check if there is already an item in the selection
            if (selectionBuilder.length() != 0)
                selectionBuilder.append(" OR ");
            selectionBuilder.append("t1.MENTION=").append(mention);
        }

        String[] selectionArg = null;
        if (receiver != null) {
            if (selectionBuilder.length() == 0)
                selectionBuilder.append("t1.DEST=?");
            else
                selectionBuilder.insert(0, '(').append(") AND t1.DEST=?");

            selectionArg = new String[] { receiver.getUser().getScreenName() };
        }

        // Mute filters on users apply unless the first type is 3 (direct messages); an empty
        // mentions array throws here. The caller owns the returned cursor and must close it.
        appendFilters(selectionBuilder, mentions[0] != 3);

        return helper.getReadableDatabase().query("Touits AS t1",
                touitColumns, selectionBuilder.toString(),
                selectionArg, null, null, "t1.DATE desc", Integer.toString(limit));
    }

    /**
     * @param peer peer to request DM with, leave null to get all the peers
     */
    @Override
    public final void bindLoader(CursorLoader loader, int[] mentions, Account receiver, TouitList.SortOrder sortorder, boolean isGrouping, User peer) {
        String[] selectionArg = null;

        // Grouping is passed to TouitsProvider through URI parameters (group by PEER_SCREEN, with
        // unread counts), not through the selection.
        if (isGrouping) {
            loader.setUri(TouitsProvider.CONTENT_URI.buildUpon()
                    .appendQueryParameter(
                            "groupby", "PEER_SCREEN")
                    .appendQueryParameter("withUnread", "1")
                    .build());
        } else {
            loader.setUri(TouitsProvider.CONTENT_URI);
        }
        loader.setProjection(touitColumns);

        StringBuilder selectionBuilder = new StringBuilder(64);
        for (int mention: mentions) {
            // check if there is already an item in the selection
            if (selectionBuilder.length() != 0)
                selectionBuilder.append(" OR ");
            selectionBuilder.append("t1.MENTION=").append(mention);
        }

        if (receiver != null) {
            if (selectionBuilder.length() == 0)
                selectionBuilder.append("t1.DEST=?");
            else
                selectionBuilder.insert(0, '(').append(") AND t1.DEST=?");
            // The peer filter is applied only when a receiver is given too, and its argument comes
            // second, after the receiver's screen name.
            if (peer != null) {
                selectionBuilder.append(" AND t1.PEER_SCREEN=?");
                selectionArg = new String[] { receiver.getUser().getScreenName(), peer.getScreenName() };
            } else {
                selectionArg = new String[] { receiver.getUser().getScreenName() };
            }
        }

        appendFilters(selectionBuilder, mentions[0] != 3);

        // With 500 or more enabled mute filters the loader is not configured: a broadcast reports
        // it and the method returns before the selection, arguments and sort order are set.
        if (DBMutes.instance.modifyCount >= 500) {
            Touiteur t = Touiteur.appContext;
            Intent error = new Intent();
            error.setAction("DB_FILTERS_TOO_MUCH_BROADCAST");
            t.sendBroadcast(error);

            return;
        }

        loader.setSelection(selectionBuilder.toString());
        loader.setSelectionArgs(selectionArg);

        switch (sortorder) {
            case NEWER_FIRST:
                loader.setSortOrder("t1.DATE desc");
                break;
            // SORT_NONE leaves whatever sort order the loader already had.
            case SORT_NONE:
                // no set order
                break;
            default:
                loader.setSortOrder("t1.DATE asc");
                break;
        }
    }

    /** Load a page of touits for the receiver
     * @param touits LoadedTouits to receive the read touits
     * @param offset number of touits to skip
     * @param limit max number of touit to load
     * @param receiver TwitterAccount receiver of the tweets
     * @param mentions type of the touits to load
     * @return the given LoadedTouits builder
     * @throws IllegalArgumentException if mentions is empty
     */
    public final LoadedTouits.Builder loadTouitsPage(LoadedTouits.Builder touits, int offset, final int limit, Account<?> receiver, int[] mentions, TouitBuilderFactory factory) {
        // mentions must be non-empty, because mentions[0] chooses whether user mutes apply.
        if (mentions == null)
            throw new NullPointerException();

        if (mentions.length == 0)
            throw new IllegalArgumentException();

        try {
            StringBuilder selectionBuilder = new StringBuilder(64);
            for (int mention: mentions) {
                // check if there is already an item in the selection
                if (selectionBuilder.length() == 0)
                    selectionBuilder.append("t1.MENTION=");
                else
                    selectionBuilder.append(" OR t1.MENTION=");
                selectionBuilder.append(mention);
            }

            String[] selectionArg = null;
            if (receiver != null) {
                if (selectionBuilder.length() == 0)
                    selectionBuilder.append("t1.DEST=?");
                else
                    selectionBuilder.insert(0, '(').append(") AND t1.DEST=?");
                selectionArg = new String[] { receiver.getUser().getScreenName() };
            }

            appendFilters(selectionBuilder, mentions[0] != 3);

            loadTouits(touits, selectionBuilder.toString(), selectionArg, offset, limit, factory);

        } catch (OutOfMemoryError e) {
            logger.w("cannot load " + limit + " touits", e);

            ImageLoaderInit.initImageLoader();
        }

        return touits;
    }

    /** get a touit from the database
     * @return the Touit or null if not found or not enough memory
     */
    @Override
    public final TimeStampedTouit getTouit(final TouitId id) {
        return getTouitFromTable(id, false);
    }

    /**
     * get a touit from the database
     *
     * @return the Touit or null if not found or not enough memory
     */
    public final TimeStampedTouit getTouitFromTable(final TouitId id, boolean isQuoted) {
        TimeStampedTouit item = null;
        try {
            final Cursor cursor = helper.getReadableDatabase().query(
                    isQuoted ? "Quoted AS t1" : "Touits AS t1", touitColumns,
                    "ID_TOUIT=?", new String[] { id.getString() }, null,
                    null, null, null);
            try {
                if (cursor.moveToNext()) {
                    if (id instanceof TweetId)
                        item = loadTouit(cursor, new TwitterTouitPool(), true);
                    if (id instanceof FacebookId)
                        item = loadTouit(cursor, new FacebookTouitPool(), true);
                }
            } catch (SQLException e) {
            } finally {
                cursor.close();
            }
        } catch (IllegalStateException e) {
            // impossible to parse the column to create the touit, ignore
            logger.w("fail to read touit id"+id, e);
        } catch (NumberFormatException e) {
            // impossible to parse an int in a column, ignore
            logger.w("fail to read touit id"+id, e);
        } catch (OutOfMemoryError e) {
            logger.w("fail to read touit id"+id, e);
            ImageLoaderInit.initImageLoader();
        }

        return item;
    }

    /**
     * retrieve the last tweet from all the accounts of this database
     * @return the TouitTweet or null if none found
     */
    public final TouitTweet getLastTweet() {
        // Newest row of any type except 3, 6 and 7, across all accounts, skipping GONE rows.
        try {
            return (TouitTweet) queryFirstTouit(
                    "t1.MENTION!=3 AND t1.MENTION!=6 AND t1.MENTION!=7 AND t1.GONE!=1",
                    new TwitterTouitPool());
        } catch (IllegalStateException e) {
            logger.w("fail to read tweets", e);
        } catch (NumberFormatException e) {
            logger.w("fail to read tweets", e);
        } catch (OutOfMemoryError e) {
            logger.w("fail to read tweets", e);
            ImageLoaderInit.initImageLoader();
        }
        return null;
    }

    /**
     * retrieve the last direct message from all the accounts of this database
     * @return the TouitTweet or null if none found
     */
    public final TouitTweet getLastMessage() {
        try {
            return (TouitTweet) queryFirstTouit("t1.MENTION=3 AND t1.GONE!=1",
                    new TwitterTouitPool());
        } catch (IllegalStateException e) {
            logger.w("fail to read messages", e);
        } catch (NumberFormatException e) {
            logger.w("fail to read messages", e);
        } catch (OutOfMemoryError e) {
            logger.w("fail to read messages", e);
            ImageLoaderInit.initImageLoader();
        }
        return null;
    }

    /**
     * Returns a stored direct message only for a TweetId; GONE rows and other id types give null.
     */
    public final TouitTweet getMessageById(final TouitId id) {
        try {
            final Cursor cursor = helper.getReadableDatabase().query(
                    "Touits AS t1", touitColumns, "t1.MENTION=3 AND t1.GONE!=1 AND ID_TOUIT=?",
                    new String[] { id.getString() }, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    if (id instanceof TweetId)
                        return (TouitTweet) loadTouit(cursor, new TwitterTouitPool(), true);
                }
            } catch (SQLException e) {
            } finally {
                cursor.close();
            }
        } catch (IllegalStateException e) {
            // impossible to parse the column to create the touit, ignore
            logger.w("fail to read touit id"+id, e);
        } catch (NumberFormatException e) {
            // impossible to parse an int in a column, ignore
            logger.w("fail to read touit id"+id, e);
        } catch (OutOfMemoryError e) {
            logger.w("fail to read touit id"+id, e);
            ImageLoaderInit.initImageLoader();
        }
        return null;
    }

    /**
     * retrieve the last mention from all the accounts of this database
     * @return the TouitTweet or null if none found
     */
    public final TouitTweet getLastMention() {
        try {
            return (TouitTweet) queryFirstTouit("t1.MENTION=2 AND t1.GONE!=1",
                    new TwitterTouitPool());
        } catch (IllegalStateException e) {
            logger.w("fail to read mentions", e);
        } catch (NumberFormatException e) {
            logger.w("fail to read mentions", e);
        } catch (OutOfMemoryError e) {
            logger.w("fail to read mentions", e);
            ImageLoaderInit.initImageLoader();
        }
        return null;
    }

    /**
     * load a group of tweets belonging to the same conversation
     * @param touits builder receiving the loaded tweets
     * @param maxTouitsToLoad max number of tweets in the builder
     * @param startFromThisTweet the tweet to start the reply chain from
     */
    public final void loadThread(LoadedTouits.Builder touits, int maxTouitsToLoad, TweetId startFromThisTweet) {
        // don't need to load more items externally, we load it from replyTo
        touits.setHasMore(false);

        TwitterTouitPool factory = new TwitterTouitPool();

        LoadedTouitsInMemory.Builder inMemoryBuilder = TouitListThreadedPagedInMemory.getInMemoryBuilder(touits);

        TweetId nextId = startFromThisTweet;
        while (nextId != null && !nextId.isInvalid() && maxTouitsToLoad > touits.size()) {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("ID_TOUIT=?");

            // Passing false applies only the app, text and retweet mutes, not the user mutes.
            appendFilters(selectionBuilder, false);

            final Cursor cursor = helper.getReadableDatabase().query("Touits AS t1",
                    touitColumns, selectionBuilder.toString(),
                    new String[] { nextId.getString() }, null, null,
                    null, null);
            try {
                if (!cursor.moveToFirst()) {
                    // tweet not found in the DB
                    nextId = null;
                } else {
                    // create the next news
                    TouitTweet item = (TouitTweet) loadTouit(cursor, factory, true);
                    if (item != null) {
                        inMemoryBuilder.addTouit(item);
                        nextId = item.getReplyto();
                    } else {
                        nextId = null;
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /** Get the newest tweet available in a timeline / messages
     * @param account the TwitterAccount to check
     * @param mention type of the touit to check
     * @return the TimeStampedTouit or null if none found
     */
    public final <N> TimeStampedTouit<N> getNewestTouit(Account<N> account, int mention) {
        // Only persistent rows (HOT=0) count, and rows whose USERNAME equals the account's user
        // name without its first character are left out.
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("t1.HOT=0 AND t1.MENTION=").append(mention)
                .append(" AND t1.DEST=? AND USERNAME != ?");

        String[] selectionArg = new String[] { account.getUser().getScreenName(),
                account.getUser().getUserName().substring(1) };

        Cursor cursor = null;
        try {
            // SQLite fills the plain columns next to MAX(t1.DATE) from the row that holds the
            // maximum, so column 0 is that row's id and column 2 its retweet id.
            cursor = helper.getReadableDatabase().query(
                    "Touits AS t1",
                    new String[] { "t1.ID_TOUIT, MAX(t1.DATE), t1.RETWEET_ID, t1.FAVORITED" },
                    selectionBuilder.toString(), selectionArg, null, null, null);

            if (cursor.moveToFirst()) {
                TimeStampedTouit.Builder builder;
                if (account instanceof FacebookAccount) {
                    builder = new TouitFacebook.Builder((User) account.getUser(), mention, cursor.getString(0), cursor.getLong(1));
                    ((TouitFacebook.Builder)builder).setFavorited(cursor.getInt(3)!=0);
                } else { // assume Twitter
                    builder = new TouitTweet.Builder((User) account.getUser(), mention, cursor.getLong(0));
                    long retweetId = cursor.getLong(2);
                    // A RETWEET_ID of 0 means the newest row is not a retweet.
                    if (0 != retweetId)
                        ((TouitTweet.Builder) builder).setRetweetId(retweetId);
                }
                builder.setCreateDate(cursor.getLong(1));
                final TimeStampedTouit ret = builder.build();
                logger.v("getNewest for "+account+" type:"+mention+"="+ret);
                return ret;
            }
        } catch (android.database.sqlite.SQLiteException ex) {
            if (ex.getMessage() != null && ex.getMessage().contains("syntax error")) {
                logger.e("getNewestId syntax:" + selectionBuilder.toString() + " " + Arrays.toString(selectionArg));
                throw new TouitQueryException("getNewestId syntax:" + selectionBuilder.toString() + " " + Arrays.toString(selectionArg));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        logger.d("Could not find the newest "+mention+" with "+selectionBuilder+" params:"+ Arrays.toString(selectionArg));
        return null;
    }

    /**
     * Always wraps the existing clause in brackets and adds "AND t1.GONE!=1", then ANDs on the
     * filter fragments. With muteOthers false only textFilter is added. When muteMentions is true,
     * type 2 rows bypass the user filter and the SOURCE filter is left out. Example: user filter
     * "t1.USERNAME NOT LIKE 'bob'" with muteMentions false turns "X" into "(X) AND t1.GONE!=1 AND
     * t1.USERNAME NOT LIKE 'bob' AND t1.SOURCE NOT LIKE 'bob'".
     */
    private void appendFilters(StringBuilder builder, final boolean muteOthers) {
        StringBuilder selection = new StringBuilder(64);
        try {
            if (!TextUtils.isEmpty(textFilter)) {
                selection.append(textFilter);
            }
            if (muteOthers) {
                if (!TextUtils.isEmpty(userFilter)) {
                    if (selection.length() != 0)
                        selection.append(" AND "); // append 'AND'
                    if (muteMentions) {
                        selection.append(" (t1.MENTION=").append(2).append(" OR (");
                    }
                    selection.append(userFilter);
                    if (muteMentions) {
                        selection.append("))");
                    }
                }
                if (!muteMentions) {
                    if (!TextUtils.isEmpty(userMentionFilter)) {
                        if (selection.length() != 0)
                            selection.append(" AND "); // append 'AND'
                        selection.append(userMentionFilter);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            OutOfMemoryError e2 = new OutOfMemoryError("stringbuilder too big ? " + selection.length());
            e2.initCause(e);
            throw e2;
        }

        builder.insert(0, '(').append(") AND t1.GONE!=1");
        if (selection.length() != 0) {
            builder.append(" AND ").append(selection);
        }
    }

    /**
     * Sets GONE on the touit and on any row whose RETWEET_ID equals its id, so retweets of it are
     * hidden too. Commits only when a row changed, and notifies listeners after the lock is
     * released.
     */
    public final boolean markGone(TouitId touit) {
        boolean deleted = false;
        startWriting();
        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues(1);
            cv.put("GONE", 1);
            int updated = db.update("Touits", cv, "ID_TOUIT=? OR RETWEET_ID=?", new String[] { touit.getString(), touit.getString() });
            deleted = (updated > 0);

            if (deleted)
                db.setTransactionSuccessful();
        } finally {
            endWriting();
        }
        if (deleted) {
            for (DbListener l: dbListeners) {
                l.onDbTouitRemoved(touit);
            }
        }
        return deleted;
    }

    /** Remove touits from the database for a user
     * @param user Account
     */
    public final void deleteTouitsFor(final User<?> user) {
        (new Thread() {
            public void run() {
                startWriting();
                final SQLiteDatabase db = helper.getWritableDatabase();
                // delete all touits on the account's timelines
                int nbDeleted = 0;
                try {
                    nbDeleted = db.delete("Touits", "DEST=?", new String[] { user.getScreenName() });
                    db.setTransactionSuccessful();
                } finally {
                    endWriting();
                    if (nbDeleted>0)
                        notifyChanged();
                }
            }
        }).start();
    }

    /**
     * Stores the peer of a direct message, so the conversation keeps its name without a reload.
     * @param touit the direct message
     * @param peer the other side of the conversation
     */
    public final void saveDmUser(final TouitTweet touit, final User<?> peer) {
        if (touit == null || peer == null)
            return;
        startWriting();
        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("PEER_SCREEN", peer.getScreenName());
            cv.put("PEER_NAME", peer.getDisplayName());
            db.update("Touits", cv, "ID_TOUIT=?", new String[] { touit.getId().getString() });
            db.setTransactionSuccessful();
        } finally {
            // the list that called this is reading these rows, so no change is announced
            endWriting();
        }
    }

    /** Remove touits from the database for an author
     * @param user the author
     * @return true if some touit were removed
     */
    public final boolean deleteTouitsByAuthor(final User user) {
        int nbDeleted = 0;

        startWriting();
        final SQLiteDatabase db = helper.getWritableDatabase();
        // delete all touits written by this user
        try {
            nbDeleted = db.delete("Touits", "USERNAME=?", new String[] { user.getScreenName() });
            db.setTransactionSuccessful();
        } finally {
            endWriting();
            if (nbDeleted>0)
                notifyChanged();
        }

        return nbDeleted != 0;
    }

    /**
     * clear the database cache
     * @return true if data were deleted
     */
    public final boolean clearCache() {
        logger.d("Clearing Touits cache");

        startWriting();
        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // delete all touits
            db.delete("Touits", null, null);
            db.delete("Quoted", null, null);
            db.setTransactionSuccessful();
        } finally {
            endWriting();
        }
        notifyChanged();
        return true;
    }

    /**
     * Writes the retweet fields held by oldTouit to its row, or blank strings and "0" when it has
     * none, then reads the row back while the lock is still held. The return inside try still
     * passes through the finally block, whose endWriting commits. Any error other than
     * SQLException returns null.
     */
    public final TouitTweet markUnretweeted(TouitTweet oldTouit) {
        final String[] row = new String[] { oldTouit.getId().getString() };

        startWriting();
        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("RETWEET_ID", oldTouit.getRetweetId() != null ? oldTouit.getRetweetId().getString() : "0");
            if (oldTouit.getRetweeter() != null) {
                putOrRemove(cv, "RT_SCREEN", oldTouit.getRetweeter().getScreenName());
                putOrRemove(cv, "RT_NAME", oldTouit.getRetweeter().getDisplayName());
                putOrRemove(cv, "PIC_RT",oldTouit.getRetweeter().getPic(0));
            } else {
                cv.put("RT_SCREEN", "");
                cv.put("RT_NAME", "");
                cv.put("PIC_RT", "");
            }
            db.update("Touits", cv, "ID_TOUIT=?", row);
            db.setTransactionSuccessful();

            // create the new touit for the Touit destroyed
            return (TouitTweet) getTouitFromTable(oldTouit.getId(), false);
        } catch (SQLException ex) {
            logger.e("setStatusUnRetweeted Exception: " + ex.getMessage(), ex);
        } catch (Throwable t) {
            return null;
        } finally {
            endWriting();
        }
        return null;
    }

    /** mark a touit as retweeted by the receiver
     * @param oldTouit the touit holding the retweet data
     * @param newTouit the id of the touit to update
     */
    public final TouitTweet markRetweeted(TouitTweet oldTouit, TweetId newTouit) {
        // oldTouit must carry a retweeter, and a retweet id unless it is our own, because both are
        // read before the lock is taken.
        ContentValues cv = new ContentValues(4);
        if (!oldTouit.isOurOwn())
            cv.put("RETWEET_ID", oldTouit.getRetweetId().getString());
        putOrRemove(cv, "RT_SCREEN", oldTouit.getRetweeter().getScreenName());
        putOrRemove(cv, "RT_NAME", oldTouit.getRetweeter().getDisplayName());
        putOrRemove(cv, "PIC_RT", oldTouit.getRetweeter().getPic(0));
        final String[] row = new String[] { newTouit.getString() };

        startWriting();
        final SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.update("Touits", cv, "ID_TOUIT=?", row);
            db.setTransactionSuccessful();

            return (TouitTweet) getTouitFromTable(newTouit, false);
        } catch (SQLException ex) {
            logger.e("setStatusRetweeted Exception: " + ex.getMessage(), ex);
        } catch (Throwable t) {
            return null;
        } finally {
            endWriting();
        }

        return null;
    }

    /**
     * Runs on the serial executor, so async adds happen one at a time in the order they were
     * submitted. Each is stored as transient (HOT=1) and committed only when addTouit reports a
     * new or changed row; these rows stay HOT until a later resetHotTouits clears them.
     */
    public final void addTouitAsync(final TimeStampedTouit<?> touit, final boolean isQuoted) {
        AsyncTaskExecutor.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                startWriting();
                final SQLiteDatabase db = helper.getWritableDatabase();
                try {
                    final Boolean ret = addTouit(touit, true, isQuoted);
                    if (ret!=null && ret)
                        db.setTransactionSuccessful();
                } finally {
                    endWriting();
                }
            }
        });
    }

    /**
     * get the date of the limit-th newest touit of a type for an account
     * @param type type of the touits
     * @param limit position of the touit to read
     * @param screenName screen name of the receiving account
     * @return the date found or -1 if none
     */
    private long getDateAt(final int type, final int limit, final String screenName) {
        long dateAt = -1;
        try {
            // select the oldest touit to keep
            final Cursor result = helper.getReadableDatabase().query(
                    "Touits", new String[] { "DATE" },
                    "DEST=? AND MENTION=?",
                    new String[] { screenName, String.valueOf(type) },
                    null, null, "DATE desc", limit+", 1");
            try {
                if (result.moveToNext())
                    dateAt = result.getLong(0);
            } finally {
                result.close();
            }
        } catch (Throwable e) {
        }

        return dateAt;
    }

    /**
     * Returns null for any network class other than TwitterNetwork and FacebookNetwork.
     */
    @Override
    public final IdReader createIdReader(Class networkClass, final Cursor cursor) {
        if (networkClass == TwitterNetwork.class) {
            return new TweetIdReader(cursor);
        }
        if (networkClass == FacebookNetwork.class) {
            return new FacebookTouitIdReader(cursor);
        }
        return null;
    }

    /**
     * Reads ID_TOUIT, the id loadTouit gives the touit (a retweet's RETWEET_ID is the retweeted
     * tweet's). A cursor without the column gives INVALID_VALUE.
     */
    public static final class TweetIdReader implements IdReader {
        /**
         * Found once in the constructor's cursor, so readId must be given cursors with the same
         * column layout.
         */
        protected final int idColumn;

        @Override
        public final TouitId readId(final Cursor cursor) {
            return parseTweetId(cursor);
        }

        public TweetIdReader(final Cursor cursor) {
            this.idColumn = cursor.getColumnIndex("ID_TOUIT");
        }

        private TweetId parseTweetId(final Cursor cursor) {
            try {
                if (idColumn != -1)
                    return TweetId.fromId(cursor.getLong(idColumn));
            } catch (CursorIndexOutOfBoundsException e) {
                return TweetId.INVALID_VALUE;
            }
            return TweetId.INVALID_VALUE;
        }
    }

    /**
     * Rebuilds a FacebookId from ID_TOUIT and DATE; both column indexes are found once in the
     * constructor.
     */
    public static final class FacebookTouitIdReader implements IdReader {
        protected final int dateColumn;
        protected final int idColumn;

        @Override
        public final TouitId readId(final Cursor cursor) {
            return FacebookId.fromString(cursor.getString(idColumn), cursor.getLong(dateColumn));
        }

        public FacebookTouitIdReader(final Cursor cursor) {
            this.dateColumn = cursor.getColumnIndex("DATE");
            this.idColumn = cursor.getColumnIndex("ID_TOUIT");
        }
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, b);
        return b.append('}').toString();
    }

    /**
     * touitListeners receive these: onTouitAdded from addTouit for each new or changed Touits row,
     * and onHotReset at the end of each resetHotTouits.
     */
    public interface TouitListener {
        void onTouitAdded(TimeStampedTouit<?> touit, boolean isTransient);

        void onHotReset(boolean success);
    }

    /**
     * SQL fragments built by onMemoryDbChanged and read by appendFilters; each is null when it has
     * no enabled filter. userMentionFilter matches SOURCE against the same names as userFilter.
     */
    private String userFilter = null;
    private String userMentionFilter = null;
    private String textFilter = null;
    private boolean muteMentions;

    @Override
    public void onMemoryDbChanged(AsynchronousDbHelper<DBMutes.TouitFilter, ?> helper) {
        if (!helper.isDataLoaded()) {
            return;
        }
        DBMutes.instance.modifyCount = 0;
        
        StringBuilder newTextFilter = new StringBuilder();
        
        StringBuilder newUserFilter = new StringBuilder();
        StringBuilder newUserMentionFilter = new StringBuilder();
        
        for (DBMutes.TouitFilter f: DBMutes.instance.getFiltersOfType(DBMutes.FilterType.FILTER_APP)) {
            if (f.enabled) {
                DBMutes.instance.modifyCount++;
                if (newTextFilter.length() != 0)
                    newTextFilter.append(" AND ");
                // Single quotes are doubled so the filter stays one SQL literal. Example: o'neil
                // becomes 'o''neil'. App and user filters compare whole values with LIKE; text
                // filters are wrapped in % to match anywhere.
                newTextFilter.append("t1.SOURCE NOT LIKE '").append(f.text.replace("'", "''")).append("'");
            }
        }
        for (DBMutes.TouitFilter f: DBMutes.instance.getFiltersOfType(DBMutes.FilterType.FILTER_USER)) {
            if (f.enabled) {
                DBMutes.instance.modifyCount++;
                String name = f.text.replace("'", "''");
                if (newUserFilter.length() != 0)
                    newUserFilter.append(" AND ");
                newUserFilter.append("t1.USERNAME NOT LIKE '").append(name).append("'");
                if (newUserMentionFilter.length() != 0)
                    newUserMentionFilter.append(" AND ");
                newUserMentionFilter.append("t1.SOURCE NOT LIKE '").append(name).append("'");
            }
        }
        for (DBMutes.TouitFilter f: DBMutes.instance.getFiltersOfType(DBMutes.FilterType.FILTER_TEXT)) {
            if (f.enabled) {
                DBMutes.instance.modifyCount++;
                if (newTextFilter.length() != 0)
                    newTextFilter.append(" AND ");
                newTextFilter.append("t1.TEXT NOT LIKE '%").append(f.text.replace("'", "''")).append("%'");
            }
        }
        for (DBMutes.TouitFilter f: DBMutes.instance.getFiltersOfType(DBMutes.FilterType.FILTER_RETWEET)) {
            if (f.enabled) {
                DBMutes.instance.modifyCount++;
                if (newTextFilter.length() != 0)
                    newTextFilter.append(" AND ");
                // Rows without a retweeter have a null RT_SCREEN, which is let through explicitly,
                // because NOT LIKE on null does not evaluate to true.
                newTextFilter.append("(t1.RT_SCREEN IS NULL OR t1.RT_SCREEN NOT LIKE '").append(f.text.replace("'", "''")).append("')");
            }
        }
        
        boolean needToNotify = false;
        if (!newTextFilter.toString().equalsIgnoreCase(textFilter)) {
            logger.i("text filter changed from "+textFilter+" to "+newTextFilter);
            
            // An all-blank fragment becomes null; listeners are notified only if a filter was
            // there before.
            if (newTextFilter.toString().trim().length() == 0) {
                needToNotify |= !TextUtils.isEmpty(textFilter);
                textFilter = null;
            } else {
                textFilter = newTextFilter.toString();
                needToNotify = true;
            }
        }
        if (!newUserFilter.toString().equalsIgnoreCase(userFilter)) {
            logger.i("user filter changed from "+userFilter+" to "+newUserFilter);
            
            if (newUserFilter.toString().trim().length() == 0) {
                needToNotify |= !TextUtils.isEmpty(userFilter);
                userFilter = null;
            } else {
                userFilter = newUserFilter.toString();
                needToNotify = true;
            }
        }
        if (!newUserMentionFilter.toString().equalsIgnoreCase(userMentionFilter)) {
            logger.i("usermention filter changed from "+userMentionFilter+" to "+newUserMentionFilter);
            
            if (newUserMentionFilter.toString().trim().length() == 0) {
                needToNotify |= !TextUtils.isEmpty(userMentionFilter);
                userMentionFilter = null;
            } else {
                userMentionFilter = newUserMentionFilter.toString();
                needToNotify = true;
            }
        }

        if (needToNotify) {
            notifyChanged();
        }
    }

    @Override
    public <K extends FontScale.PreferenceKey> void onPreferenceChanged(FontScale<K> fontscale, K key) {
        if (key == UserPreferences.showMuteMentions) {
            muteMentions = fontscale.getBoolean(key);
            // recompute the filter
            onMemoryDbChanged(DBMutes.instance);
        }
    }
    /** Count the number of touits in the DB after a date for an account
     * @param account the TwitterAccount to check
     * @param mention type of the touit to check
     * @param current the date reference
     * @return the number of touits found between the give date and now
     */
    public final int countTouitsSince(Account<?> account, int mention, TimeStampedTouit<?> current) {
        StringBuilder selectionBuilder = new StringBuilder(64);
        selectionBuilder.append("MENTION=? AND DEST=? AND DATE>? AND USERNAME != ?");

        String[] selectionArg = new String[] { Integer.toString(mention), account.getUser().getScreenName(),
                Long.toString(current.getDate()), account.getUser().getScreenName() };

        appendFilters(selectionBuilder, mention != 3);

        Cursor cursor = helper.getReadableDatabase().query(
                "Touits AS t1",
                new String[] { "COUNT(t1.ID_TOUIT)" },
                selectionBuilder.toString(), selectionArg, null, null,
                "t1.DATE asc", null);

        int count = 0;
        try {
            if (cursor.moveToNext()) {
                count = (int) cursor.getLong(0);
            }
        } catch (SQLException e) {
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Counts unread direct messages (type 3): rows with no LastRead row for their (DEST, MENTION,
     * PEER_SCREEN), or with an ID_TOUIT above the last read id. With no receiver it covers every
     * account and leaves out messages written by any registered TwitterAccount. Without GROUP BY
     * the query returns one row, and COUNTER is read from it.
     */
    public final int countUnread(final Account receiver) {
        StringBuilder selectionBuilder = new StringBuilder(64);
        String[] selectionArg = null;

        if (null == receiver) {
            selectionBuilder.append("t1.MENTION=?");
            // Each account's user name minus its first character is put inline as a literal,
            // because the argument array holds only the type.
            for (TwitterAccount twitterAccount : AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class)) {
                selectionBuilder.append(" AND USERNAME != '")
                        .append(twitterAccount.getUser().getUserName().substring(1)).append('\'');
            }
            selectionArg = new String[] { Integer.toString(3) };
        } else {
            selectionBuilder.append("t1.MENTION=? AND t1.DEST=? AND USERNAME != ?");
            selectionArg = new String[] { Integer.toString(3), receiver.getUser().getScreenName(),
                    receiver.getUser().getUserName().substring(1) };
        }

        selectionBuilder.append(" AND (LASTREAD_ID IS NULL OR t1.ID_TOUIT > LASTREAD_ID)");

        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        for (int i=0 ; i<touitColumns.length ; ++i) {
            if (i != 0)
                query.append(',');
            query.append(touitColumns[i]);
        }
        query.append(", t1.PEER_SCREEN")
                .append(", COUNT(t1.ID_TOUIT) AS COUNTER")
                .append(", u1.ID_TOUIT AS ").append("LASTREAD_ID")
                .append(" FROM ").append("Touits AS t1")
                .append("\n LEFT OUTER JOIN ").append("LastRead").append(" AS u1")
                .append("\n   ON u1.DEST=t1.DEST AND u1.MENTION=t1.MENTION AND u1.PEER_SCREEN=t1.PEER_SCREEN\n");

        appendFilters(selectionBuilder, false);
        if (!TextUtils.isEmpty(selectionBuilder))
            query.append(" WHERE ").append(selectionBuilder);

        int count = 0;
        Cursor cursor = null;
        try {
            cursor = helper.getWritableDatabase().rawQuery(query.toString(), selectionArg);
            if (cursor.moveToFirst()) {
                count = (int) cursor.getLong(cursor.getColumnIndex("COUNTER"));
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * Upserts the last read id for (DEST, MENTION, PEER_SCREEN); CONFLICT_REPLACE overwrites an
     * older entry. A null peer is stored as an empty PEER_SCREEN, which is the key
     * non-conversation lists use.
     */
    public final <N> void markRead(TimeStampedTouit<N> touit, User<N> peer) {
        if (touit == null)
            throw new IllegalArgumentException();

        startWriting();
        try {
            ContentValues values = new ContentValues(4);
            values.put("ID_TOUIT", touit.getId().getString());
            values.put("DEST", touit.getReceiverAccount().getScreenName());
            values.put("MENTION", touit.getType());
            if (peer == null)
                values.put("PEER_SCREEN", "");
            else
                values.put("PEER_SCREEN", peer.getScreenName());
            database.insertWithOnConflict("LastRead", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            database.setTransactionSuccessful();
        } finally {
            endWriting();
        }
    }

    /** Check if a touit is in the cache of the app,
     * it doesn't check if that touit is still accessible from the internet */
    public final boolean isMissing(final TimeStampedTouit touit) {
        // if we do not have the account anymore, do not add the touit
        Account account = AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount());
        if (account == null)
            return false;

        // do not re-add the touit into the DB if it is already there
        return (getTouitFromTable(touit.getId(), false) == null);
    }

    /**
     * Joins LastRead with Touits on the peer and receiver. The touit is loaded with loadDetails
     * false, so it carries only id, type, date, receiver and retweet id. Returns null when no last
     * read row matches; peer must not be null.
     */
    public final <N> TimeStampedTouit<N> getLastReadTouit(Account<N> receiver, User<N> peer) {
        Cursor lastread = helper.getReadableDatabase().query(true, "Touits AS t1, LastRead AS u1",
                lastReadColumns,
                "u1.PEER_SCREEN=? AND u1.DEST=? AND u1.ID_TOUIT=t1.ID_TOUIT",
                new String[] { peer.getScreenName(), receiver.getUser().getScreenName() },
                null, null, null, null);
        try {
            if (lastread.moveToFirst()) {

                TouitBuilderFactory factory = null;
                if (receiver.getUser().getNetworkClass() == TwitterNetwork.class) {
                    factory = new TwitterTouitPool();
                } else if (receiver.getUser().getNetworkClass() == FacebookNetwork.class) {
                    factory = new FacebookTouitPool();
                }

                return (TimeStampedTouit<N>) loadTouit(lastread, factory, false);
            }
        } finally {
            lastread.close();
        }
        return null;
    }
}
