/*
 * Keeps the user's Twitter and Facebook accounts in an in-memory list backed by the SQLite table
 * AccountsV2. AccountDbHandler reads its rows and getValuesFromData writes them. The single
 * instance is created eagerly; its SQLiteOpenHelper creates the table or upgrades older schemas
 * step by step. Lookups, default selection and counting walk the list under mDataLock, while
 * changes go through add, remove and notifyItemChanged and are then announced to weakly held
 * AccountListeners. Accounts whose user has no picture get one fetched on a background thread,
 * which stores the refreshed account through updateAccountUser. Twitter accounts report rate-limit
 * and backoff changes back here so they are saved.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import co.tophe.TopheClient;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AccountProvider;
import com.bridatra.socialapi.CounterListenerRef;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.UserFacebook;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.UserTwitterFull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.calrevio.asyncdb.AsyncDbHelperHandler;
import org.calrevio.asyncdb.InMemoryDbArrayList;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

public final class AccountRegistry extends InMemoryDbArrayList implements AccountProvider<Account<?>>, TwitterAccount.ConnectionLimitsMonitor {

    /**
     * addAccount calls onAccountsChanged(true) after storing an account. removeAccount calls
     * onAccountRemoving and then onAccountsChanged(false) on each live listener once the removal
     * has succeeded.
     */
    public interface AccountListener {
        public void onAccountsChanged(boolean add);
        public void onAccountRemoving();
    }

	/**
	 * Listeners are held weakly and dead references are pruned whenever the list is walked.
	 * CopyOnWriteArrayList lets those loops remove entries while iterating without a
	 * ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<WeakReference<AccountListener>> listeners = new CopyOnWriteArrayList<WeakReference<AccountListener>>();

	/**
	 * Set to true by the constructor's asynchronous query when the table still has the legacy
	 * COLOR column; getValuesFromData fills that column only then.
	 */
	private static boolean hasColorColumn;

    /**
     * Declared before instance on purpose: static fields initialize in textual order, and the
     * AccountRegistry constructor passes itemHandler to the data source, so moving it below
     * instance would hand over null.
     */
    private final static DatabaseElementHandler<Account<?>> itemHandler = (DatabaseElementHandler<Account<?>>) new AccountDbHandler();

	/**
	 * Created when the class is first initialized, which reads Touiteur.appContext, so the
	 * application context must already be set by then.
	 */
	private final static AccountRegistry instance = new AccountRegistry();
	
	public static AccountRegistry getInstance() {
	    return instance;
	}

	/**
	 * Dead references are dropped while scanning, and a listener that is already registered
	 * returns early, so registering twice keeps a single entry.
	 */
	public void addListener(AccountListener listener) {
	    for (WeakReference<AccountListener> ref : listeners) {
            if (ref.get()==null)
                listeners.remove(ref);
            if (ref.get() == listener)
                return;
        }
        listeners.add(new CounterListenerRef(listener));
	}

	/**
	 * Removes every reference to this listener along with any dead references; an unknown listener
	 * leaves the list unchanged apart from that pruning.
	 */
	public void removeListener(AccountListener listener) {
        for (WeakReference<AccountListener> ref : listeners) {
            if (ref.get()==null) listeners.remove(ref);
            if (ref.get() == listener) listeners.remove(ref);
        }
    }
	
    /**
     * Schema version 9 is passed to SQLiteOpenHelper. Any database file below it runs onUpgrade,
     * and any new file runs onCreate.
     */
    private AccountRegistry() {
	    super(
	                new SqliteDataSource(
	                        Touiteur.appContext
	                        , new SQLiteOpenHelper(
	                                    Touiteur.appContext
	                                    , "Touiteur_Accounts_v105.sqlite"
	                                    , null
	                                    , 9
	                                ) {

	                                // A new database gets the full current schema at once,
	                                // including RATE_RESET and BACKOFF_RESET, so none of the
	                                // onUpgrade steps apply to it.
	                                @Override
	                                public void onCreate(SQLiteDatabase db) {
	                                    db.execSQL(
	                                            "CREATE TABLE IF NOT EXISTS AccountsV2 (" +
	                                                    "ID_TOUITER INTEGER primary key autoincrement, " +
	                                                    "NAME VARCHAR not null, " +
	                                                    "DISPLAY VARCHAR default null, " +
	                                                    "TOKEN VARCHAR not null, " +
	                                                    "TOKENSECRET VARCHAR not null, " +
	                                                    "AUTH BOOLEAN default 0, " +
	                                                    "DEF BOOLEAN default 0, "+
                                                        "AVATAR VARCHAR default null," +
                                                        "RATE_RESET LONG default 0, "+
                                                        "BACKOFF_RESET LONG default 0 " +
	                                                    ");");
	                                }

	                                // Each step runs when oldVersion is below its number, so a
	                                // database several versions behind passes through every later
	                                // step in order. For example, upgrading from 6 runs steps 7, 8
	                                // and 9. Steps below 5 touch the old Accounts table; step 5
	                                // moves its rows into AccountsV2 and drops it.
	                                @Override
	                                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	                                    PlumeLog.logWarning(AccountRegistry.class, "Upgrading DBAccounts from "+ oldVersion+" to "+newVersion);

	                                    if (oldVersion<3) {
	                                        // add type column
	                                        boolean hasType = false;
	                                        // The column list is checked on a query first, and the
	                                        // ALTER runs in finally only after the cursor is
	                                        // closed; a failing ALTER is ignored so the upgrade
	                                        // continues.
	                                        Cursor cursor = db.query("Accounts", null, null, null, null, null, null);
	                                        try {
	                                            int colType = cursor.getColumnIndex("TYPE");
	                                            hasType = (colType!=-1);
	                                        } finally {
	                                            cursor.close();
	                                            if (!hasType) {
	                                                try {
	                                                    db.execSQL("ALTER TABLE Accounts ADD COLUMN TYPE default 0;");
	                                                } catch (SQLException e) {}
	                                            }
	                                        }
	                                    }

	                                    // The null where clause clears AUTH on every row, so each
	                                    // pre-4 account reads back as not authorized.
	                                    if (oldVersion<4) {
	                                        // set auth column to false
	                                        ContentValues values = new ContentValues();
	                                        values.put("AUTH", false);
	                                        try {
	                                            db.update("Accounts", values, null, null);
	                                        } catch (SQLException e) {}
	                                    }

	                                    if (oldVersion<5) {
	                                        // move the old Accounts table into AccountsV2, keyed by NAME
	                                        db.execSQL(
	                                                "CREATE TABLE IF NOT EXISTS AccountsV2 (" +
	                                                "ID_TOUITER INTEGER primary key autoincrement, " +
	                                                "NAME VARCHAR not null, " +
	                                                "DISPLAY VARCHAR default null, " +
	                                                "TOKEN VARCHAR not null, " +
	                                                "TOKENSECRET VARCHAR not null, " +
	                                                "AUTH BOOLEAN default 0, " +
	                                                "DEF BOOLEAN default 0, "+
	                                                "AVATAR VARCHAR default null," +
	                                                "RATE_RESET LONG default 0, "+
	                                                "BACKOFF_RESET LONG default 0 "+
                                                    ");");
	                                        // Each old row is turned into an account only to
	                                        // derive its new key: TYPE 0 with NAME "alice" becomes
	                                        // NAME "0:alice". A TYPE other than 0 or 1 leaves
	                                        // account null, and getAccountKey then gives "".
	                                        // DISPLAY, AVATAR and the limit columns are not copied
	                                        // and take their defaults.
	                                        Cursor cursor = db.query("Accounts", null, null, null, null, null, null);
	                                        try {
	                                            if (cursor.moveToFirst()) {
	                                                int columnName = cursor.getColumnIndex("NAME");
	                                                int columnType = cursor.getColumnIndex("TYPE");
	                                                int columnToken = cursor.getColumnIndex("TOKEN");
	                                                int columnTokenSecret = cursor.getColumnIndex("TOKENSECRET");
	                                                int columnAuth = cursor.getColumnIndex("AUTH");
	                                                int columnDefault = cursor.getColumnIndex("DEF");

	                                                do {
	                                                    String screenName = cursor.getString(columnName);
	                                                    int socialNetworkId = cursor.getInt(columnType);
	                                                    String token = cursor.getString(columnToken);
	                                                    String tokenSecret = cursor.getString(columnTokenSecret);
	                                                    boolean auth = cursor.getInt(columnAuth)!=0;
	                                                    boolean def = cursor.getInt(columnDefault)!=0;
	                                                    Account<?> account = null;
	                                                    if (socialNetworkId == 0) {
	                                                        account = new TwitterAccount(PeerCache.INSTANCE.getTwitterUser(screenName, null, null, 0, false), null, null);
	                                                    } else if(socialNetworkId == 1) {
	                                                        account = new FacebookAccount(PeerCache.INSTANCE.getFacebookUser(screenName, null, null, 0, false), null, null);
	                                                    }

	                                                    ContentValues values = new ContentValues(5);
	                                                    values.put("NAME", getAccountKey(account));
	                                                    values.put("TOKEN", token);
	                                                    values.put("TOKENSECRET", tokenSecret);
	                                                    values.put("AUTH", auth);
	                                                    values.put("DEF", def);
	                                                    // insertOrThrow makes a failed insert throw out of
	                                                    // onUpgrade instead of skipping the row.
	                                                    db.insertOrThrow("AccountsV2", "", values);
	                                                } while (cursor.moveToNext());

	                                            }
	                                        } finally {
	                                            cursor.close();
	                                        }
	                                        // The old table is dropped only after every row has
	                                        // been copied; an exception earlier leaves it in
	                                        // place, while finally still closes the cursor.
	                                        db.execSQL("DROP TABLE Accounts");
	                                    }

	                                    // Databases that went through step 5 already have DISPLAY
	                                    // from its CREATE, so the check skips the ALTER for them.
	                                    if (oldVersion<6) {
	                                        // add display name column
	                                        boolean hasDisplay = false;
	                                        Cursor cursor = db.query("AccountsV2", null, null, null, null, null, null);
	                                        try {
	                                            int colDisplay = cursor.getColumnIndex("DISPLAY");
	                                            hasDisplay = (colDisplay!=-1);
	                                        } finally {
	                                            cursor.close();
	                                            if (!hasDisplay) {
	                                                try {
	                                                    db.execSQL("ALTER TABLE AccountsV2 ADD COLUMN DISPLAY VARCHAR default null;");
	                                                } catch (SQLException e) {}
	                                            }
	                                        }
	                                    }

	                                    // Runs only if the COLOR column exists. Each row's NAME is
	                                    // parsed the same way as in AccountDbHandler.cursorToItem,
	                                    // with the avatar always null here. Rows whose color
	                                    // parses to 0, or that yield no user, are skipped.
	                                    if (oldVersion<7) {
	                                        // move user colors to UserColorsDatabase
	                                        Cursor cursor = db.query("AccountsV2", null, null, null, null, null, null);
	                                        try {
	                                            if (cursor.moveToFirst()) {
	                                                int colColor = cursor.getColumnIndex("COLOR");
	                                                if (colColor>=0) {
	                                                    int colName = cursor.getColumnIndex("NAME");
	                                                    int colDisplay = cursor.getColumnIndex("DISPLAY");
	                                                    do {
	                                                        int color = SocialApi.parseHexColor(cursor.getString(colColor));
	                                                        if (color!=0) {
	                                                            User<?> user = null;
	                                                            final String value = cursor.getString(colName);

	                                                            if (!TextUtils.isEmpty(value)) {
	                                                                String screenName = value;
	                                                                Class<?> socialNetworkClass = null;

	                                                                int split = value.indexOf(":");
	                                                                if (split < 0) {
	                                                                    socialNetworkClass = TwitterNetwork.class;
	                                                                } else {
	                                                                    screenName = value.substring(split + 1);
	                                                                    int socialNetworkId = Integer.parseInt(value.substring(0, split));
	                                                                    if (socialNetworkId == 0) {
	                                                                        socialNetworkClass = TwitterNetwork.class;
	                                                                    } else if (socialNetworkId == 1) {
	                                                                        socialNetworkClass = FacebookNetwork.class;
	                                                                    }
	                                                                }
	                                                                if (socialNetworkClass != null && !TextUtils.isEmpty(screenName)) {
	                                                                    String displayName = null;
	                                                                    String avatarUrl = null;
	                                                                    if (colDisplay>=0)
	                                                                        displayName = cursor.getString(colDisplay);

	                                                                    if (socialNetworkClass == TwitterNetwork.class) {
	                                                                        user = PeerCache.INSTANCE.getTwitterUser(screenName, displayName, avatarUrl, 0, true);
	                                                                    } else if (socialNetworkClass == FacebookNetwork.class) {
	                                                                        if (displayName == null) {
	                                                                            int columnIndex = cursor.getColumnIndex("TOKEN");
	                                                                            displayName = screenName;
	                                                                            screenName = cursor.getString(columnIndex);
	                                                                        }
	                                                                        user = new UserFacebook(screenName, displayName, avatarUrl);
	                                                                    }
	                                                                }
	                                                            }

	                                                            if (user!=null)
	                                                                UserColorsDatabase.getInstance().setColor(user, color);
	                                                        }
	                                                    } while (cursor.moveToNext());
	                                                }
	                                            }
	                                        } finally {
	                                            cursor.close();
	                                        }
	                                    }

	                                    // On a table created by step 5 the column already exists,
	                                    // so the ALTER fails and the exception is ignored.
	                                    if (oldVersion<8) {
	                                        // add column avatar
	                                        try {
	                                            db.execSQL("ALTER TABLE AccountsV2 ADD COLUMN AVATAR VARCHAR default null;");
	                                        } catch (SQLException e) {}
	                                    }

	                                    // Both statements share one try, so a failure on the first
	                                    // skips the second; tables created by step 5 already have
	                                    // both columns.
	                                    if (oldVersion<9) {
	                                        // add rate limit and backoff columns
	                                        try {
	                                            db.execSQL("ALTER TABLE AccountsV2 ADD COLUMN RATE_RESET LONG default 0;");
	                                            db.execSQL("ALTER TABLE AccountsV2 ADD COLUMN BACKOFF_RESET LONG default 0;");
	                                        } catch (SQLException e) {}
	                                    }
	                                    
	                            }
	                            
	                        }
	                        
	                        , "AccountsV2"
	                        , "Touiteur_Accounts_v105.sqlite"
	                        , itemHandler)
	            , "DBAccounts"
	            , PlumeLog.getLogger());
	    if (Touiteur.logger!=null) Touiteur.logger.d("Created new DBAccounts Instance");

        // detect whether the legacy COLOR column is still present
        new AsyncDbHelperHandler<Long>(this) {
            // The query asks for the COLOR column with a limit of "1". If the cursor lacks it,
            // getColumnIndexOrThrow throws and the flag stays false. The query runs
            // asynchronously, so getValuesFromData calls made before it completes see false.
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor != null) {
                    try {
                        cursor.getColumnIndexOrThrow("COLOR");
                        hasColorColumn = true;
                    } catch (RuntimeException iae) {
                    } finally {
                        cursor.close();
                    }
                }
                
            }
            
        }.startQuery(0, null, new String[] {"COLOR"}, null, null, null, "1");
        
	}

    /**
     * Builds the row that is stored for an account; the boolean argument is not read. DEF is true
     * when the list is still empty, so the first account stored becomes the default whatever its
     * own flag says.
     */
    @Override
    public ContentValues getValuesFromData(Object elemToAdd_ob, boolean useless) throws RuntimeException {
        Account<?> elemToAdd = (Account<?>)elemToAdd_ob;
        ContentValues values = new ContentValues(9);
        values.put("NAME", getAccountKey(elemToAdd));
        values.put("DISPLAY", elemToAdd.getUser().getDisplayName());
        values.put("AVATAR", elemToAdd.getUser().getPic(0));
        values.put("TOKEN", elemToAdd.getToken());
        values.put("TOKENSECRET", elemToAdd.getTokenSecret());
        values.put("AUTH", elemToAdd.isAccountAuthorized());
        values.put("DEF", getCount()==0 || elemToAdd.isDefault());
        // When the legacy COLOR column is present it still receives a value on each write.
        if (hasColorColumn)
            values.put("COLOR", "000000");
        // The backoff is stored as an absolute end time in milliseconds. With 30000 ms left at
        // time T, it stores T+30000, which cursorToItem hands back to setBackoffEndPeriod. A value
        // of 0 means no backoff.
        if (elemToAdd instanceof TwitterAccount) {
            long fetchTime = System.currentTimeMillis();
            values.put("RATE_RESET", ((TwitterAccount)elemToAdd).getRateResetInSeconds());
            long backoffLeft = ((TwitterAccount)elemToAdd).getBackoffDuration();
            if (backoffLeft>0)
                values.put("BACKOFF_RESET", backoffLeft+fetchTime);
            else
                values.put("BACKOFF_RESET", 0);
        }
        return values;
    }

    /**
     * cursorToItem calls PeerCache during loading, so both singletons are created here before
     * super starts the load.
     */
    @Override
    public void preloadInit(Object loaderReferenceLock) {
        // we need these to be initialized
        PeerCache.getInstance();
        UserColorsDatabase.getInstance();

        super.preloadInit(loaderReferenceLock);
    };

    /**
     * Set only when a logger exists and used only for the load-duration log line.
     */
    private long loadStartTime;

    @Override
    public void startLoadingInMemory() {
        if (Touiteur.logger!=null) {
            Touiteur.logger.d("started loading DBAccounts");
            loadStartTime = System.currentTimeMillis();
        }
        super.startLoadingInMemory();
    }

    @Override
    public void finishLoadingInMemory() {
        // The list is captured before super.finishLoadingInMemory, and pictures are fetched for
        // the accounts in that captured list; a null list skips fetching.
        ArrayList<?> oldList = getList();
        super.finishLoadingInMemory();
        if (Touiteur.logger!=null)
            Touiteur.logger.d("finished loading DBAccounts in "+(System.currentTimeMillis()-loadStartTime));

        if (oldList!=null) {
            for (Account<?> account : (ArrayList<Account<?>>) oldList) {
                fetchProfilePicture(account);
            }
        }

        if (Touiteur.logger!=null)
            Touiteur.logger.i("Startup: set cookie manager");
        // The cookie manager is installed only after the accounts have finished loading.
        TopheClient.setCookieManager(DbCookieMaster.getInstance());
    };

	/**
	 * Matches on the Account subclass, so asking for TwitterAccount.class covers subclasses too,
	 * and returns the first account whose screen name is equal. A null or empty screen name
	 * returns null without taking the lock.
	 */
	public <A extends Account<?>> A getAccountByScreenName(Class<A> socialNetworkType, String screenName) {
		A accountFound = null;
		if (!TextUtils.isEmpty(screenName)) {
			mDataLock.lock();
			try {
				for (Account<?> a : (ArrayList<Account<?>>) getList()) {
					if (!socialNetworkType.isAssignableFrom(a.getClass()))
						continue;
					if (screenName.equals(a.getUser().getScreenName())) {
						accountFound = (A) a;
						break;
					}
				}
			} finally {
				mDataLock.unlock();
			}
		}
		return accountFound;
	}

	<N extends Object> Account<N> findAccountByName(Class<N> socialNetworkType, String screenName) {
        // Unlike getAccountByScreenName, this matches on the user's network class and logs the
        // requested type and the whole list when nothing matches.
        Account<N> accountFound = null;
        if (!TextUtils.isEmpty(screenName)) {
            mDataLock.lock();
            try {
				ArrayList<?> list = getList();
				for (Account<?> a : (ArrayList<Account<?>>) list) {
					User<?> user = a.getUser();
                    if (socialNetworkType != user.getNetworkClass())
                        continue;

                    if (screenName.equals(user.getScreenName())) {
                        accountFound = (Account<N>) a;
                        break;
                    }
				}
                if (accountFound==null) {
                    String type = String.valueOf(socialNetworkType);
                    String accounts = String.valueOf(list);
                    PlumeLog.logWarning(AccountRegistry.class, "Could not find account "+screenName+" type:"+type+" inside:"+accounts);
                }
			} finally {
				mDataLock.unlock();
			}
        }
        return accountFound;
    }

	/**
	 * Compares users with User.equals and returns the first matching account, or null for a null
	 * user.
	 */
	@Override
	public <N extends Object> Account<N> getAccountByUser(User<N> user) {
		Account<N> accountFound = null;
		if (user != null) {
			mDataLock.lock();
			try {
				for (int i=0; i<getList().size(); i++) {
					if (((Account<?>) getList().get(i)).getUser().equals(user)) {
						accountFound = (Account<N>) getList().get(i);
						break;
					}
				}
			} finally {
				mDataLock.unlock();
			}
		}
		return accountFound;
	}

	/**
	 * Only accounts of the same class as defaultAccount are touched; the equal one gets the flag
	 * and the others lose it, so each network keeps its own default. Only accounts whose flag
	 * actually changed (setDefault returned true) are re-saved. The result is true if any changed.
	 * An account not in the list clears the flag on all accounts of its class.
	 */
	public boolean setDefaultAccount(Account<?> defaultAccount) {
		boolean result = false;
		if (defaultAccount==null)
			return false;
		mDataLock.lock();
		try {
			for (int i=0; i<getList().size(); i++) {
				Account<?> account = (Account<?>) getList().get(i);
				if (account.getClass() == defaultAccount.getClass()) {
					boolean isDefault = defaultAccount.equals(account);
					if (account.setDefault(isDefault)) {
						notifyItemChanged(account);
						result = true;
					}
				}
			}
		} finally {
			mDataLock.unlock();
		}
		return result;
	}
	
	/**
	 * Picks, in order, the flagged default of the type, then the first authorized one, then the
	 * first list entry if it has that type, and flags and saves the choice. With two unauthorized
	 * Twitter accounts a and b, neither flagged, this returns a and marks it default. The last
	 * step looks only at index 0.
	 */
	@Override
	public <A extends Account<?>> A getDefaultAccountForType(Class<A> socialNetworkType) {
		A defaultFound = null;
		mDataLock.lock();
		try {
			if (getList().isEmpty())
				return defaultFound;
			for (Account<?> account : (ArrayList<A>) getList()) {
				if (!socialNetworkType.isAssignableFrom(account.getClass()))
					continue;
				if (account.isDefault()) {
					defaultFound = (A) account;
					break;
				}
			}
			if (defaultFound!=null)
				return defaultFound;
			if (defaultFound==null) {
				for (A account : (ArrayList<A>) getList()) {
					if (!socialNetworkType.isAssignableFrom(account.getClass()))
						continue;
					if (account.isAccountAuthorized()) {
						defaultFound = account;
						break;
					}
				}
			}
			if (defaultFound==null && socialNetworkType.isAssignableFrom(getList().get(0).getClass()))
                defaultFound = (A) getList().get(0);
			if (defaultFound!=null && defaultFound.setDefault(true))
			    notifyItemChanged(defaultFound);
		} finally {
			mDataLock.unlock();
		}
		return defaultFound;
	}

    /**
     * Same three-step choice as getDefaultAccountForType, but accounts are matched by their user's
     * network class instead of the Account subclass.
     */
    public <N extends Object> Account<N> getDefaultForNetwork(Class<N> networkClass) {
        Account<N> defaultFound = null;
        mDataLock.lock();
        try {
            if (getList().isEmpty())
                return defaultFound;
            for (Account<?> account : (ArrayList<Account<?>>) getList()) {
                if (networkClass != account.getUser().getNetworkClass())
                    continue;
                if (account.isDefault()) {
                    defaultFound = (Account<N>) account;
                    break;
                }
            }
            if (defaultFound!=null)
                return defaultFound;
            if (defaultFound==null) {
                for (Account<?> account : (ArrayList<Account<?>>) getList()) {
                    if (networkClass != account.getUser().getNetworkClass())
                        continue;
                    if (account.isAccountAuthorized()) {
                        defaultFound = (Account<N>) account;
                        break;
                    }
                }
            }
            if (defaultFound==null && networkClass == ((Account<?>) getList().get(0)).getUser().getNetworkClass())
                defaultFound = (Account<N>) getList().get(0);
            if (defaultFound!=null && defaultFound.setDefault(true))
                notifyItemChanged(defaultFound);
        } finally {
            mDataLock.unlock();
        }
        return defaultFound;
    }

    /**
     * A stored account whose user equals the given user is replaced by a new authorized one with
     * the new tokens, and it keeps its default flag. Otherwise a new account is default only when
     * the list is empty. A user of another network yields null, stores nothing and notifies no
     * one.
     */
    @Override
    public <N extends Object> Account<N> addAccount(User<N> user, String userToken, String userSecret) {
		Account<N> newElement = null;
		Account<?> oldElement = null;
		mDataLock.lock();
		try {
			for (int i=0; i < getList().size(); i++) {
				Account<?> account = (Account<?>) getList().get(i);
				if (user.equals(account.getUser())) {
					oldElement = account;
					if (user.getNetworkClass() == TwitterNetwork.class) {
                        newElement = (Account<N>) new TwitterAccount((User<TwitterNetwork>)user
                                , userToken, userSecret, true
                                , getCount()==0 || account.isDefault());
					} else if (user.getNetworkClass() == FacebookNetwork.class) {
                        newElement = (Account<N>) new FacebookAccount((User<FacebookNetwork>)user
                                , userToken, userSecret, true
                                , getCount()==0 || account.isDefault());
					}
					break;
				}
			}
            
            if (newElement==null) {
                if (user.getNetworkClass() == TwitterNetwork.class) {
                    newElement = (Account<N>) new TwitterAccount((User<TwitterNetwork>)user
                            , userToken, userSecret, true
                            , getCount()==0);
                } else if (user.getNetworkClass() == FacebookNetwork.class) {
                    newElement = (Account<N>) new FacebookAccount((User<FacebookNetwork>)user
                            , userToken, userSecret, true
                            , getCount()==0);
                }
            }
            
			if (newElement!=null) {
				// replace the previous entry of this user, if any
				remove(oldElement);
				add(newElement);

                fetchProfilePicture(newElement);

				// Records in preferences that at least one account has been stored.
				InternalPrefKey.getPreferences().putBoolean(InternalPrefKey.HadAccount, true);
			}

		} finally {
			mDataLock.unlock();
		}
		
		// Listeners are called after mDataLock has been released, and only when an account was
		// stored.
		if (newElement!=null)
            for (WeakReference<AccountListener> listener : listeners) {
                AccountListener ref = listener.get();
                if (ref==null) {
                    listeners.remove(listener);
                    continue;
                }
                ref.onAccountsChanged(true);
            }
		
        return newElement;
	}

    /**
     * Runs without mDataLock; listeners hear of the removal only if remove actually removed the
     * account.
     */
    public boolean removeAccount(Account<?> account) {
        boolean removed = remove(account);
        if (removed) {
            for (WeakReference<AccountListener> listener : listeners) {
                AccountListener ref = listener.get();
                if (ref==null) {
                    listeners.remove(listener);
                    continue;
                }
                ref.onAccountRemoving();
                ref.onAccountsChanged(false);
            }
        }
        return removed;
    }
    
	/**
	 * Counts authorized accounts by Account subclass; countAuthorizedForNetwork below counts by
	 * the user's network class.
	 */
	public int countAuthorizedAccounts(Class<? extends Account> type) {
	    int count=0;
        mDataLock.lock();
        try {
            for (Account<?> a : (ArrayList<Account<?>>) getList()) {
                if (!type.isAssignableFrom(a.getClass()))
                    continue;
                if (a.isAccountAuthorized())
                    count++;
            }
        } finally {
            mDataLock.unlock();
        }
	    return count;
	}

    public int countAuthorizedForNetwork(Class<? extends Object> networkClass) {
        int count=0;
        mDataLock.lock();
        try {
            for (Account<?> account : (ArrayList<Account<?>>) getList()) {
                if (networkClass != account.getUser().getNetworkClass())
                    continue;
                if (account.isAccountAuthorized())
                    count++;
            }
        } finally {
            mDataLock.unlock();
        }
        return count;
    }

    /**
     * Stops at the second authorized account, so it returns true without walking the rest of the
     * list.
     */
    public <N extends Object> boolean hasMultipleAuthorizedAccounts(Class<N> networkClass) {
        int count=0;
        mDataLock.lock();
        try {
            for (Account<?> account : (ArrayList<Account<?>>) getList()) {
                if (networkClass != account.getUser().getNetworkClass())
                    continue;
                if (account.isAccountAuthorized()) {
                    count++;
                    if (count>1) {
                        return true;
                    }
                }
            }
        } finally {
            mDataLock.unlock();
        }
        return false;
    }

	/**
	 * The account the requests made outside of any account are signed with: the default Twitter one.
	 */
	@Override
	public Account<?> provideAccount() {
		// Returns null when the list is empty or no account qualifies under the
		// getDefaultAccountForType rules.
		return getDefaultAccountForType(TwitterAccount.class);
	}

	/**
	 * An index at or past the end returns null instead of throwing; the lock keeps the size check
	 * and the get consistent.
	 */
	public Account<?> getAccountAt(int index) {
		mDataLock.lock();
		try {
			if (index>=getList().size()) {
				return null;
			}
			return (Account<?>) getList().get(index);
		} finally {
			mDataLock.unlock();
		}
	}

	/**
	 * Returns a new list filled under the lock, so callers can iterate it without holding
	 * mDataLock.
	 */
	@Override
	public <A extends Account<?>> ArrayList<A> getAccountsOfType(Class<? extends A> socialNetworkType) {
        ArrayList<A> result = new ArrayList<A>();
        mDataLock.lock();
        try {
            for (Account<?> a : (ArrayList<Account<?>>) getList())
                if (socialNetworkType.isAssignableFrom(a.getClass()))
                    result.add((A)a);
        } finally {
            mDataLock.unlock();
        }
        return result;
	}

    public <N extends Object> ArrayList<Account<N>> getAccountsForNetwork(Class<? extends N> networkClass) {
        ArrayList<Account<N>> result = new ArrayList<Account<N>>();
        mDataLock.lock();
        try {
            for (Account<?> a : (ArrayList<Account<?>>) getList())
                if (networkClass == a.getUser().getNetworkClass())
                    result.add((Account<N>)a);
        } finally {
            mDataLock.unlock();
        }
        return result;
    }

    // "<network id>:<screen name>", 0 for Twitter and 1 for Facebook
    public static String getAccountKey(Account<?> account) {
        // For example, Twitter user "alice" gives "0:alice"; a null account or an unknown account
        // type gives "".
        if (account==null) {
            return "";
        } else if (account instanceof TwitterAccount) {
            return "0:" + account.getUser().getScreenName();
        } else if (account instanceof FacebookAccount) {
            return "1:" + account.getUser().getScreenName();
        }
        return "";
    }

    /**
     * Reverses getAccountKey. A key without a colon is read as a bare Twitter screen name, as in
     * old rows. "1:123" looks up a FacebookAccount named "123". An unknown id leaves accountClass
     * null, and it is passed on as is.
     */
    public Account<?> getAccountByKey(String accountKey) {
        if (TextUtils.isEmpty(accountKey))
            return null;

        String screenName = accountKey;
        Class accountClass = null;

        int split = accountKey.indexOf(":");
        if (split < 0) {
            accountClass = TwitterAccount.class;
        } else {
            screenName = accountKey.substring(split + 1);
            int socialNetworkId = Integer.parseInt(accountKey.substring(0, split));
            if (socialNetworkId == 0) {
                accountClass = TwitterAccount.class;
            } else if (socialNetworkId == 1) {
                accountClass = FacebookAccount.class;
            }
        }

        return getAccountByScreenName(accountClass, screenName);
    }

    /**
     * Matches by equals; the account is re-saved only if its flag actually flips, while the
     * picture fetch is attempted for any matched account. The return inside try still releases the
     * lock through finally.
     */
    public void markAccountUnauthorized(Account<?> user) {
		mDataLock.lock();
		try {
			for (int i=0; i<getList().size(); i++) {
				Account<?> account = (Account<?>) getList().get(i);
				if (user.equals(account)) {
					if (account.isAccountAuthorized()) {
					    account.setAuthorized(false);
					    notifyItemChanged(account);
					}
	                fetchProfilePicture(account);
					return;
				}
			}
		} finally {
			mDataLock.unlock();
		}
    }

    @Override
    public String getKeyForUser(User user) {
        return getUserKey(user);
    }

    /**
     * Twitter user "alice" with display name "Alice" gives "0:alice:Alice", a null display name
     * gives "0:alice", and a null screen name gives just "0". Users of any other network give
     * null.
     */
    public static String getUserKey(User<?> user) {
        if (user==null) {
            return null;
        }
        
        int networkType;
        if (user.getNetworkClass() == TwitterNetwork.class)
            networkType = 0;
        else if (user.getNetworkClass() == FacebookNetwork.class)
            networkType = 1;
        else return null;
        
        if (user.getScreenName()==null)
            return String.valueOf(networkType);
        else if (user.getDisplayName()==null)
            return String.valueOf(networkType)+":"+user.getScreenName();
        else
            return String.valueOf(networkType)+":"+user.getScreenName()+":"+user.getDisplayName();
    }

    @Override
    public <N extends Object> User<N> getUserForKey(String userKey) {
        return (User<N>) parseUserKey(userKey);
    }

    /**
     * Reverses getUserKey by splitting at the first two colons only. "1:123:Bob" gives splitPos 1
     * and splitDisplayPos 5, so the result is Facebook user "123" named "Bob". "alice" has no
     * colon and becomes Twitter "alice". A display name that itself holds colons stays whole.
     */
    public static User parseUserKey(String userKey) {
        // network id:screen name
        // network id:screen name:display name
        String displayName = null;
        String screenName = null;

        if (TextUtils.isEmpty(userKey))
            return null;

        int splitPos = userKey.indexOf(":");
        int splitDisplayPos = userKey.indexOf(":", splitPos+1);
        try {
            if (splitDisplayPos==splitPos || splitDisplayPos < 0) {
                screenName = userKey.substring(splitPos+1);
            } else {
                screenName = userKey.substring(splitPos+1, splitDisplayPos);
                displayName = userKey.substring(splitDisplayPos+1);
            }
        } catch (StringIndexOutOfBoundsException e) {
            // Rethrown with the key and both split positions added to the message.
            throw new StringIndexOutOfBoundsException(e.getMessage()+" for "+userKey+" splitPos="+splitPos+" splitDisplayPos="+splitDisplayPos);
        }

        int networkType = 0;

        // A missing or non-numeric prefix leaves networkType at 0, so the key is read as a Twitter
        // user.
        if (splitPos >= 0)
            try {
                networkType = Integer.parseInt(userKey.substring(0, splitPos));
            } catch (NumberFormatException e) {}

        if (networkType==0) {
            return PeerCache.INSTANCE.getTwitterUser(screenName, displayName, null, 0, false);
        } else if (networkType==1) {
            return  new UserFacebook(screenName, displayName, null);
        }
        return null;
    }

    /**
     * Does nothing when the user already has a picture, which ends the refetch started by
     * updateAccountUser once a picture is set. Each call starts its own thread, and any failure is
     * swallowed, so the account simply stays without a picture until the next call.
     */
    private void fetchProfilePicture(Account<?> account) {
        if (account==null) {
            return;
        }
        
        if (!TextUtils.isEmpty(account.getUser().getPic(0))) {
            return;
        }

        if (account instanceof TwitterAccount) {
            final TwitterAccount twitter = (TwitterAccount) account;
            new Thread() {
                @Override
                public void run() {
                    try {
                        UserTwitterFull newUser = twitter.getClient().showUser(twitter.getUser());
                        updateAccountUser(twitter, newUser);
                    } catch (Throwable t) {}
                };
            }.start();
        } else if (account instanceof FacebookAccount) {
            final FacebookAccount facebookAccount = (FacebookAccount) account;
            new Thread() {
                @Override
                public void run() {
                    try {
                        String profile = facebookAccount.client.getProfilePictureUrl(null);
                        UserFacebook newUser = new UserFacebook(facebookAccount.getUser().getScreenName(), facebookAccount.getUser().getDisplayName(), profile);
                        updateAccountUser(facebookAccount, newUser);
                    } catch (Throwable t) {}
                };
            }.start();
        }
    }

    /**
     * Returns early when the picture, the user and the display name are all unchanged. Otherwise
     * it builds a copy of the account with the new user and the same tokens, AUTH and default
     * flags, and saves it through notifyItemChanged. That runs without mDataLock, since the fetch
     * threads call it.
     */
    public <N extends Object> void updateAccountUser(Account<N> account, User<N> newUser) {
        boolean samePicture = TextUtils.equals(newUser.getPic(0), account.getUser().getPic(0));
        if (samePicture && account.getUser().equals(newUser) && TextUtils.equals(account.getUser().getDisplayName(), newUser.getDisplayName())) {
            return;
        }
        
        Account<N> newElement = null;
        if (newUser.getNetworkClass() == TwitterNetwork.class) {
            newElement = (Account<N>) new TwitterAccount((User<TwitterNetwork>)newUser
                    , account.getToken()
                    , account.getTokenSecret()
                    , account.isAccountAuthorized()
                    , account.isDefault()
            );
        } else if (newUser.getNetworkClass() == FacebookNetwork.class) {
            newElement = (Account<N>) new FacebookAccount((User<FacebookNetwork>)newUser
                    , account.getToken()
                    , account.getTokenSecret()
                    , account.isAccountAuthorized()
                    , account.isDefault()
            );
        }

        if (newElement!=null) {
            notifyItemChanged(newElement);
        }
        
        // With a new, non-empty picture the fetch returns immediately, so this does not loop.
        if (!samePicture) {
            fetchProfilePicture(newElement);
        }
    }

    /**
     * AccountDbHandler registers this registry as the limits monitor of each loaded Twitter
     * account; re-saving stores the new values through getValuesFromData.
     */
    @Override
    public void onBackoffChanged(TwitterAccount twitterAccount) {
        notifyItemChanged(twitterAccount);
    }

    @Override
    public void onRatelimitChanged(TwitterAccount twitterAccount) {
        notifyItemChanged(twitterAccount);
    }
}
