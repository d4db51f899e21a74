/*
 * Keeps the saved searches as a SearchKey to SearchToken map held in memory and mirrored in a
 * sqlite table keyed by (TYPE, NAME), reached through one lazily created instance. When a search
 * list updates, its term is stored locally with id -1 and a SavedSearchCreator thread posts it to
 * Twitter, then stores the id the answer gives. refresh pulls the account's saved searches and
 * writes in any that are new or whose id changed. SavedSearchDeleter removes a search from Twitter
 * by id. Every remote step goes through getClient and does nothing when there is no default
 * Twitter account.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import co.tophe.TopheClient;
import co.tophe.UriParams;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.socialapi.twitter.TouitListSearch;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.SavedSearch;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterClient.EndpointKind;
import com.galdenix.twitter.TwitterResponseHandler;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

import org.calrevio.asyncdb.InMemoryHashmapDb;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;

/**
 * The saved searches, text or user, kept in memory and in sqlite. A text search saved from a
 * search list is also saved on the Twitter account (saved_searches), which gives it its id.
 */
public final class SavedSearchesDb extends InMemoryHashmapDb<SearchKey, SearchToken> implements SocialApi.TouitListUpdater {

    /**
     * Maps between keys and rows. The select clause has fixed placeholders, and getKeySelectArgs
     * fills them from the key.
     */
    private static final MapDatabaseElementHandler<SearchKey, SearchToken> searchHandler = new MapDatabaseElementHandler<SearchKey, SearchToken>() {
        @Override
        public String getKeySelectClause(SearchKey key) {
            return "TYPE=? AND NAME=?";
        }

        @Override
        public String[] getKeySelectArgs(SearchKey key) {
            // The enum constant's name is stored as TYPE and read back with valueOf. Renaming a
            // constant would make stored rows throw IllegalArgumentException on load.
            return new String[]{key.type.name(), key.name};
        }

        @Override
        public SearchKey cursorToKey(Cursor c) throws InvalidDbEntry {
            return new SearchKey(SearchKey.SearchType.valueOf(c.getString(c.getColumnIndex("TYPE"))), c.getString(c.getColumnIndex("NAME")));
        }

        @Override
        public SearchToken cursorToValue(Cursor c) {
            // VALUE holds value.toString(), as written by getValuesFromData, so the token's
            // toString and its String constructor must round-trip.
            return new SearchToken(c.getString(c.getColumnIndex("VALUE")));
        }
    };

    private static SavedSearchesDb instance;

    /**
     * The method is synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SavedSearchesDb getInstance() {
        if (instance == null)
            instance = new SavedSearchesDb();
        return instance;
    }

    private SavedSearchesDb() {
        // The table is created at schema version 1, and IF NOT EXISTS lets onCreate run against an
        // existing file.
        super(new SqliteMapDataSource<>(Touiteur.appContext, new SQLiteOpenHelper(Touiteur.appContext, "SavedSearches", null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        db.execSQL("CREATE TABLE IF NOT EXISTS SavedSearches (TYPE VARCHAR not null, NAME VARCHAR not null, VALUE VARCHAR not null, PRIMARY KEY (TYPE, NAME));");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }, "SavedSearches", "SavedSearches.sqlite", searchHandler),
                "SavedSearchesDb",
                PlumeLog.getLogger());
    }

    @Override
    protected ContentValues getValuesFromData(SearchKey key, SearchToken value, boolean update) throws RuntimeException {
        // There are three columns, matching the table: the enum name, the search name and the
        // token's string form.
        ContentValues values = new ContentValues(3);
        values.put("TYPE", key.type.name());
        values.put("NAME", key.name);
        values.put("VALUE", value.toString());
        return values;
    }

    /**
     * @return a copy of the saved searches, later changes of the store do not show in it
     */
    public AbstractMap<SearchKey, SearchToken> snapshot() {
        // The map is copied while its monitor is held, so the copy is taken in one piece.
        synchronized (getMap()) {
            return new HashMap<>(getMap());
        }
    }

    /**
     * Saves the search of a search list, then on the default Twitter account to get its id.
     */
    @Override
    public void onListUpdated(@NonNull Context ctx, @NonNull TouitList<?, ?, ?> touits) {
        // Only search lists with a non-empty term are saved. Every other list and an empty or null
        // term return at once.
        if (!(touits instanceof TouitListSearch))
            return;
        final String term = ((TouitListSearch<?>) touits).getSearchTerm();
        if (term == null || term.length() == 0)
            return;
        final SearchKey key = new SearchKey(SearchKey.SearchType.Text, term);
        // A known entry is kept as is, so an id it already has is not reset to -1. A new entry
        // gets -1 until Twitter answers.
        if (get(key) == null)
            put(key, new SearchToken(term, -1));
        // The creator is started even for a known search, so each update of the list posts
        // saved_searches/create again.
        new SavedSearchCreator(this, key).start();
    }

    /**
     * Brings in the text searches saved on the default Twitter account, with their id, so they
     * can also be deleted there. Runs the request on the calling thread.
     */
    public void refresh() {
        TwitterClient client = getClient();
        if (client == null)
            return;
        try {
            // This sends a request with no parameters and parses the answer with Gson as a list of
            // SavedSearch. It blocks the calling thread.
            List<SavedSearch> saved = TwitterClient.execute(client.buildRequest("saved_searches/list", EndpointKind.apiKind, new UriParams(0), null, new TwitterResponseHandler<List<SavedSearch>>(GsonBody.asList(SavedSearch.class))));
            if (saved == null)
                return;
            for (SavedSearch search : saved) {
                // Remote entries with no query cannot form a key and are skipped.
                if (search.query == null || search.query.length() == 0)
                    continue;
                final SearchKey key = new SearchKey(SearchKey.SearchType.Text, search.query);
                final SearchToken known = get(key);
                // A put happens only when the search is missing or its id differs. For example, a
                // local -1 and a remote 123 becomes 123, while a matching id is left untouched.
                if (known == null || known.id != search.searchId)
                    put(key, new SearchToken(search.query, search.searchId));
            }
        } catch (Exception e) {
            // Puts made before the failure stay in the store.
            PlumeLog.logWarning(SavedSearchesDb.class, "Failed to read the saved searches", e);
        }
    }

    /**
     * Returns the client of the default Twitter account, or null when there is none. All three
     * remote paths check for null first.
     */
    private static TwitterClient getClient() {
        TwitterAccount account = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
        return account == null ? null : account.getClient();
    }

    /**
     * Saves a text search on the Twitter account and stores the id it answers.
     */
    static final class SavedSearchCreator extends Thread {
        private final SavedSearchesDb db;
        private final SearchKey key;

        SavedSearchCreator(SavedSearchesDb db, SearchKey key) {
            super("SavedSearchCreator");
            this.db = db;
            this.key = key;
        }

        @Override
        public void run() {
            TwitterClient client = getClient();
            if (client == null)
                return;
            // The form body has a single field: query, set to the search text.
            HttpBodyUrlEncoded params = new HttpBodyUrlEncoded(1);
            params.add("query", key.name);
            try {
                SavedSearch saved = TopheClient.parseRequest(client.buildPostRequest("saved_searches/create", EndpointKind.apiKind, params, TwitterClient.savedSearchParser));
                // The id is stored only if the key is still present, so a search removed locally
                // while the request ran is not added back.
                if (saved != null && db.get(key) != null)
                    db.put(key, new SearchToken(key.name, saved.searchId));
            } catch (Exception e) {
                PlumeLog.logWarning(SavedSearchesDb.class, "Failed to save search " + key.name, e);
            }
        }
    }

    /**
     * Deletes a saved search from the Twitter account by its id.
     */
    public static final class SavedSearchDeleter extends Thread {
        private final SavedSearchesDb db;
        private final long id;

        public SavedSearchDeleter(SavedSearchesDb db, long id) {
            super("SavedSearchDeleter");
            this.db = db;
            this.id = id;
        }

        @Override
        public void run() {
            TwitterClient client = getClient();
            if (client == null)
                return;
            try {
                // The id goes in the path and the body is empty. The parsed answer is not used,
                // and this thread does not touch the local store.
                TopheClient.parseRequest(client.buildPostRequest("saved_searches/destroy/" + id, EndpointKind.apiKind, new HttpBodyUrlEncoded(0), TwitterClient.savedSearchParser));
            } catch (Exception e) {
                PlumeLog.logWarning(SavedSearchesDb.class, "Failed to delete saved search " + id, e);
            }
        }
    }
}
