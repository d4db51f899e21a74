/*
 * Turns stored account rows into Twitter or Facebook account objects, and builds the selection
 * that finds the stored row for a given account. The NAME column holds either "<network
 * id>:<screen name>" or, for Twitter, a bare screen name, so Twitter lookups match both forms.
 * cursorToItem parses NAME to choose the network, builds the user and then the account from the
 * token, secret, AUTH and DEF columns. Columns added by later schema versions are read only when
 * present. A row that yields no account is logged and reported as InvalidDbEntry, carrying an
 * AccountInvalidEntry keyed by the raw NAME.
 */
package com.bridatra.touiteur;

import android.database.Cursor;
import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.UserFacebook;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.PlumeLog;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.DatabaseElementHandler;

final class AccountDbHandler implements DatabaseElementHandler {
    
    /**
     * For a Twitter account this binds both the prefixed key and the bare screen name, one for
     * each placeholder of getItemSelectClause. For example, user "alice" gives {"0:alice",
     * "alice"}, so rows stored without a network prefix are still found. Other accounts bind only
     * the key.
     */
    @Override
    public String[] getItemSelectArgs(Object newElement) {
        Account<?> userTarget = (Account<?>)newElement;
        if (userTarget instanceof TwitterAccount)
            return new String[]{AccountRegistry.getAccountKey(userTarget), userTarget.getUser().getScreenName()};
        return new String[]{AccountRegistry.getAccountKey(userTarget)};
    }

    /**
     * The placeholder count must match getItemSelectArgs for the same element; both methods branch
     * on TwitterAccount in the same way.
     */
    @Override
    public String getItemSelectClause(Object newElement) {
        Account<?> userTarget = (Account<?>)newElement;
        if (userTarget instanceof TwitterAccount)
            return "NAME=? OR NAME=?";
        return "NAME=?";
    }

    @Override
    public Object cursorToItem(Cursor cursor) throws InvalidDbEntry {
        // getColumnIndex returns -1 for a missing column; DISPLAY and AVATAR are checked before
        // use because onUpgrade adds them only in later schema versions.
        int colName = cursor.getColumnIndex("NAME"); 
        int colDisplay = cursor.getColumnIndex("DISPLAY");
        int colAvatar = cursor.getColumnIndex("AVATAR");

        User user = null;
        
        final String value = cursor.getString(colName);
        if (!TextUtils.isEmpty(value)) {
            String screenName = value;
            Class<?> socialNetworkClass = null;

            // Without a colon the whole value is a Twitter screen name; otherwise the prefix is
            // the network id. "0:alice" gives Twitter "alice" and "1:123" gives Facebook "123".
            // "2:x" leaves the class null, so no user is built and the row is rejected below. A
            // non-numeric prefix makes parseInt throw NumberFormatException out of this method.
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
            // An empty part after the colon, as in "0:", also leaves user null and ends in
            // InvalidDbEntry.
            if (socialNetworkClass != null && !TextUtils.isEmpty(screenName)) {
                String displayName = null;
                String avatarUrl = null;
                if (colDisplay>=0)
                    displayName = cursor.getString(colDisplay);
                if (colAvatar==-1)
                    avatarUrl = null;
                else
                    avatarUrl = cursor.getString(colAvatar);

                if (socialNetworkClass == TwitterNetwork.class) {
                    // Twitter users are obtained from the shared PeerCache rather than constructed
                    // here, unlike Facebook users.
                    user = PeerCache.INSTANCE.getTwitterUser(screenName, displayName, avatarUrl, 0, true);
                } else if (socialNetworkClass == FacebookNetwork.class) {
                    // old Facebook entries kept the id in TOKEN and the name in NAME
                    if (displayName == null) {
                        int columnIndex = cursor.getColumnIndex("TOKEN");
                        displayName = screenName;
                        screenName = cursor.getString(columnIndex);
                    }
                    user = new UserFacebook(screenName, displayName, avatarUrl);
                }
            }
        }
        
        // An account is built only for the two network classes handled below; TOKEN, TOKENSECRET,
        // AUTH and DEF are read without a presence check, since both the onCreate schema and the
        // upgraded table have them.
        Account<?> account = null;
        if (user!=null) {
            if (user.getNetworkClass() == TwitterNetwork.class) {
                account = new TwitterAccount(user
                        , cursor.getString(cursor.getColumnIndex("TOKEN"))
                        , cursor.getString(cursor.getColumnIndex("TOKENSECRET"))
                        , cursor.getInt(cursor.getColumnIndex("AUTH"))!=0
                        , cursor.getInt(cursor.getColumnIndex("DEF"))!=0
                        );
                // RATE_RESET and BACKOFF_RESET exist only from schema version 9, so they are
                // restored only when the cursor has them. BACKOFF_RESET holds an absolute end
                // time, as written by getValuesFromData.
                int colBackoff = cursor.getColumnIndex("BACKOFF_RESET");
                if (colBackoff>=0)
                    ((TwitterAccount)account).setBackoffEndPeriod(cursor.getLong(colBackoff));
                int colRateLimit = cursor.getColumnIndex("RATE_RESET");
                if (colRateLimit>=0)
                    ((TwitterAccount)account).setRateLimitResetInSeconds(cursor.getLong(colRateLimit));

                ((TwitterAccount)account).setLimitsMonitor(AccountRegistry.getInstance());

            } else if (user.getNetworkClass() == FacebookNetwork.class) {
                account = new FacebookAccount(user
                        , cursor.getString(cursor.getColumnIndex("TOKEN"))
                        , cursor.getString(cursor.getColumnIndex("TOKENSECRET"))
                        , cursor.getInt(cursor.getColumnIndex("AUTH"))!=0
                        , cursor.getInt(cursor.getColumnIndex("DEF"))!=0
                        );
            }
        }
        
        // The raw NAME is kept as the key so that AccountInvalidEntry can select exactly this row
        // through its select args.
        if (account==null) {
            final String key = cursor.getString(cursor.getColumnIndex("NAME"));
            PlumeLog.logError(AccountRegistry.class, "Unsupported account "+user+" from:"+key);
            throw new InvalidDbEntry(new AccountInvalidEntry(this, key));
        }
        
        return account;
    }

};
