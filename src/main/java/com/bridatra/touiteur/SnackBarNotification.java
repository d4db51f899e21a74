/*
 * Keeps a stored snapshot of counters, one per account and touit type, in the SQLite table
 * Counters, which the base class loads into memory. It shows a snack bar message when the live
 * counter in DBTouitCounters rises above that snapshot. Once loading finishes it listens to
 * DBTouitCounters. Each counter change, and each snack bar attach or detach, goes through
 * triggerCounterUpdate: it moves to the UI thread, expands a null account into every authorized
 * Twitter and Facebook account and a -1 type into that network's types, then calls
 * updateCounterFor for each key. updateAccountCounter compares the two values, may show a message,
 * then stores the new counter unless it returned early on a first run. The attached snack bar and
 * activity are shared state, used to show messages and to open the account/type view on click.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.mrengineer13.snackbar.SnackBar;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitType;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.utils.PrefsHelper;

import org.calrevio.asyncdb.InMemoryHashmapDb;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.InvalidEntry;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;

public class SnackBarNotification extends InMemoryHashmapDb<AccountTouitType,Integer> implements SnackBar.OnMessageClickListener, DBTouitCounters.TouitCountersListener {

    // must be initialized before INSTANCE, the constructor uses it
    private static final MapDatabaseElementHandler<AccountTouitType,Integer> elementHandler = new MapDatabaseElementHandler<AccountTouitType,Integer>() {
        @NonNull
        @Override
        public AccountTouitType cursorToKey(@NonNull Cursor cursor) throws InvalidDbEntry {
            // Rows store the type as an int and the account as its registry key string, which
            // AccountRegistry turns back into an Account.
            int idTouitType = cursor.getColumnIndex("TYPE");
            int idColumnAccount = cursor.getColumnIndex("ACCOUNT");
            final int type = cursor.getInt(idTouitType);
            final String accountStr = cursor.getString(idColumnAccount);
            final Account account = AccountRegistry.getInstance().getAccountByKey(accountStr);
            if (account != null)
                return new AccountTouitType(account, type);
            // An account key that the registry no longer knows makes the row invalid; the select
            // args follow the TYPE then ACCOUNT order of getKeySelectClause so that exact row can
            // be found.
            throw new InvalidDbEntry(new InvalidEntry() {
                @NonNull
                @Override
                public String[] getSelectArgs() {
                    return new String[]{String.valueOf(type), accountStr};
                }
            });
        }
        @NonNull
        @Override
        public Integer cursorToValue(@NonNull Cursor cursor) {
            int idIdColumnCount = cursor.getColumnIndex("COUNT");
            return cursor.getInt(idIdColumnCount);
        }
        @NonNull
        @Override
        public String getKeySelectClause(AccountTouitType key) {
            // The placeholder order must match the array built in getKeySelectArgs.
            return "TYPE=? AND ACCOUNT=?";
        }
        @NonNull
        @Override
        public String[] getKeySelectArgs(@NonNull AccountTouitType key) {
            // The account is written with the same registry key form that getValuesFromData stores
            // and cursorToKey reads back.
            return new String[] { String.valueOf(key.getTouitType()), AccountRegistry.getAccountKey(key.getAccount()) };
        }
    };

    private SnackBar snackBar;
    private Activity activity;

    /**
     * Built when the class is first loaded; the constructor reads Touiteur.appContext, so that
     * context must already be set.
     */
    public static SnackBarNotification INSTANCE = new SnackBarNotification();

    private SnackBarNotification() {
        super(createDataSource(Touiteur.appContext), "SnackBarNotification", TouiteurLog.getLogger());
    }

    private static SqliteMapDataSource<AccountTouitType, Integer> createDataSource(Context context) {
        // The database file name matches the one given to the SQLiteOpenHelper in
        // createSqliteHelper.
        return new SqliteMapDataSource<>(context, createSqliteHelper(context), "Counters", "SnackBarNotifs.sqlite", elementHandler);
    }

    @Override
    protected void preloadInit(Object preloadObject) {
        // make sure the accounts are loaded
        AccountRegistry.getInstance();

        super.preloadInit(preloadObject);
    }

    @Override
    protected void finishLoadingInMemory() {
        // Registering only after the superclass finishes means counter changes that happen during
        // loading are not processed here.
        super.finishLoadingInMemory();
        // now we can hook on any counter change to send the notification
        DBTouitCounters.getInstance().addListener(this);
    }

    /**
     * Re-attaching the same snack bar returns at once with no refresh. A new one takes over the
     * click listener, and the activity is kept for string lookup and startActivity. Passing null
     * clears both without triggering any update.
     */
    public void attachSnackBar(SnackBar snackBar, Activity activity) {
        if (this.snackBar == snackBar)
            return;

        this.snackBar = snackBar;
        this.activity = activity;
        if (this.snackBar != null) {
            this.snackBar.setOnClickListener(this);

            // notify that we may have new messages to show since the last snackbar display
            if (isDataLoaded()) {
                TouiteurLog.d(DBTouitCounters.class, "[SNACKBAR_DUPLICATION] ===> attachSnackBar call triggerCounterUpdate ANY_TOUIT_TYPE");
                // A null account with type -1 means every authorized account and all of its types;
                // it is unforced, because a snack bar is attached at this point.
                triggerCounterUpdate(null, -1, false, null);
            }
        }
    }

    /**
     * Only the currently attached snack bar can be detached; any other instance is ignored.
     */
    public void detachSnackBar(SnackBar snackBar) {
        if (snackBar == this.snackBar) {
            TouiteurLog.d(DBTouitCounters.class, "[SNACKBAR_DUPLICATION] ===> detachSnackBar call triggerCounterUpdate ANY_TOUIT_TYPE");
            // Forcing lets the posted update run even if the snack bar has been cleared by then,
            // so the stored snapshot still catches up with the live counters.
            triggerCounterUpdate(null, -1, true, null);
            if (this.snackBar != null) {
                this.snackBar.setOnClickListener(null);
                this.snackBar = null;
            }
        }
    }

    @Override
    public void onMessageClick(Parcelable token) {
        // The token is the AccountTouitType passed to show() in updateAccountCounter; the activity
        // used is the one from the last attach.
        Intent i = TouiteurMain.getIntentJumpToAccountType((AccountTouitType)token);
        activity.startActivity(i);
    }

    private static SQLiteOpenHelper createSqliteHelper(Context context) {
        return new SQLiteOpenHelper(context, "SnackBarNotifs.sqlite", null, 1) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                // The composite primary key allows one row per type and account pair; COUNT
                // defaults to 0.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS Counters (TYPE INTEGER not null, ACCOUNT VARCHAR not null, COUNT INTEGER default 0, "
                                + "PRIMARY KEY (TYPE, ACCOUNT));");
            }

            // Schema version is 1 and no upgrade steps are defined.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

        };
    }

    @Override
    protected ContentValues getValuesFromData(AccountTouitType key,
                                              Integer counter, boolean isUpdate) throws RuntimeException {
        // Column names must match the ones read by elementHandler.
        ContentValues values = new ContentValues(3);
        values.put("TYPE", key.getTouitType());
        values.put("ACCOUNT", AccountRegistry.getAccountKey(key.getAccount()));
        values.put("COUNT", counter);
        return values;
    }

    private void updateCounterFor(@NonNull AccountTouitType accountType, TouitReceiverCounter touitReceiverCounter ) {
        TouiteurLog.d(SnackBarNotification.class, "updateAccountCounter: key = " + accountType);

        // The new value is the live counter DBTouitCounters holds for the same key.
        updateAccountCounter(accountType, DBTouitCounters.getInstance().get(accountType), touitReceiverCounter);
    }

    /**
     * Shows a message only when a snack bar is attached, a stored value exists and is lower, the
     * notification preference for the type is on, and the key is not type 1 while stream mode is
     * WhenRunning. Example: stored 4 and new 7 shows a message; a missing entry and new 7 only
     * stores 7; stored 7 and new 3 stores 3 silently.
     */
    private void updateAccountCounter(@NonNull AccountTouitType key, int newCounter, TouitReceiverCounter touitReceiverCounter) {
        Integer oldCounter = get(key);
        TouiteurLog.d(SnackBarNotification.class, "[SNACKBAR_DUPLICATION] updateAccountCounter: oldCounter = " + oldCounter + ", newCounter = " + newCounter + ", key = " + key + ", touitReceiverCounter = " + touitReceiverCounter);

        if ( snackBar != null
                && ( oldCounter!=null && oldCounter.intValue()<newCounter )
                && UserPreferences.getInstance().getBoolean(NotificationHelper.getPreferenceForType(key.getTouitType()))
                && ( !(key.getTouitType() == 1
                    && UserPreferences.getInstance().getStringEnum(UserPreferences.StreamMode2)== UserPreferences.StreamingMode.WhenRunning) ) ) {

            String snackText = null;

            // Generic wording is used when the account's network has a single authorized account;
            // otherwise the text names the account.
            boolean singleAccount = !AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(key.getAccount().getUser().getNetworkClass());

            // Only types 1, 2, 3 and 6 produce text; any other type leaves snackText null, so
            // nothing is shown but the counter is still stored.
            switch (key.getTouitType()) {
                case 1:
                    if (singleAccount) {
                        snackText = activity.getString(R.string.msg_snack_single_new_tweets);
                    } else {
                        snackText = activity.getString(R.string.msg_snack_account_new_tweets, key.getAccount().getAccountName());
                    }
                    break;

                case 2:
                    if (singleAccount) {
                        snackText = activity.getString(R.string.msg_snack_single_new_mentions);
                    } else {
                        snackText = activity.getString(R.string.msg_snack_account_new_mentions, key.getAccount().getAccountName());
                    }
                    break;

                case 3:
                    if (singleAccount) {
                        snackText = activity.getString(R.string.msg_snack_single_new_dms);
                    } else {
                        snackText = activity.getString(R.string.msg_snack_account_new_dms, key.getAccount().getAccountName());
                    }
                    break;

                case 6:
                    if (singleAccount) {
                        snackText = activity.getString(R.string.msg_snack_single_new_posts);
                    } else {
                        snackText = activity.getString(R.string.msg_snack_account_new_posts, key.getAccount().getAccountName());
                    }
                    break;
            }

            if (snackText != null) {

                // don't show messages on the first run for this type
                if (PrefsHelper.get().isFirstRun(key.getTouitType())) {
                    TouiteurLog.d(SnackBarNotification.class, "[SNACKBAR_DUPLICATION] ===> PrefsHelper isFirstRun");
                    return;
                }

                TouiteurLog.d(SnackBarNotification.class, "[SNACKBAR_DUPLICATION] updateAccountCounter: SHOW SNACKBAR WITH THE MESSAGE '" + snackText + "'");
                snackBar.setSnackBarClickable(true);
                // The key is passed as the token that onMessageClick casts back to open the
                // matching view.
                snackBar.show(snackText, activity.getString(R.string.msg_snack_view_action), SnackBar.Style.INFO, 0, key, (short) 5000);
            }
        }

        // The value is stored whether or not a message was shown, so the next comparison starts
        // from it.
        put(key, newCounter);
        TouiteurLog.d(SnackBarNotification.class, "[SNACKBAR_DUPLICATION] updateAccountCounter: store newCounter in DB, call put method with params: key = " + key + ", newCounter = " + newCounter);
    }

    //
    // TouitCountersListener

    @Override
    public void onStoredTouitCounterChanged(@Nullable Account<?> account, int type, TouitReceiverCounter touitReceiverCounter) {
        TouiteurLog.d(SnackBarNotification.class, "[SNACKBAR_DUPLICATION] onStoredTouitCounterChanged call triggerCounterUpdate: counterType = " + type + ", account = " + (account != null ? account.getAccountName() : null));

        // The account may be null, which fans out to all authorized accounts; listener updates are
        // never forced.
        triggerCounterUpdate(account, type, false, touitReceiverCounter);
    }

    /**
     * All work runs through Touiteur.uiHandler on the UI thread, so snack bar and activity access
     * happen there.
     */
    private void triggerCounterUpdate(@Nullable final Account<?> account, final int type, final boolean force, final TouitReceiverCounter touitReceiverCounter) {
        TouiteurLog.d(SnackBarNotification.class,"[SNACKBAR_DUPLICATION] triggerCounterUpdate: counterType = " + type + ", account = " + (account != null ? account.getAccountName() : null) + ", force = " + force);

        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no snack bar and no force, nothing is compared or stored.
                if (snackBar == null && !force) {
                    return;
                }

                // Each recursive call posts its own runnable with a non-null account and the same
                // type, so it lands in one of the branches below.
                if (account == null) {
                    // all authorized accounts
                    for (TwitterAccount acc : AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class)) {
                        if (acc.isAccountAuthorized()) {
                            TouiteurLog.d(SnackBarNotification.class,"[SNACKBAR_DUPLICATION] triggerCounterUpdate call for Twitter account");
                            triggerCounterUpdate(acc, type, force, touitReceiverCounter);
                        }
                    }
                    for (FacebookAccount acc : AccountRegistry.getInstance().getAccountsOfType(FacebookAccount.class)) {
                        if (acc.isAccountAuthorized()) {
                            TouiteurLog.d(SnackBarNotification.class,"[SNACKBAR_DUPLICATION] triggerCounterUpdate call for Facebook account");
                            triggerCounterUpdate(acc, type, force, touitReceiverCounter);
                        }
                    }
                } else if (type == -1) {
                    if (account.getUser().getNetworkClass() == TwitterNetwork.class) {
                        TouiteurLog.d(SnackBarNotification.class,"[SNACKBAR_DUPLICATION] triggerCounterUpdate call updateAccountCounter for TwitterNetwork, when counterType = ANY_TOUIT_TYPE");
                        updateCounterFor(new AccountTouitType(account, 3), touitReceiverCounter);
                        updateCounterFor(new AccountTouitType(account, 2), touitReceiverCounter);
                        updateCounterFor(new AccountTouitType(account, 1), touitReceiverCounter);
                    } else if (account.getUser().getNetworkClass() == FacebookNetwork.class) {
                        TouiteurLog.d(SnackBarNotification.class,"[SNACKBAR_DUPLICATION] triggerCounterUpdate call updateAccountCounter for FacebookNetwork, when counterType = ANY_TOUIT_TYPE");
                        updateCounterFor(new AccountTouitType(account, 6), touitReceiverCounter);
                    }
                } else {
                    TouiteurLog.d(SnackBarNotification.class,"[SNACKBAR_DUPLICATION] triggerCounterUpdate call updateAccountCounter");
                    updateCounterFor(new AccountTouitType(account, type), touitReceiverCounter);
                }
            }
        });
    }
}
