/*
 * Keeps the user's mute filters in an in-memory list backed by a SQLite table, and acts as a touit
 * filter whose accept returns true when a touit matches an enabled filter. Filters are added,
 * replaced, removed and read under mDataLock. When the loaded list is empty, disabled default app
 * and text filters are seeded. Retweet mutes are refreshed from the Twitter no-retweet id list,
 * looked up in batches of 100 users. Readers wait for the asynchronous load first: accept and
 * isRetweetMuted do this themselves.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import co.tophe.HttpException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitFilters;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;

import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.InMemoryDbArrayList;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

/**
 * singleton class to match tweets with user mutes<br/>
 * DBMutes does NOT check the mode (search, home...) before giving the answer<br/>
 * DBMutes does NOT check the account to which the tweets belongs, if the mutes are for multiple accounts
 */
public final class DBMutes extends InMemoryDbArrayList<DBMutes.TouitFilter> implements TouitFilters.Filter {

    /**
     * Each type is stored by its ordinal, both in the TYPE column and in parcels, so the order of
     * these constants has to stay as it is.
     */
    public enum FilterType {
        FILTER_TEXT, FILTER_USER, FILTER_APP, FILTER_RETWEET
    }

    /**
     * The text is what the user entered, trimmed and cut after any '@' for user and retweet types.
     * The pattern is its lowercase form with every '%' removed, and it is what matching and
     * equality use.
     */
    static class TouitFilter implements Parcelable, Comparable<TouitFilter> {
        final String text;
        final String pattern;
        final FilterType type;
        boolean enabled;
        boolean sync;

        TouitFilter(String patternText, FilterType type) {
            // New filters start enabled, and only user and retweet filters start synced.
            this(patternText, type, true, type == FilterType.FILTER_USER || type == FilterType.FILTER_RETWEET);
        }

        TouitFilter(String patternText, FilterType type, boolean enabled, boolean sync) {
            // user and retweet filters only keep what follows the @
            if ((type == FilterType.FILTER_USER || type == FilterType.FILTER_RETWEET) && patternText.contains("@")) {
                // Keeps what follows the first '@', so "@Bob" becomes "Bob" and "a@b" becomes "b".
                this.text = patternText.substring((patternText.indexOf("@")+1));
            } else {
                this.text = patternText;
            }
            if (StringUtils.stringToLowercase(this.text)==null) {
                PlumeLog.logWtf(DBMutes.class, "pattern won't lower case:" + patternText, new IllegalStateException());
                this.pattern = "";
            } else {
                // For example, "Twitter for %" gives the pattern "twitter for ", which accept then
                // finds as a substring of any app source that contains it.
                this.pattern = StringUtils.stringToLowercase(this.text).replace("%", "");
            }
            this.enabled = enabled;
            this.type = type;
            this.sync = sync;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: text, type ordinal,
         * enabled, pattern and sync.
         */
        protected TouitFilter(Parcel in) {
            text = in.readString();
            type = FilterType.values()[in.readInt()];
            enabled = in.readByte() != 0;
            pattern = in.readString();
            sync = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(type.ordinal());
            dest.writeByte((byte) (enabled ? 1 : 0));
            dest.writeString(pattern);
            dest.writeByte((byte) (sync ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<TouitFilter> CREATOR = new Creator<TouitFilter>() {
            @Override
            public TouitFilter createFromParcel(Parcel in) {
                return new TouitFilter(in);
            }

            @Override
            public TouitFilter[] newArray(int size) {
                return new TouitFilter[size];
            }
        };

        /**
         * Returns whether the flag actually changed, so a caller can skip persisting when it did
         * not.
         */
        public boolean setEnabled(boolean enabled) {
            if (this.enabled!=enabled) {
                this.enabled=enabled;
                return true;
            }
            return false;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TouitFilter)) {
                return false;
            }

            TouitFilter that = (TouitFilter) o;

            // Two filters are equal when they have the same type and their patterns match ignoring
            // case. indexOf therefore finds "Foo" when given "foo" of the same type.
            return that.type==type && that.pattern.equalsIgnoreCase(pattern);
        }

        @Override
        public int hashCode() {
            // Hashes the type together with the lowercased text.
            return type.hashCode()*31+StringUtils.stringToLowercase(text).hashCode();
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Orders by text alone, ignoring case; the type does not affect the order.
         */
        @Override
        public int compareTo(TouitFilter another) {
            return text.compareToIgnoreCase(another.text);
        }
    }

    /**
     * Maps a filter to the TEXT, TYPE, ENABLED and SYNC columns. The pattern is not stored,
     * because it is rebuilt from the text when a row is read.
     */
    @Override
    public ContentValues getValuesFromData(TouitFilter data, boolean hiddenColumn)
            throws RuntimeException {
        ContentValues values = new ContentValues(3);
        values.put("TEXT", data.text);
        values.put("TYPE", data.type.ordinal());
        values.put("ENABLED", data.enabled);
        values.put("SYNC", data.sync);
        return values;
    }

    /**
     * Sends removal through removeFilter, so it takes the lock and finds the stored entry by
     * filter equality.
     */
    @Override
    public boolean remove(TouitFilter data) {
        return removeFilter(data);
    }

    /**
     * addFilter creates filters enabled only while modifyCount + 1 stays below 500.
     * disableFiltersOfType and cleanInvalidFilters reset it to 0.
     */
    public long modifyCount = 0;

    /**
     * Identifies a row by TEXT and TYPE, which is the table's primary key.
     */
    private final static DatabaseElementHandler<TouitFilter> handler = new DatabaseElementHandler<TouitFilter>() {

        @Override
        public TouitFilter cursorToItem(Cursor cursor) throws InvalidDbEntry {
            // Rows go back through the constructor, so the pattern and the '@' stripping are
            // recomputed from the stored text.
            return new TouitFilter(cursor.getString(cursor.getColumnIndex("TEXT")),
                    FilterType.values()[cursor.getInt(cursor.getColumnIndex("TYPE"))],
                    cursor.getInt(cursor.getColumnIndex("ENABLED")) != 0,
                    cursor.getInt(cursor.getColumnIndex("SYNC")) != 0
            );
        }

        @Override
        public String[] getItemSelectArgs(TouitFilter item) {
            return new String[]{item.text, String.valueOf(item.type.ordinal())};
        }

        @Override
        public String getItemSelectClause(TouitFilter item) {
            return "TEXT=? AND TYPE=?";
        }
    };

    /**
     * singleton class to manage filters / mutes<br />
     * the data loading is asynchronous, it could take some time to load the data if in the UI thread<br/>
     * call {@link #beginModification()} to avoid the data to get out-of-sync<br/>
     * use {@link #waitForDataLoaded()} to make sure it is loaded before any complex operation<br />
     */
    public static final DBMutes instance = new DBMutes();

    /**
     * The database file is version 2 with a single Filters table. The upgrade path below moves
     * version 1 databases to this layout.
     */
    private DBMutes() {
        super(new SqliteDataSource(
                Touiteur.appContext,
                new SQLiteOpenHelper(Touiteur.appContext, "TouiteurMutes.sqlite", null, 2) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // The primary key on (TEXT, TYPE) allows the same text once for each
                        // filter type.
                        db.execSQL("CREATE TABLE IF NOT EXISTS Filters (" +
                                "TEXT VARCHAR not null" +
                                ", TYPE INTEGER default 0" +
                                ", ENABLED BOOLEAN default 1" +
                                ", SYNC BOOLEAN default 1" +
                                ", PRIMARY KEY (TEXT, TYPE)" +
                                ");");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        try {
                            // From version 1, the SYNC column is added and the retweet filter
                            // stored with text '0' is dropped. If either statement fails, the
                            // table is dropped and created empty, so every stored filter is lost.
                            // The finally block reports the upgrade in both cases.
                            if (oldVersion < 2) {
                                try {
                                    // add 1 column to Filter
                                    db.execSQL("ALTER TABLE Filters ADD COLUMN SYNC BOOLEAN default 1;");

                                    // drop the retweet filter stored with the text '0'
                                    db.execSQL("DELETE FROM Filters WHERE TYPE="+FilterType.FILTER_RETWEET.ordinal()+" AND TEXT='0';");
                                } catch (SQLiteException e) {
                                    PlumeLog.logError(DBMutes.class, "Can't upgrade filters DB, will re-create it");
                                    db.execSQL("DROP TABLE IF EXISTS Filters");
                                    onCreate(db);
                                }
                            }
                        } finally {
                            Touiteur.onDatabaseUpgraded();
                        }
                    }
                }, "Filters", "TouiteurMutes.sqlite", handler), "DBMutes", PlumeLog.getLogger());
        // Touiteur.logger can be null here, so the message is logged only when a logger exists.
        if (Touiteur.logger!=null)
            Touiteur.logger.d("Created new DBMutes Instance");
    }

    /**
     * IMPORTANT<br/>
     * call this method before doing operations on the data, it takes the data lock and starts a modifying transaction
     */
    public void beginModification() { this.mDataLock.lock();pushModifyingTransaction();}

    @Override
    public void finishLoadingInMemory() {
        // Defaults are seeded only when nothing was loaded, before the base class finishes the
        // load. This keeps the user's changes to the defaults from being overwritten.
        if (getList().isEmpty()) {
            addDefaults(FilterType.FILTER_APP);
            addDefaults(FilterType.FILTER_TEXT);
            addDefaults(FilterType.FILTER_USER);
        }
        super.finishLoadingInMemory();
    }

    private void addDefaults(FilterType type) {
        // Only app and text types have defaults. Every default is added disabled, because the
        // third argument of addFilter is enabled.
        if (type==FilterType.FILTER_APP) {
            addFilter(FilterType.FILTER_APP, "foursquare", false);
            addFilter(FilterType.FILTER_APP, "Twitter for %", false);
            addFilter(FilterType.FILTER_APP, "formspring%", false);
            addFilter(FilterType.FILTER_APP, "MyLikes%", false);
            addFilter(FilterType.FILTER_APP, "Gowalla", false);
            addFilter(FilterType.FILTER_APP, "Instagram", false);
            addFilter(FilterType.FILTER_APP, "Facebook", false);
            addFilter(FilterType.FILTER_APP, "ifttt", false);
            addFilter(FilterType.FILTER_APP, "apps.Facebook.com", false);
        } else if (type==FilterType.FILTER_TEXT) {
            addFilter(FilterType.FILTER_TEXT, "youtube.com/", false);
            addFilter(FilterType.FILTER_TEXT, "youtu.be/", false);
            addFilter(FilterType.FILTER_TEXT, "deck.ly/", false);
            addFilter(FilterType.FILTER_TEXT, "twi.me/", false);
            addFilter(FilterType.FILTER_TEXT, "4sq.com/", false);
            addFilter(FilterType.FILTER_TEXT, "#NowPlaying", false);
            addFilter(FilterType.FILTER_TEXT, "#iTunes", false);
            addFilter(FilterType.FILTER_TEXT, "#FF", false);
        }
    }

    /**
     * Returns a new list of the live filter objects. Changing a returned filter changes the stored
     * one in memory, but it reaches the database only through replaceFilter or replace.
     */
    public List<TouitFilter> getFiltersOfType(FilterType type) {
        this.mDataLock.lock();
        try {
            return filterByType(getList(), type);
        } finally {
            this.mDataLock.unlock();
        }
    }

    /**
     * Takes no lock, so a caller passing the shared list must hold mDataLock.
     */
    public static List<TouitFilter> filterByType(List<TouitFilter> filters, FilterType type) {
        ArrayList<TouitFilter> filtered = new ArrayList<>();
        for (TouitFilter filter : filters) {
            if (filter.type == type) {
                filtered.add(filter);
            }
        }
        return filtered;
    }

    /**
     * disable the mutes of the given type that are not synced
     */
    private void disableFiltersOfType(FilterType type) {
        // replaceFilter takes mDataLock again while this method holds it, so the lock must be
        // reentrant.
        this.mDataLock.lock();
        try {
            ArrayList<TouitFilter> currentFilters = getList();
            TouitFilter currentFilter;
            for (int idx = 0; idx < currentFilters.size(); idx++) {
                currentFilter = currentFilters.get(idx);
                // Only filters of the type that are not synced are switched off. Each one is then
                // written back through replaceFilter.
                if (currentFilter.type == type && !currentFilter.sync) {
                    currentFilter.setEnabled(false);
                    replaceFilter(currentFilter);
                }
            }
            modifyCount = 0;
        } finally {
            this.mDataLock.unlock();
        }
    }

    public boolean removeFilter(TouitFilter data) {
        this.mDataLock.lock();
        try {
            // Removes by position when an equal filter is stored, so an entry found by type and
            // case-insensitive pattern is removed. Otherwise the base class's own remove is tried.
            int index = indexOf(data);
            if (index >= 0) {
                return super.remove(index);
            } else {
                return super.remove(data);
            }
        } finally {
            this.mDataLock.unlock();
        }
    }

    public void replaceFilter(TouitFilter data) {
        this.mDataLock.lock();
        try {
            // Does nothing when no equal filter is stored, so this cannot add a filter.
            int idx = indexOf(data);
            if (idx >= 0) {
                replace(idx, data);
            }
        } finally {
            this.mDataLock.unlock();
        }
    }

    public void cleanInvalidFilters() {
        // The whole clean-up runs inside one modifying transaction, which is popped at the end.
        pushModifyingTransaction();
        boolean noFilters = false;
        for (FilterType filterType : FilterType.values()) {
            this.mDataLock.lock();
            try {
                List<TouitFilter> invalidFilters = new ArrayList<>();
                for (TouitFilter currentFilter : getList()) {
                    // Drops the filters whose type is null. noFilters only ever turns true, so
                    // once the list is empty, defaults are added for that type and for each later
                    // type: text and app in enum order, since user and retweet have no defaults.
                    if (currentFilter.type == null) {
                        invalidFilters.add(currentFilter);
                    }
                }
                getList().removeAll(invalidFilters);
                noFilters |= getList().isEmpty();
                modifyCount = 0;
            } finally {
                this.mDataLock.unlock();
            }
            // Runs outside the lock; as when the filters load, defaults come back only when no
            // filter is left, so the user's enabled or deleted defaults stay as they are.
            if (noFilters)
                addDefaults(filterType);
        }
        popModifyingTransaction();
    }

    public Boolean addFilter(FilterType type, String filter, boolean push) {
        // The third argument is whether the filter is enabled. Sync defaults to true for user and
        // retweet types.
        return addFilter(type, filter, push, (type==FilterType.FILTER_USER || type==FilterType.FILTER_RETWEET));
    }

    /**
     *
     * @param type item filter type
     * @param filter mute filter text, depending on the filter type this will be a user name, an app name, a text, a RT
     * @param enabled is the filter active
     * @param sync is the filter synced
     * @return true if added, false if replaced, null if obviously wrong
     */
    public Boolean addFilter(FilterType type, String filter, boolean enabled, boolean sync) {
        // Empty or whitespace-only text returns null without adding anything.
        if (filter.trim().length()==0)
            return null;

        // The trimmed text is stored. The requested enabled flag is kept only while modifyCount +
        // 1 < 500: with modifyCount at 0, 1 < 500 and the flag is kept, while from 499 on every
        // new filter is disabled.
        final TouitFilter item = new TouitFilter(filter.trim(), type, (modifyCount + 1 < 500 && enabled), sync);

        this.mDataLock.lock();
        try {
            // An equal filter, meaning the same type and a case-insensitive pattern match, is
            // overwritten in place. Adding "Foo" after "foo" therefore keeps a single entry and
            // returns FALSE.
            int idx = indexOf(item);
            if (idx >= 0) {
                replace(idx, item);
                return Boolean.FALSE;
            } else {
                add(item);
                return Boolean.TRUE;
            }
        } finally {
            this.mDataLock.unlock();
        }
    }

    @Override
    public boolean accept(TimeStampedTouit t) {
        waitForDataLoaded();
        mDataLock.lock();
        try {
            if (getList()==null
                    || getList().size() == 0
                    || t==null
                    || TextUtils.isEmpty(t.getText()))
                return false;

            // Each lowercased field is computed at most once per call, the first time a filter of
            // that kind needs it, and reused for the later filters.
            String sender = null;
            String retweeter = null;
            String app = null;
            String text = null;

            for (TouitFilter filter : getList()) {
                if (!filter.enabled) {
                    continue;
                }

                switch (filter.type) {
                    case FILTER_APP:
                        if (app == null) app = StringUtils.stringToLowercase(t.getAppSource());

                        // App and text filters match substrings. For example, the pattern
                        // "youtube.com/" matches the text "See YouTube.com/x" once it is
                        // lowercased.
                        if (app != null && app.contains(filter.pattern)) {
                            return true;
                        }
                        break;
                    case FILTER_TEXT:
                        if (text == null) text = StringUtils.stringToLowercase(t.getText());

                        if (text!=null && text.contains(filter.pattern)) {
                            return true;
                        }
                        break;
                    case FILTER_USER:
                        if (sender == null) sender = StringUtils.stringToLowercase(t.getSender().getScreenName());

                        // A user filter needs an exact screen-name match. A sender match is
                        // ignored when the touit type is 3, but the retweeter check below still
                        // applies.
                        if (filter.pattern.equals(sender) && t.getType() != 3) {
                            return true;
                        }
                        if (t instanceof TouitTweet
                                && ((TouitTweet)t).getRetweeter()!=null) {
                            if (retweeter == null) retweeter = StringUtils.stringToLowercase(((TouitTweet)t).getRetweeter().getScreenName());

                            if (filter.pattern.equals(retweeter)) {
                                return true;
                            }
                        }
                        break;
                    case FILTER_RETWEET:
                        // Compares the retweeter's screen name with the filter's text, not its
                        // pattern, ignoring case.
                        if (t instanceof TouitTweet
                                && ((TouitTweet)t).getRetweeter()!=null
                                && ((TouitTweet)t).getRetweeter().getScreenName().equalsIgnoreCase(filter.text)
                                ) {
                            return true;
                        }
                        break;
                }
            }
        } finally {
            mDataLock.unlock();
        }
        return false;
    }

    /**
     *
     * @param username user to check
     * @return true if the user is not muted
     */
    public boolean isRetweetMuted(String username) {
        // Returns false when an enabled retweet filter names the user, ignoring case, and true
        // otherwise. getFiltersOfType takes mDataLock again while it is held here.
        waitForDataLoaded();
        mDataLock.lock();
        try {
            for (TouitFilter currentFilter : getFiltersOfType(FilterType.FILTER_RETWEET)) {
                if (currentFilter.type == FilterType.FILTER_RETWEET && currentFilter.enabled) {
                    if (currentFilter.text.equalsIgnoreCase(username)) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            mDataLock.unlock();
        }
    }

    /**
     * Three hours in milliseconds: 3 × 3600 × 1000 = 10,800,000, which fits in an int.
     */
    private static final int MUTE_REFRESH_INTERVAL = 3*3600*1000;

    public static boolean isMuteSyncDue() {
        long lastSync = HiddenPrefKey.preferences().getLong(HiddenPrefKey.LastMuteSync);
        // A stored 0 means no sync has been recorded yet, and the method returns false.
        if (0==lastSync) {
            return false;
        }

        long nextSyncDue = lastSync+MUTE_REFRESH_INTERVAL;
        // True while the current time is before lastSync plus three hours. One hour after the last
        // sync gives true, and four hours after gives false.
        return System.currentTimeMillis()<nextSyncDue;
    }

    public static void markMuteSync() {
        HiddenPrefKey.preferences().putLong(HiddenPrefKey.LastMuteSync, System.currentTimeMillis());
    }

    /**
     *
     * @param account Twitter account to look the users up with
     * @param addOnly just add
     * @param userIds ids of the users whose retweets are muted, an empty list disables the unsynced retweet mutes
     * @throws HttpException
     * @throws TwitterException
     */
    public void syncRetweetMutes(Account account, boolean addOnly, List<Long> userIds) throws HttpException, TwitterException {
        // A null or empty list only disables the unsynced retweet filters. A non-empty list is
        // looked up in batches of at most 100: 250 ids give the ranges 0–100, 100–200 and 200–250.
        if (userIds!=null && !userIds.isEmpty()) {
            final List<TouitFilter> currentMutes = getFiltersOfType(FilterType.FILTER_RETWEET);
            for (int currentIndex = 0; currentIndex < userIds.size(); currentIndex += 100) {
                int currBatchSize = Math.min(userIds.size()-currentIndex, 100);
                // The account must be a TwitterAccount, or the cast fails. One request is sent per
                // batch, and an exception there stops the sync with the earlier batches already
                // applied.
                List<TouitTweet> userIdBatch = java.util.Arrays.asList(((TwitterAccount) account).getClient().lookupUsers(userIds, currentIndex, currentIndex + currBatchSize, "mutes [handleRetweetBlocks]"));
                for (TouitTweet user : userIdBatch) {
                    if (user==null || user.getSender()==null)
                        continue;

                    if (!addOnly) {
                        // currentMutes is a snapshot taken before the loop, so a filter added
                        // earlier in this call is not found here. It is reached through addFilter,
                        // which replaces equal entries.
                        int foundIndex = currentMutes.indexOf(new TouitFilter(user.getSender().getScreenName(), FilterType.FILTER_RETWEET));
                        if (foundIndex>=0) {
                            // the mute is synced only while it is disabled locally
                            TouitFilter synchedUser = currentMutes.get(foundIndex);
                            boolean oldValue = synchedUser.sync;
                            // A muted user already filtered here ends up with sync true when the
                            // local filter is disabled and false when it is enabled. The entry is
                            // written back only when the flag changed.
                            if (!synchedUser.enabled) {
                                synchedUser.sync = true;
                            } else {
                                synchedUser.sync = false;
                            }
                            if (oldValue!=synchedUser.sync) {
                                replace(indexOf(synchedUser), synchedUser);
                            }
                        } else {
                            // Users not yet filtered are added as enabled, unsynced retweet
                            // filters.
                            addFilter(FilterType.FILTER_RETWEET, user.getSender().getScreenName(), true, false);
                        }
                    } else {
                        // still marked the RT as muted, but doesn't activate sync
                        addFilter(FilterType.FILTER_RETWEET, user.getSender().getScreenName(), true, false);
                    }
                }
            }
        } else {
            // no retweet mutes on Twitter: disable the local ones that are not synced
            disableFiltersOfType(FilterType.FILTER_RETWEET);
        }
    }

    /**
     * Accounts that are not Twitter accounts are ignored. Any failure is logged and swallowed, so
     * callers never see an exception from here.
     */
    public void loadRetweetMutes(Account account) {
        if (!(account instanceof TwitterAccount))
            return;

        List<Long> userIds;
        try {
            userIds = TwitterClient.execute(((TwitterAccount) account).getClient().buildNoRetweetIdsRequest());
            syncRetweetMutes(account, false, userIds);
        } catch (HttpException e) {
            PlumeLog.logWarning(DBMutes.class, "Cant load RT blocks", e);
        } catch (Exception e) {
            PlumeLog.logWarning(DBMutes.class, "Cant load RT blocks", e);
        }
    }
}
