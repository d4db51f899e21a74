/*
 * Maps rows of the cookie table to CookieKey and CookieValue[] pairs and back to a primary-key
 * selection. cursorToKey resolves the stored account key through AccountRegistry. cursorToValue
 * decodes the JSON array that DbCookieMaster.buildValues writes. getKeySelectClause and
 * getKeySelectArgs give the same ACCOUNT and DOMAIN pair in matching order.
 */
package com.bridatra.touiteur;

import android.database.Cursor;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.CookieValue;
import com.bridatra.touiteur.log.PlumeLog;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CookieElementHandler implements MapDatabaseElementHandler<CookieKey, CookieValue[]> {
    @Override
    public CookieKey cursorToKey(Cursor cursor) throws InvalidDbEntry {
        int iAccount = cursor.getColumnIndex("ACCOUNT");
        String domain = cursor.getString(cursor.getColumnIndex("DOMAIN"));
        String accountKey = cursor.getString(iAccount);
        AccountRegistry accounts = AccountRegistry.getInstance();
        Account<?> account = accounts.getAccountByKey(accountKey);
        // A row whose account is no longer registered cannot become a key; the exception carries
        // the raw account key and domain so that row can still be addressed.
        if (account==null)
            throw new InvalidDbEntry(new CookieInvalidEntry(this, accountKey, domain));
        return new CookieKey(account, domain);
    }

    @Override
    public String[] getKeySelectArgs(CookieKey key) {
        return new String[]{
                AccountRegistry.getAccountKey(key.account),
                key.domain
        };
    }

    /**
     * Expects COOKIES to hold a quoted JSON array of objects with "data" and "expiration";
     * malformed JSON is logged and null is returned instead of an array.
     */
    private static CookieValue[] parseCookies(Cursor cookiesCursor) {
        String cookies = cookiesCursor.getString(cookiesCursor.getColumnIndex("COOKIES"));
        try {
            JSONArray tmp = new JSONArray(cookies.substring(1, cookies.length()-1)); // strip the quotes added by sqlEscapeString
            CookieValue[] result = new CookieValue[tmp.length()];
            for (int i = 0; i < tmp.length(); i++) {
                JSONObject o = (JSONObject) tmp.get(i);
                result[i] = new CookieValue(o.getString("data"), Long.parseLong(o.getString("expiration")));
            }
            return result;
        } catch (JSONException json) {
            PlumeLog.logWarning(DbCookieMaster.class, "Failed to parse cookies:"+cookies, json);
            return null;
        }
    }

    @Override
    public CookieValue[] cursorToValue(Cursor cursor) {
        return parseCookies(cursor);
    }

    @Override
    public String getKeySelectClause(CookieKey key) {
        return "ACCOUNT=? AND DOMAIN=?";
    }
}
