/*
 * Keeps HTTP cookies in memory keyed by account and domain, backed by a SQLite table holding one
 * JSON-encoded cookie array per key. onCookiesReceived parses each Set-Cookie header, checks its
 * domain against the request host and merges it into the stored array under the data lock and a
 * modifying transaction. setHttpEngineCookies walks the host and its parent domains and sets a
 * Cookie header from the unexpired values. buildValues writes rows and CookieElementHandler reads
 * them back, so the JSON layout and quoting must stay in step between the two.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import co.tophe.CookieManager;
import co.tophe.HttpEngine;
import co.tophe.ImmutableHttpRequest;
import co.tophe.utils.DateUtils;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.CookieValue;
import com.bridatra.touiteur.log.PlumeLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.calrevio.asyncdb.InMemoryHashmapDb;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers and restores HTTP cookies per account and domain.
 */
public final class DbCookieMaster extends InMemoryHashmapDb<CookieKey, CookieValue[]> implements CookieManager {

    // the handler must exist before the instance is built
    private static final MapDatabaseElementHandler<CookieKey, CookieValue[]> cookieHandler = new CookieElementHandler();
	private static final DbCookieMaster instance = new DbCookieMaster();
    /**
     * Splits a host on literal dots; the backslash keeps the dot from matching any character.
     */
    private static final Pattern dotPattern = Pattern.compile("\\.");
	
	public static DbCookieMaster getInstance() { return instance; }

    /**
     * The registry is created before loading because CookieElementHandler.cursorToKey resolves
     * every row's account through it; a row whose account is missing becomes an invalid entry.
     */
    @Override
    public void preloadInit(Object param) {
        AccountRegistry.getInstance(); // make sure the account list is created first
        super.preloadInit(param);
    }

    private long loadStartTime;
    @Override
    public void startLoadingInMemory() {
        if (Touiteur.logger != null)
            Touiteur.logger.d("started loading DBCookieMaster");
        // The start time is only taken when a logger exists, the only case in which
        // finishLoadingInMemory reports the elapsed time.
        if (Touiteur.logger != null)
            loadStartTime = System.currentTimeMillis();
        super.startLoadingInMemory();
    }

    @Override
    public void finishLoadingInMemory() {
        super.finishLoadingInMemory();
        if (Touiteur.logger != null)
            Touiteur.logger.d("finished loading DBCookieMaster in "+(System.currentTimeMillis()-loadStartTime));
    }

    /**
     * The open helper manages a database named CookieV3 at schema version 3; its table is keyed on
     * ACCOUNT and DOMAIN, so each account and domain pair has one row whose COOKIES column holds
     * the whole array.
     */
    private DbCookieMaster() {
		super(
				new SqliteMapDataSource<>(Touiteur.appContext, new SQLiteOpenHelper(Touiteur.appContext, "CookieV3", null, 3) {

					@Override
					public void onCreate(SQLiteDatabase db) {
						db.execSQL("CREATE TABLE IF NOT EXISTS CookieV3 (ACCOUNT VARCHAR not null, DOMAIN VARCHAR not null, EXPIRE LONG, COOKIES VARCHAR not null,PRIMARY KEY (ACCOUNT, DOMAIN));");
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        PlumeLog.logDebug(DbCookieMaster.class, "Upgrade DBCookieMaster from: "+oldVersion+" to: "+newVersion);
                        // A downgrade or same-version call leaves the schema untouched.
                        if (oldVersion >= newVersion)
							return;

						// The current table is created first so both migration steps below have a
						// target to insert into.
						db.execSQL("CREATE TABLE IF NOT EXISTS CookieV3 (ACCOUNT VARCHAR not null, DOMAIN VARCHAR not null, EXPIRE LONG, COOKIES VARCHAR not null,PRIMARY KEY (ACCOUNT, DOMAIN));");

                        // For a database older than version 2, rows of the Cookie table, one
                        // cookie each with a VALUE column, are grouped into a set per account and
                        // domain and rewritten as one array row per key in CookieV3.
                        if (oldVersion < 2) {
                            try {
                                // If this table cannot be queried, the SQLException is caught by
                                // the outer handler and this step is skipped.
                                Cursor c = db.query("Cookie", null, null, null, null, null, null);
                                Map<CookieKey, Set<CookieValue>> accountCookies = new ArrayMap<>(c.getCount());
                                try {
                                    if (c.moveToFirst()) {
                                        AccountRegistry accounts = AccountRegistry.getInstance();
                                        int iAccountType = c.getColumnIndex("ACCOUNT");
                                        int iDomain = c.getColumnIndex("DOMAIN");
                                        int iExpire = c.getColumnIndex("EXPIRE");
                                        int iValue = c.getColumnIndex("VALUE");
                                        do {
                                            Account<?> account = accounts.getAccountByKey(c.getString(iAccountType));
                                            String domain = c.getString(iDomain);
                                            long expire = c.getLong(iExpire);
                                            String value = c.getString(iValue);
                                            CookieKey key = new CookieKey(account, domain);
                                            Set<CookieValue> values = accountCookies.get(key);
                                            if (values == null) {
                                                // The set collapses values that CookieValue treats
                                                // as equal.
                                                values = new HashSet<>();
                                                accountCookies.put(key, values);
                                            }
                                            values.add(new CookieValue(value, expire));
                                        } while(c.moveToNext());
                                    }
                                } catch (SQLException ignored) {
                                } finally {
                                    c.close();
                                }
                                // The table is dropped after the cursor is closed; a read error
                                // partway still reaches this drop, keeping only the rows grouped
                                // so far.
                                db.execSQL("DROP TABLE Cookie");
                                for (CookieKey key : accountCookies.keySet()) {
                                    Set<CookieValue> values = accountCookies.get(key);
                                    CookieValue[] vs = values.toArray(new CookieValue[values.size()]);
                                    // buildValues is static, so this produces the same row layout
                                    // as normal writes without depending on the instance.
                                    ContentValues v = DbCookieMaster.getInstance().buildValues(key, vs);
                                    try {
                                        // A failed insert for one key is ignored so the remaining
                                        // keys still migrate.
                                        db.insertOrThrow("CookieV3", null, v);
                                    } catch (SQLException ignored) {
                                    }
                                }
                            } catch (SQLException ignored) {
                            }
                        }
                        // For a database older than version 3, the CookieV2 table is migrated the
                        // same way; a version 1 database runs both steps in order.
                        if (oldVersion < 3) {
                            try {
                                Cursor c = db.query("CookieV2", null, null, null, null, null, null);
                                Map<CookieKey, Set<CookieValue>> accountCookies = new ArrayMap<>(c.getCount());
                                try {
                                    if (c.moveToFirst()) {
                                        AccountRegistry accounts = AccountRegistry.getInstance();
                                        int iAccountType = c.getColumnIndex("ACCOUNT");
                                        int iDomain = c.getColumnIndex("DOMAIN");
                                        int iExpire = c.getColumnIndex("EXPIRE");
                                        int iValue = c.getColumnIndex("VALUE");
                                        do {
                                            Account<?> account = accounts.getAccountByKey(c.getString(iAccountType));
                                            String domain = c.getString(iDomain);
                                            long expire = c.getLong(iExpire);
                                            String value = c.getString(iValue);
                                            CookieKey key = new CookieKey(account, domain);
                                            Set<CookieValue> values = accountCookies.get(key);
                                            if (values == null) {
                                                values = new HashSet<>();
                                                accountCookies.put(key, values);
                                            }
                                            values.add(new CookieValue(value, expire));
                                        } while(c.moveToNext());
                                    }
                                } catch (SQLException ignored) {
                                } finally {
                                    c.close();
                                }
                                db.execSQL("DROP TABLE CookieV2");
                                for (CookieKey key : accountCookies.keySet()) {
                                    Set<CookieValue> values = accountCookies.get(key);
                                    CookieValue[] vs = values.toArray(new CookieValue[values.size()]);
                                    ContentValues v = DbCookieMaster.getInstance().buildValues(key, vs);
                                    try {
                                        db.insertOrThrow("CookieV3", null, v);
                                    } catch (SQLException ignored) {
                                    }
                                }
                            } catch (SQLException ignored) {
                            }
                        }
					}
				}, "CookieV3", "AccountCookies.sqlite", cookieHandler),
				"DBCookieMaster",
				PlumeLog.getLogger()
				);
		
		if (Touiteur.logger!=null)
			Touiteur.logger.d("Created new DBColumnSession Instance");
	}

	/**
	 * The modification flag is not used: inserts and updates write the same full row.
	 */
	@Override
	public ContentValues getValuesFromData(CookieKey key, CookieValue[] cookies, boolean modification) throws RuntimeException {
        return buildValues(key, cookies);
    }

    /**
     * Serialises the array as a JSON array of objects holding each cookie's string form under
     * "data" and its expiration under "expiration", the layout parseCookies reads. EXPIRE is
     * always written as 1. A cookie whose JSON object fails to build is left out, so the stored
     * array can be shorter than the input.
     */
    protected static ContentValues buildValues(CookieKey key, CookieValue[] cookies) throws RuntimeException {
        ContentValues values = new ContentValues(3);
        values.put("ACCOUNT", AccountRegistry.getAccountKey(key.account));
        values.put("DOMAIN", key.domain);

        values.put("EXPIRE", 1);

        JSONArray tmp = new JSONArray();
        for (CookieValue c : cookies) {
            JSONObject tmpc = new JSONObject();
            try {
                tmpc.put("data", c.toString());
                tmpc.put("expiration", c.expiration);
                tmp.put(tmpc);
            } catch (JSONException ignored) {
            }
        }
        values.put("COOKIES", DatabaseUtils.sqlEscapeString(tmp.toString())); // the loader strips the surrounding quotes
        return values;
    }

	/**
	 * Returns the string form of each unexpired cookie stored under this exact key, or null when
	 * the key has no entry or every cookie has expired. An expiration of 0 never expires; a cookie
	 * with expiration 5000 is dropped once the server time from OAuthConsumerTwitter reaches 5000.
	 */
	private List<String> getCookies(Account<?> accountId, String domain) {
		CookieValue[] cookies = get(new CookieKey(accountId, domain));
		List<String> result = null;
		if (cookies!=null) {
			for (CookieValue cookie: cookies) {
				// check for expired cookie
				boolean expired = cookie.expiration!=0 && cookie.expiration<=OAuthConsumerTwitter.instance.getServerTime();
				if (!expired) {
					if (result==null)
						result = new ArrayList<>();
					result.add(cookie.toString());
				}
			}
		}
		return result;
	}

    private void applyCookiesForHost(HttpEngine<?,?> http, String host) {
        if (TextUtils.isEmpty(host))
            return;

        // Hosts under twitter.com get no Cookie header from this store.
        if (host.endsWith(".twitter.com"))
            return;

        String[] parts = dotPattern.split(host);
        // domain grows by one label per iteration from the right: for api.example.com it becomes
        // .com, then .example.com, then api.example.com, since every label except the first gets a
        // leading dot.
        String domain = "";

        // iterate on the host parts to also match the parent domains
        for (int i = parts.length -  1; i >= 0; i--) {
            StringBuilder buf = new StringBuilder();
            if (i>0)
                buf.append('.');
            buf.append(parts[i]);
            if (domain.length() > 0)
                buf.append(domain);
            domain = buf.toString();

            // The top-level label alone is never looked up.
            if (i==parts.length -  1)
                continue;

            Account<?> account = null;
            // Only requests carrying a Twitter account use that account's cookies; any other
            // request looks up entries stored with a null account.
            if (http.getHttpRequest() instanceof HttpTwitterRequest)
                account = ((HttpTwitterRequest<?>) http.getHttpRequest()).getAccount();
            List<String> sent = getCookies(account, domain);
            // At api.example.com both .example.com and example.com are looked up; the full host at
            // i == 0 has no leading dot, so only one lookup runs there.
            if (i > 0) {
                // A parent domain may also be stored without its leading dot.
                List<String> bare = getCookies(account, domain.substring(1));
                if (sent == null)
                    sent = bare;
                else if (bare != null)
                    sent.addAll(bare);
            }
            // Values are joined with "; " into one header value; setHeader is called once for each
            // level that has cookies.
            if (sent != null) {
                StringBuilder cookieHeader = new StringBuilder();
                for (int j = 0; j < sent.size(); j++) {
                    if (cookieHeader.length() != 0)
                        cookieHeader.append("; ");
                    if (!TextUtils.isEmpty(sent.get(j)))
                        cookieHeader.append(sent.get(j));
                }
                http.setHeader("Cookie", cookieHeader.toString());
            }
        }
    }

    @Override
    public void setHttpEngineCookies(HttpEngine<?, ?> http) {
        Uri sUri = http.getHttpRequest().getUri();
        if (sUri!=null && sUri.getHost()!=null) {
            applyCookiesForHost(http, sUri.getHost());

            // Requests to a tweetmarker.net host also get the cookies stored for
            // tweetmarker.watermark.io.
            if (sUri.getHost().endsWith("tweetmarker.net"))
                applyCookiesForHost(http, "tweetmarker.watermark.io");
        }
    }

    /**
     * Compares case-insensitively after dropping one leading dot: mobile.example.com matches
     * .example.com and example.com, but badexample.com does not match example.com because a dot
     * must precede the domain. An empty domain or a lone dot never matches.
     */
    private static boolean domainMatches(String host, String domain) {
        String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.US);
        if (d.isEmpty())
            return false;
        String h = host.toLowerCase(Locale.US);
        return h.equals(d) || h.endsWith("." + d);
    }

    @Override
	public void onCookiesReceived(ImmutableHttpRequest http) throws IOException {
		// A response without usable headers, or one whose header access throws one of these
		// runtime exceptions, is ignored.
		try {
            if (http.getHttpResponse().getHeaderFields()==null)
                return;
            if (http.getHttpResponse().getHeaderFields().isEmpty())
                return;
        } catch (IllegalArgumentException|IllegalStateException|NullPointerException e) {
            return;
        }
		Uri sUri = http.getHttpRequest().getUri();
		String host = sUri.getHost();
        if (TextUtils.isEmpty(host))
            return;
        for (String headerName: http.getHttpResponse().getHeaderFields().keySet()) {
            if (!"set-cookie".equalsIgnoreCase(headerName)) // header names are case insensitive
                continue;
            List<String> arr = http.getHttpResponse().getHeaderFields().get(headerName);
            String domain;
            long exp;
			// The account comes from the request, so cookies are stored under the same key that
			// applyCookiesForHost later looks up.
			Account<?> account = null;
			if (http.getHttpRequest() instanceof HttpTwitterRequest)
				account = ((HttpTwitterRequest<?>) http.getHttpRequest()).getAccount();
			// The lock and transaction are taken once per Set-Cookie header and released in the
			// finally block, so every put for that header's values runs inside one modifying
			// transaction.
			mDataLock.lock();
			pushModifyingTransaction();
			try {
				nextCookie:
				for (int j = 0; j < arr.size(); j++) {
					// The first segment is the name=value pair; the rest are attributes, trimmed
					// and lowercased, so Expires and EXPIRES are both recognised and a domain
					// value is stored in lowercase.
					final String[] temparr = arr.get(j).split(";");
					if (temparr.length == 0)
						continue;
					String value = temparr[0];
					// Defaults are no expiry (0) and the request host as domain. Attributes are
					// applied in order, so a later Expires or Max-Age overrides an earlier one.
					exp = 0;
					domain = host;
					for (int i = 1; i < temparr.length; i++) {
						String val = temparr[i];
						val = StringUtils.stringToLowercase(val.trim());
						if (val.startsWith("expires=")) {
							String v = val.substring("expires=".length());
							Date d = DateUtils.parseDate(v);
							if (d != null) {
								// An Expires date at epoch 0 is stored as 0, the same as a cookie
								// with no expiry.
								if (d.getTime() == 0) {
									exp = 0;
								} else {
									exp = d.getTime() - 0;
								}
							} else {
								// invalid date format
								exp = -1;
							}
						} else if (val.startsWith("max-age=")) {
							String v = val.substring("max-age=".length());
							long now = System.currentTimeMillis();
							// max-age is in seconds: max-age=60 at now=1000 gives 61000 ms. A
							// value that is not a number is ignored.
							try {
								exp = (Integer.parseInt(v) * 1000L) + now;
							} catch (NumberFormatException ignored) {
							}
						} else if (val.startsWith("domain=")) {
							domain = val.substring("domain=".length());
						}
					}
					// An unparseable Expires date sets -1, which drops the cookie here; so does an
					// empty Domain attribute.
					if (TextUtils.isEmpty(domain) || exp < 0)
						continue;
					// A cookie whose domain does not cover the request host is dropped, so a
					// response cannot store cookies for an unrelated domain.
					if (!domainMatches(host, domain))
						continue;

					CookieValue cookie = new CookieValue(value, exp);
					// On twitter.com subdomains the lang cookie is rewritten to the display
					// language preference, or the device language when the preference is phone,
					// and dnt is forced to 1; both keep the received expiry.
					if (domain.endsWith(".twitter.com")) {
						if ("lang".equals(cookie.getKey())) {
							String newLang = UserPreferences.getInstance().getValue(UserPreferences.DisplayLanguage);
							if ("phone".equals(newLang)) {
								newLang = Locale.getDefault().getLanguage();
							}
							cookie = new CookieValue("lang=" + newLang, exp);
						} else if ("dnt".equals(cookie.getKey())) {
							cookie = new CookieValue("dnt=1", exp);
						}
					}
					CookieKey cKey = new CookieKey(account, domain);
					// An identical stored cookie leaves the array unchanged and moves on to the
					// next value; otherwise the first stored cookie with the same key is removed
					// and the new one appended. For stored [a=1, b=2] and received a=3, the result
					// is [b=2, a=3].
					final CookieValue[] previousCookies = get(cKey);
					if (previousCookies != null) {
						// check if received cookie is already in the list
						CopyOnWriteArrayList<CookieValue> updatedCookies = new CopyOnWriteArrayList<>(previousCookies);
						for (CookieValue previousCookie : previousCookies) {
							if (cookie.equals(previousCookie))
								continue nextCookie;
							if (cookie.getKey().equals(previousCookie.getKey())) {
								updatedCookies.remove(previousCookie);
								break;
							}
						}
						updatedCookies.add(cookie);
						put(cKey, updatedCookies.toArray(new CookieValue[updatedCookies.size()]));
					} else {
						// we don't have any previous cookies
						put(cKey, new CookieValue[]{cookie});
					}
				}
			} finally {
				popModifyingTransaction();
				mDataLock.unlock();
			}
        }
	}
}
