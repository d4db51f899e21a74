/*
 * Keeps a persistent SQLite queue of pending social-network actions for Twitter and Facebook
 * accounts: status posts, direct messages, retweets, favorites, deletions and spam reports.
 * Enqueue methods build Outem objects and add them; getValuesFromData flattens each into one
 * OutboxV2 row, with a marker string in TEXT for actions that carry no text, and
 * elementHandler.cursorToItem rebuilds the objects from rows. loadPendingOutems picks due rows,
 * stamps DATE to mark them in flight and hands them to a UI-thread callback. finishOutem then
 * deletes a row that succeeded, or resets its DATE to 0 so it is retried. The DATE and
 * LAST_ATTEMPT columns hold the retry state that these steps and cleanOldItems share.
 */
package com.bridatra.touiteur.outbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.collection.ArrayMap;
import android.text.TextUtils;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.UIHandler;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calrevio.asyncdb.AsyncDbHelperHandler;
import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.AsynchronousDbErrorHandler;
import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.AsynchronousDbOperation;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.InvalidEntry;
import org.calrevio.asyncdb.purge.PurgeHandler;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

/**
 * The single instance also acts as its own database error handler, which startLoadingInMemory
 * registers before loading.
 */
public final class DBOutbox extends AsynchronousDatabase<Outem<?>,Long> implements AsynchronousDbErrorHandler<Outem<?>> {

	/**
	 * Shared empty results, used when the PIX or UPLOADED_MEDIA_URLS column is empty and for new
	 * statuses with no uploaded media.
	 */
	private final static Uri[] emptyUris = new Uri[0];
    private final static String[] emptyStrings = new String[0];

    /**
     * Converts rows to Outem objects and matches items to rows. It is static and declared before
     * instance, so it is already set when the constructor runs and when onUpgrade uses it.
     */
    private final static DatabaseElementHandler<Outem<?>> elementHandler = new DatabaseElementHandler<Outem<?>>() {

		@NonNull
		@Override
		public String getItemSelectClause(@Nullable Outem<?> element) {
			// ID_OUTEM is auto incremented and unique so we can use it as a WHERE clause
			return "ID_OUTEM = ?";
		}

		@NonNull
		@Override
		public String[] getItemSelectArgs(@NonNull Outem<?> element) {
			// Matches the row by the item's mId. Items built by the enqueue methods below start
			// with id 0.
			return new String[] { Integer.toString(element.mId) };
		}

		@NonNull
		@Override
		public Outem<?> cursorToItem(@NonNull Cursor cursor) throws InvalidDbEntry {
			final int id = cursor.getInt(cursor.getColumnIndex("ID_OUTEM"));
			final String accountStr = cursor.getString(cursor.getColumnIndex("ACCOUNT"));

			// A row whose ACCOUNT key no longer resolves is reported as an InvalidDbEntry that
			// carries its id, so loadPendingOutems can delete it through deleteInvalidEntry.
			final Account<?> account = AccountRegistry.getInstance().getAccountByKey(accountStr);
			if (account==null) {
				TouiteurLog.e(DBOutbox.class, "Impossible to delete bogus outbox item "+id+" for account "+accountStr);
				throw new InvalidDbEntry(new InvalidEntry() {
					@Override
					public String[] getSelectArgs() {
						return new String[] { String.valueOf(id) };
					}
				});
			}

			final String recipient = cursor.getString(cursor.getColumnIndex("RECIPIENT"));
			final String text = cursor.getString(cursor.getColumnIndex("TEXT"));

			TweetId twittReplyTo = null;
			FacebookId fbReplyTo = null;

			// REPLYTO holds the target id as text. It is parsed as a numeric TweetId for Twitter
			// accounts and as a FacebookId for the others, and becomes INVALID_VALUE when the
			// column is empty.
			final String replyTo = cursor.getString(cursor.getColumnIndex("REPLYTO"));
			if (account instanceof TwitterAccount) {
				if (!TextUtils.isEmpty(replyTo)) {
					twittReplyTo = TweetId.fromId(Long.parseLong(replyTo));
				} else {
					twittReplyTo = TweetId.INVALID_VALUE;
				}
			} else {
				if (!TextUtils.isEmpty(replyTo)) {
					fbReplyTo = FacebookId.fromString(replyTo, 0L);
				} else {
					fbReplyTo = FacebookId.INVALID_VALUE;
				}
			}

			Uri[] pixes = emptyUris;

			// PIX holds local media Uris joined by newlines, as getValuesFromData writes them.
			// Splitting with limit 0 drops trailing empty pieces, so "a\nb\n" gives two Uris.
			final String pix = cursor.getString(cursor.getColumnIndex("PIX"));
			if (!TextUtils.isEmpty(pix)) {
				final String[] uris = pix.split("\\n", 0);
				pixes = new Uri[uris.length];
				for (int i=0;i<uris.length;i++) {
					pixes[i] = Uri.parse(uris[i]);
				}
			}

			String[] sentPixes = emptyStrings;

			// UPLOADED_MEDIA_URLS and MEDIA_UPLOADED_AT are written by saveSentMedia and passed
			// back here, so a reloaded status still carries the media it already uploaded.
			final String sentUrl = cursor.getString(cursor.getColumnIndex("UPLOADED_MEDIA_URLS"));
			if (!TextUtils.isEmpty(sentUrl)) {
				final String[] uris = sentUrl.split("\\n", 0);
				sentPixes = new String[ uris.length ];
				System.arraycopy(uris, 0, sentPixes, 0, uris.length);
			}

			final long mediaUploadedAt = cursor.getLong(cursor.getColumnIndex("MEDIA_UPLOADED_AT"));
			final String suffixUrl = cursor.getString(cursor.getColumnIndex("SUFFIX_URL"));

			// The action is chosen from RECIPIENT and the TEXT marker written by
			// getValuesFromData. A non-empty RECIPIENT means a spam report, a favorite or a direct
			// message; otherwise the row is a retweet, an unretweet, a delete or a plain post.
			Outem<?> outem;
			if (!TextUtils.isEmpty(recipient)) {
				if ("__\u00a3MARKSPAM\u00a3__".equals(text)) {
					outem = new OutemTwitterMarkSpam(id, (TwitterAccount) account, recipient);
				} else if ("__\u00a3FAVORITE\u00a3__".equals(text)) {
					// For favorites RECIPIENT holds DO or UNDO, and only DO rebuilds a favorite
					// creation.
					outem = new OutemTwitterFavorite(id, (TwitterAccount) account, twittReplyTo, "DO".equals(recipient), null);
				} else {
					// Direct messages are only rebuilt for Twitter accounts. A Facebook row that
					// reaches this branch is reported as invalid, so that it can be removed.
					if (account instanceof FacebookAccount) {
						throw new InvalidDbEntry(new InvalidEntry() {
							@Override
							public String[] getSelectArgs() {
								return new String[] { String.valueOf(id) };
							}
						});
					} else {
						outem = new OutemTwitterSendDM(id, (TwitterAccount) account, text, recipient, pixes);
					}
				}
			} else if ("__\u00a3NATIVE\u00a3__".equals(text)) {
				outem = new OutemTwitterRetweet(id, (TwitterAccount) account, twittReplyTo);
			} else if ("__\u00a3NATIVEUNRT\u00a3__".equals(text)) {
				outem = new OutemTwitterUnRetweet(id, (TwitterAccount) account, twittReplyTo);
			} else if ("__\u00a3DELETE\u00a3__".equals(text)) {
				if (account instanceof FacebookAccount) {
					outem = new OutemFacebookDeletePost(id, (FacebookAccount) account, fbReplyTo);
				} else {
					outem = new OutemTwitterDeleteStatus(id, (TwitterAccount) account, twittReplyTo);
				}
			} else if ("__\u00a3DELETEDM\u00a3__".equals(text)) {
				if (account instanceof FacebookAccount) {
					outem = new OutemFacebookDeleteMessage(id, (FacebookAccount) account, fbReplyTo);
				} else {
					outem = new OutemTwitterDeleteDM(id, (TwitterAccount) account, twittReplyTo);
				}
			} else {
				// GEO_LAT and GEO_LNG default to -500.0. getValuesFromData writes both only when a
				// location exists, so -500.0 in either column means no location.
				final double lat = cursor.getDouble(cursor.getColumnIndex("GEO_LAT"));
				final double lng = cursor.getDouble(cursor.getColumnIndex("GEO_LNG"));

				if (account instanceof FacebookAccount) {
					GeoLocation geolocation = null;
					if (lat != -500.0 && lng != -500.0) {
						geolocation = new GeoLocation(lat, lng);
					}
					outem = new OutemFacebookSendPost(id, (FacebookAccount) account, text, fbReplyTo, geolocation, pixes);
				} else {
					GeoLocation geolocation = null;
					if (lat != -500.0 && lng != -500.0) {
						geolocation = new GeoLocation(lat, lng);
					}
					// The shortener flag is read from the current preference when the row is
					// loaded, not from the row itself. New statuses from sendStatus start with it
					// false.
					boolean tmiMe = UserPreferences.getInstance().getStringEnum(UserPreferences.TweetShortener) == UserPreferences.ShortenerMode.TMI_Me;
					outem = new OutemTwitterSendStatus(id, (TwitterAccount) account, text, twittReplyTo, geolocation, pixes, tmiMe, sentPixes, mediaUploadedAt, suffixUrl);
				}
			}
			return outem;
		}
	};

	/**
	 * A single eager instance; it requires Touiteur.appContext to be set before the class is first used.
	 */
	public final static DBOutbox instance = new DBOutbox();

    /**
     * Must keep no initializer. It is assigned by getDataSource while instance is being built,
     * earlier in static initialization, and an explicit initializer would run afterwards and reset
     * it to null.
     */
    private static SqliteDataSource<Outem<?>> dataSource;

	private DBOutbox() {
        // getDataSource builds the shared data source before super runs, so Touiteur.appContext
        // must already be set.
        super(getDataSource(Touiteur.appContext), "DBOutbox", null);
        if (Touiteur.logger != null) {
            Touiteur.logger.d("Created new DBOutbox Instance");
        }

        // After every batch of additions, rows that have been in flight too long are purged and a
        // pending-outbox check is scheduled.
        setPurgeHandler(new PurgeHandler() {
            @Override
            public void onElementsAdded(AsynchronousDbHelper<?, ?> db) {
                DBOutbox.this.cleanOldItems();
                // Removing the queued task before posting it merges a burst of additions into one
                // check, scheduled with delay 0.
                Touiteur.uiHandler.removeCallbacks(outboxPendingTask);
                Touiteur.uiHandler.runOnUiThread(outboxPendingTask);
            }
        });
    }

    /**
     * Shared across additions so that removeCallbacks can find and drop an earlier copy that is
     * still queued.
     */
    private final Runnable outboxPendingTask = new Runnable() {
        @Override
        public void run() {
            OutboxPendingChecker.scheduleOutboxPending(Touiteur.appContext, 0L);
        }
    };

	/**
	 * The delete runs straight on the data source with no WHERE clause, so every row goes,
	 * including rows in flight and failed rows.
	 */
	public void cleanAllItems() {
		final int cleaned = dataSource.delete(null, null);
		TouiteurLog.d(DBOutbox.class, "DBOutbox::cleanAllItems() cleaned "+cleaned);
	}

	public void cleanOldItems() {
		// Cutoff is now minus 6 × 3,600,000 ms, which is 6 hours. DATE 0 marks new or failed rows
		// waiting to be sent, so they are kept; rows stamped by loadPendingOutems more than 6
		// hours ago are deleted. Rows stamped with Long.MAX_VALUE never fall below the cutoff.
		final int cleaned = dataSource.delete("DATE != 0 AND DATE < ?", new String[] { String.valueOf(System.currentTimeMillis()-(6*3600000)) });
		TouiteurLog.d(DBOutbox.class, "DBOutbox::cleanOldItems() cleaned "+cleaned);
	}

    private static SqliteDataSource<Outem<?>> getDataSource(Context context) {
        if (dataSource == null) {
            // The table and file names must match the ones used in createOpenHelper.
            dataSource = new SqliteDataSource<>(context, createOpenHelper(context), "OutboxV2", "Outbox.sqlite", elementHandler);
        }
        return dataSource;
    }

    @Override
    protected void preloadInit(Object cookie) {
        // Accounts are loaded before the outbox preloads, because rebuilding each row resolves its
        // account string through AccountRegistry.
        AccountRegistry.getInstance();
        super.preloadInit(cookie);
    }

    @Override
    protected void startLoadingInMemory() {
        // Registered before loading starts, so failures during the load reach the callbacks at the
        // end of the class.
        setDbErrorHandler(this);
        super.startLoadingInMemory();
	}

	private static SQLiteOpenHelper createOpenHelper(Context context) {
		// Version 7 is the current schema. onCreate builds it in one step; onUpgrade brings older
		// files forward one step at a time.
		return new SQLiteOpenHelper(context, "Outbox.sqlite", null, 7) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS OutboxV2 (ID_OUTEM INTEGER primary key autoincrement, " +
                        "DATE LONG default 0, " +
                        "ACCOUNT TEXT not null, " +
                        "TEXT VARCHAR not null, " +
                        "RECIPIENT TEXT default null, " +
                        "REPLYTO TEXT default null, " +
                        "SENT_URL VARCHAR default null, " +
                        "PIX VARCHAR default null, " +
                        "GEO_LAT DOUBLE DEFAULT -500.0, " +
                        "GEO_LNG DOUBLE DEFAULT -500.0," +
                        "UPLOADED_MEDIA_URLS VARCHAR default null," +
                        "MEDIA_UPLOADED_AT LONG default 0, " +
                        "LAST_ATTEMPT LONG default -1," +
                        "SUFFIX_URL VARCHAR default null" +
                        ");");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Cursor cursor;

				TouiteurLog.d(DBOutbox.class, "Upgrade DBOutbox from: "+oldVersion+" to: "+newVersion);

				// The steps add up: a file at version 1 runs every block below, in order.
				if (oldVersion < newVersion) {
					if (oldVersion < 2) {
						// This table already has every later column. On such files the ALTER TABLE
						// statements in the later steps fail, and their catch blocks swallow the
						// errors.
						db.execSQL("CREATE TABLE IF NOT EXISTS OutboxV2 (ID_OUTEM INTEGER primary key autoincrement, DATE LONG default 0, ACCOUNT TEXT not null, TEXT VARCHAR not null, RECIPIENT TEXT default null, REPLYTO TEXT default null, SENT_URL VARCHAR default null, PIX VARCHAR default null, GEO_LAT DOUBLE DEFAULT -500.0, GEO_LNG DOUBLE DEFAULT -500.0,UPLOADED_MEDIA_URLS VARCHAR default null,MEDIA_UPLOADED_AT LONG default 0, LAST_ATTEMPT LONG default -1,SUFFIX_URL VARCHAR default null);");
						// Rows of the old Outbox table are copied one by one. REPLYTO was numeric
						// there and is stored as text here. Only positive ids, non-empty strings
						// and real coordinates are copied; anything else keeps the new column
						// defaults.
						cursor = db.query("Outbox", null, null, null, null, null, null);
						try {
							if (cursor.moveToFirst()) {
								final int keyDate = cursor.getColumnIndex("DATE");
								final int keyAccount = cursor.getColumnIndex("ACCOUNT");
								final int keyText = cursor.getColumnIndex("TEXT");
								final int keyRecipient = cursor.getColumnIndex("RECIPIENT");
								final int keyReplyTo = cursor.getColumnIndex("REPLYTO");
								final int keyUrl = cursor.getColumnIndex("SENT_URL");
								final int keyLat = cursor.getColumnIndex("GEO_LAT");
								final int keyLng = cursor.getColumnIndex("GEO_LNG");

								do {
									final long date = cursor.getLong(keyDate);
									final String account = cursor.getString(keyAccount);
									final String text = cursor.getString(keyText);
									final String recipient = cursor.getString(keyRecipient);
									final long replyto = cursor.getLong(keyReplyTo);
									final String sentUrl = cursor.getString(keyUrl);
									final double lat = cursor.getDouble(keyLat);
									final double lng = cursor.getDouble(keyLng);

									ContentValues content = new ContentValues();
									content.put("DATE", date);
									content.put("ACCOUNT", account);
									content.put("TEXT", text);
									if (!TextUtils.isEmpty(recipient))
										content.put("RECIPIENT", recipient);
									if (replyto>0)
										content.put("REPLYTO", String.valueOf(replyto));
									if (!TextUtils.isEmpty(sentUrl))
										content.put("SENT_URL", sentUrl);
									if (lat!=-500.0 && lng!=-500.0) {
										content.put("GEO_LAT", lat);
										content.put("GEO_LNG", lng);
									}
									// insertOrThrow stops the upgrade if a copy fails, and it does
									// so before the old table is dropped.
									db.insertOrThrow("OutboxV2", "", content);
								} while(cursor.moveToNext());
							}
						} finally {
							cursor.close();
						}
						db.execSQL("DROP TABLE Outbox");
					}

					if (oldVersion < 3) {
						// Pictures from the separate OutboxPix table are grouped by OUTEM_ID,
						// joined with newlines and written into PIX on the matching OutboxV2 row.
						final ArrayMap<Integer,List<String>> pixMap = new ArrayMap<>();
                        try {
                            db.execSQL("ALTER TABLE OutboxV2 ADD COLUMN PIX VARCHAR default null;");
                            try {
                                cursor = db.query("OutboxPix", null, null, null, null, null, null);
                                try {
                                    if (cursor.getCount()>0 && cursor.moveToFirst()) {
                                        final int keyPix = cursor.getColumnIndex("PIC_PATH");
                                        final int keyOutemId = cursor.getColumnIndex("OUTEM_ID");

                                        do {
                                            final int outemId = cursor.getInt(keyOutemId);
                                            final String pixPath = cursor.getString(keyPix);
                                            List<String> pixList = pixMap.get(outemId);
                                            if (pixList==null) {
                                                pixList = new ArrayList<>();
                                                pixMap.put(outemId, pixList);
                                            }
                                            pixList.add(pixPath);
                                        } while(cursor.moveToNext());
                                    }
                                } catch (SQLException ignored) {
                                } finally {
                                    cursor.close();
                                    // OutboxPix is dropped in finally, whether its rows were read
                                    // or reading them failed.
                                    db.execSQL("DROP TABLE OutboxPix");
                                }
                            } catch (SQLException ignored) {
                            } finally {
                                // Runs even when reading OutboxPix failed and writes whatever was
                                // grouped by then. An empty map writes nothing.
                                for (Map.Entry<Integer, List<String>> entry : pixMap.entrySet()) {
                                    final StringBuilder pigeon = new StringBuilder();
                                    for (String pix : entry.getValue()) {
                                        if (pigeon.length() > 0)
                                            pigeon.append('\n');
                                        final Uri pixName = Uri.parse(pix);
                                        pigeon.append(pixName);
                                    }
                                    final ContentValues args = new ContentValues(1);
                                    args.put("PIX", pigeon.toString());
                                    try {
                                        // getItemSelectClause ignores its argument, so null works
                                        // here.
                                        db.update("OutboxV2", args, elementHandler.getItemSelectClause(null), new String[]{entry.getKey().toString()});
                                    } catch (SQLException ignored) {
                                    }
                                }
                            }
                        } catch (SQLException ignored) {
                        }
					}

                    if (oldVersion < 4) {
                        try {
                            db.execSQL("ALTER TABLE OutboxV2 ADD COLUMN UPLOADED_MEDIA_URLS VARCHAR default null;");
                            db.execSQL("ALTER TABLE OutboxV2 ADD COLUMN MEDIA_UPLOADED_AT LONG default 0;");
                        } catch (SQLException ignored) {
                        }
                    }

                    if (oldVersion < 5) {
                        try {
                            // Upgrading past version 5 empties the queue.
                            db.delete("OutboxV2", null, null);
                        } catch (SQLException ignored) {
                        }
                    }

                    if (oldVersion < 6) {
                        try {
                            // The default of -1 lets existing rows pass the LAST_ATTEMPT check in
                            // loadPendingOutems right away.
                            db.execSQL("ALTER TABLE OutboxV2 ADD COLUMN LAST_ATTEMPT LONG default -1;");
                        } catch (SQLException ignored) {
                        }
                    }

                    if (oldVersion < 7) {
                        try {
                            db.execSQL("ALTER TABLE OutboxV2 ADD COLUMN SUFFIX_URL VARCHAR default null;");
                        } catch (SQLException ignored) {
                        }
                    }

				}
			}
		};
	}

	/**
	 * Queues a post for either network. Reply ids of the wrong network type become null, and
	 * accounts of any other type are not queued at all.
	 */
	public <N extends SocialNetwork> void sendStatus(Account<N> account, String status, TouitId<N> inReplyTo, GeoLocation locationInfo, Uri[] medias, String suffix) {
		final Outem<?> outem;
		if (account instanceof TwitterAccount) {
			TweetId replyTo = null;
			if (inReplyTo instanceof TweetId) {
				replyTo = (TweetId) inReplyTo;
			}
			// A new status starts with id 0, the shortener flag off, no uploaded media and upload
			// time 0.
			outem = new OutemTwitterSendStatus(0, (TwitterAccount)account, status, replyTo, locationInfo, medias, false, emptyStrings, 0, suffix);
		} else if (account instanceof FacebookAccount) {
			FacebookId replyTo = null;
			if (inReplyTo instanceof FacebookId) {
				replyTo = (FacebookId) inReplyTo;
			}
			outem = new OutemFacebookSendPost(0, (FacebookAccount)account, status, replyTo, locationInfo, medias);
		} else {
			outem = null;
		}

		if (outem!=null)
			add(outem);
	}

	public void sendTwitterMessage(TwitterAccount account, String message, String destination, Uri[] medias) {
		add(new OutemTwitterSendDM(0, account, message, destination, medias));
	}

	public void nativeRetweet(TwitterAccount account, TouitId<TwitterNetwork> retweetId) {
		// An invalid id is rejected before the account is checked, and either failure is logged
		// without queuing anything.
		if (retweetId.isInvalid()) {
			TouiteurLog.wtf(DBOutbox.class, "cannot retweet an invalid Id:"+retweetId, new IllegalStateException());
			return;
		}
		if (account==null) {
			TouiteurLog.wtf(DBOutbox.class, "cannot retweet without an account", new IllegalStateException());
			return;
		}
		add(new OutemTwitterRetweet(0, account, (TweetId) retweetId));
	}

	public void nativeUnRetweet(TwitterAccount account, TouitId<TwitterNetwork> unRetweetId) {
		if (unRetweetId.isInvalid()) {
			TouiteurLog.wtf(DBOutbox.class, "cannot unretweet an invalid Id:"+unRetweetId, new IllegalStateException());
			return;
		}
		if (account==null) {
			TouiteurLog.wtf(DBOutbox.class, "cannot unretweet without an account", new IllegalStateException());
			return;
		}
		add(new OutemTwitterUnRetweet(0, account, (TweetId) unRetweetId));
	}

	/**
	 * Sets or clears a favorite. It first cancels any queued opposite action for the same tweet
	 * and account, and only queues this one when there is nothing to cancel.
	 */
	public void favoriteTweet(TwitterAccount account, TouitId<TwitterNetwork> favoriteId, boolean favorite, TouitId<TwitterNetwork> retweetId) {
		if (favoriteId.isInvalid()) {
			TouiteurLog.wtf(DBOutbox.class, "cannot favorite an invalid post Id:"+favoriteId, new IllegalStateException());
			return;
		}

		// The delete arguments are the tweet id, matched against REPLYTO, and the account key,
		// matched against ACCOUNT, in the order of the placeholders.
		String[] toDelete = new String[2];
		toDelete[0] = favoriteId.getString();
		toDelete[1] = AccountRegistry.getAccountKey(account);
		OutemTwitterFavorite outem = new OutemTwitterFavorite(0, account, (TweetId) favoriteId, favorite, (TweetId) retweetId);

		// Token 0 sends the result to onDeleteComplete with outem as the cookie. If a queued
		// favorite row was deleted, the two actions cancel out and nothing is added. For example,
		// favoriting and then unfavoriting before sending leaves no row at all.
		asyncHandler.startDelete(0, outem, "REPLYTO=? AND ACCOUNT=? AND TEXT='__\u00a3FAVORITE\u00a3__'", toDelete);
	}

	public void deleteTweet(TouitTweet tweet) {
		// The account is looked up from the sender first, then from the receiving account.
		TwitterAccount account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getSender());
		if (account==null)
			account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount());

		TouiteurLog.v(DBOutbox.class, "enqueue delete tweet:"+tweet);
		Outem<TwitterNetwork> outbox;
		// Type 3 is queued as a direct-message delete; any other type is queued as a status
		// delete.
		if (tweet.getType()==3) {
			outbox = new OutemTwitterDeleteDM(0, account, tweet.getId());
		} else {
			outbox = new OutemTwitterDeleteStatus(0, account, tweet.getId());
		}

		add(outbox);
	}

	public void deletePost(TimeStampedTouit<FacebookNetwork> tweet) {
		FacebookAccount account = (FacebookAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getSender());
		if (account==null)
			account = (FacebookAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount());

		Outem<FacebookNetwork> outbox;
		// Type 7 is queued as a message delete; any other type is queued as a post delete.
		if (tweet.getType()==7) {
			outbox = new OutemFacebookDeleteMessage(0, account, (FacebookId) tweet.getId());
		} else {
			outbox = new OutemFacebookDeletePost(0, account, (FacebookId) tweet.getId());
		}

		add(outbox);
	}

	public void markSenderAsSpam(TwitterAccount account, String screenName) {
		// A null screen name queues nothing.
		if (screenName!=null) {
			add(new OutemTwitterMarkSpam(0, account, screenName));
		}
	}

	/**
	 * Saves the URLs of media already uploaded for a status, together with the upload time, so
	 * cursorToItem hands them back if the row is loaded again.
	 */
	public void saveSentMedia(OutemTwitterSendStatus send) {
		final ContentValues values = new ContentValues(2);
		final List<String> sentMedia = send.getSentPictures();
		if (!sentMedia.isEmpty()) {
			final StringBuilder pigeon = new StringBuilder();
			for (String sentUrl : sentMedia) {
				if (pigeon.length()>0)
					pigeon.append('\n');
				pigeon.append(sentUrl);
			}
			values.put("UPLOADED_MEDIA_URLS", pigeon.toString());
		}
		// MEDIA_UPLOADED_AT is written even when the list is empty. UPLOADED_MEDIA_URLS is left
		// unchanged in that case.
		values.put("MEDIA_UPLOADED_AT", send.getMediaUploadedAt());
		directUpdate(send, values);
	}

	/**
	 * loadPendingOutems skips rows whose LAST_ATTEMPT is within the last 30 seconds.
	 */
	public void saveLastAttemptTime(Outem<?> send, long attemptTime) {
		final ContentValues values = new ContentValues(1);
		values.put("LAST_ATTEMPT", attemptTime);
		directUpdate(send, values);
	}

	/**
	 * Receives the due items on the UI thread. The list may be empty.
	 */
	public static interface PendingOutem {
		void onFoundPendingOutems(List<Outem<?>> outems);
	}

	/**
	 * Runs on the database's operation queue. It reads due rows in id order, stamps each with the
	 * current time as DATE so later scans skip it while it is in flight, and posts the list to the
	 * callback.
	 */
	void loadPendingOutems(final PendingOutem callback) {
		scheduleCustomOperation(new AsynchronousDbOperation() {
			@Override
			public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> db) {
				Cursor cursor = null;
                long elapsedRealtime = System.currentTimeMillis();
				try {
					// A row is due when DATE is more than 300,000 ms (5 minutes) old and
					// LAST_ATTEMPT is at least 30,000 ms old. With now = 1,000,000,000 that means
					// DATE < 999,700,000 and LAST_ATTEMPT <= 999,970,000. New and failed rows,
					// with DATE 0 and LAST_ATTEMPT -1, qualify at once.
					cursor = dataSource.query(null, "DATE < ? AND LAST_ATTEMPT <= ?", new String[]{String.valueOf(elapsedRealtime - 300000L), String.valueOf(System.currentTimeMillis() - 30000L)}, null, null, "ID_OUTEM asc", null);
					final List<Outem<?>> outbox = new ArrayList<Outem<?>>(cursor.getCount());
					while (cursor.moveToNext()) {

						Outem<?> item = null; 
						try {
							item = elementHandler.cursorToItem(cursor);

							// set the date when we started the request so that we know that
							// the request did not complete if the app crashed during the request
							final ContentValues values = new ContentValues(1);
							values.put("DATE", System.currentTimeMillis());
							// If the stamp cannot be written, the item is not handed out and is
							// scheduled for removal. The contains check keeps equal items out of
							// the list.
							if (directUpdate(item, values)) {
								if (!outbox.contains(item)) {
									outbox.add(item);
								}
							} else {
								TouiteurLog.e(DBOutbox.class, "Impossible to mark a start date for "+item+", deleting it", new IllegalStateException());
								scheduleRemoveOperation(item);
							}
						} catch (InvalidDbEntry e) {
							// Deletes the bogus row using the id carried in the InvalidDbEntry.
							if (!dataSource.deleteInvalidEntry(e.getInvalidEntry())) {
								TouiteurLog.e(DBOutbox.class, "Impossible to delete bogus outbox item "+item, new IllegalStateException());
							}
						}
					}
					// The callback is posted to the UI thread after the cursor loop ends. finally
					// closes the cursor even if the loop throws.
					Touiteur.uiHandler.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onFoundPendingOutems(outbox);
						}
					});
				} finally {
					if (cursor!=null)
						cursor.close();
				}
			}
		});
	}

	/**
	 * Removal goes through the asynchronous queue, not through finishOutem's token handling.
	 */
	public void removeItem(Outem<?> outbox) {
		scheduleRemoveOperation(outbox);
	}

    /**
     * Token 0 is the favorite cancel-or-enqueue delete, token 2 removes a finished item, and token
     * 1 is used for DATE updates, which have no completion handling here.
     */
    private final AsyncDbHelperHandler<Long> asyncHandler = new AsyncDbHelperHandler<Long>(this) {

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			if(token == 0) {
				// this is the favorite outbox, so if an update was deleted, it succeeded but if
				// nothing was deleted, it was not cancelled so we should enqueue the item
				if (cookie!=null && (!(cookie instanceof OutemTwitterFavorite) || result<=0)) {
					add((Outem<?>)cookie);
				}

			} else if (token == 2) {
				if (cookie!=null && result<=0) {
					// we could not find the update in the db, so mark it as failed so that it's not retried later
					TouiteurLog.e(DBOutbox.class, "Failed to delete finished outem "+cookie);
					Outem<?> outem = (Outem<?>) cookie;
					ContentValues content = new ContentValues(1);
					// Long.MAX_VALUE is never below the cutoffs in loadPendingOutems or
					// cleanOldItems, so the row is neither retried nor purged.
					content.put("DATE", Long.MAX_VALUE);
					asyncHandler.startUpdate(1, outem, content, elementHandler.getItemSelectClause(outem), elementHandler.getItemSelectArgs(outem));
				}
			}
		}
	};

	/**
	 * Must run on the UI thread. It records the outcome of an item that came from
	 * loadPendingOutems.
	 */
	void finishOutem(Outem<?> outem) {
		UIHandler.assertUIThread();

		// user is not waiting for this, so let's do it asynchronously

		if (!outem.isSuccess()) {
			// DATE 0 makes the row pass the DATE check in loadPendingOutems at once, subject only
			// to LAST_ATTEMPT, and keeps cleanOldItems from deleting it.
			ContentValues content = new ContentValues(2);
			// I don't care the exact date, but I need a way to loop thru failed retries
			content.put("DATE", 0);
			// If the item provides failed text, it replaces TEXT so the retry sends that text.
			String failedText = outem.getFailedText();
			if (!TextUtils.isEmpty(failedText)) {
				content.put("TEXT", failedText);
			}
			asyncHandler.startUpdate(1, outem, content, elementHandler.getItemSelectClause(outem), elementHandler.getItemSelectArgs(outem));
		} else {
			// The Outem was successfully added from the outbox to the network, so remove it
			asyncHandler.startDelete(2, outem, elementHandler.getItemSelectClause(outem), elementHandler.getItemSelectArgs(outem));
		}
	}

	@Override
	public ContentValues getValuesFromData(Outem<?> outem, boolean update) throws RuntimeException {
		ContentValues values = null;
		try {
			if (outem instanceof OutemTwitterSendStatus) {
				OutemTwitterSendStatus send = (OutemTwitterSendStatus) outem;

				values = new ContentValues();
				values.put("TEXT", send.getText());
				// A missing or invalid reply id leaves REPLYTO null, which cursorToItem reads back
				// as INVALID_VALUE.
				if (send.getReplyId()!=null && !send.getReplyId().isInvalid()) {
					values.put("REPLYTO", send.getReplyId().getString());
				}

				if (send.getGeolocation()!=null) {
					values.put("GEO_LAT", send.getGeolocation().getLatitude());
					values.put("GEO_LNG", send.getGeolocation().getLongitude());
				}

				// Uris are joined with newlines, the format that cursorToItem splits.
				final List<Uri> pix = send.getPictures();
				if (!pix.isEmpty()) {
					final StringBuilder pigeon = new StringBuilder();
					for (Uri pic : pix) {
						if (pigeon.length()>0)
							pigeon.append('\n');
						pigeon.append(pic);
					}
					values.put("PIX", pigeon.toString());
				}

                final List<String> sentMedia = send.getSentPictures();
                if (!sentMedia.isEmpty()) {
                    final StringBuilder pigeon = new StringBuilder();
                    for (String sentUrl : sentMedia) {
                        if (pigeon.length()>0)
                            pigeon.append('\n');
                        pigeon.append(sentUrl);
                    }
                    values.put("UPLOADED_MEDIA_URLS", pigeon.toString());
                }
                values.put("MEDIA_UPLOADED_AT", send.getMediaUploadedAt());
                values.put("SUFFIX_URL", send.getSuffixUrl());

			} else if (outem instanceof OutemFacebookSendPost) {
				OutemFacebookSendPost send = (OutemFacebookSendPost) outem;

				values = new ContentValues();
				values.put("TEXT", send.getText());
				if (send.getReplyId()!=null && !send.getReplyId().isInvalid()) {
					values.put("REPLYTO", send.getReplyId().getString());
				}

				if (send.getGeolocation()!=null) {
					values.put("GEO_LAT", send.getGeolocation().getLatitude());
					values.put("GEO_LNG", send.getGeolocation().getLongitude());
				}

				Uri[] pix = send.getPictures();
				if (pix.length>0) {
					final StringBuilder pigeon = new StringBuilder();
					for (Uri pic : pix) {
						if (pigeon.length()>0)
							pigeon.append('\n');
						pigeon.append(pic);
					}
					values.put("PIX", pigeon.toString());
				}

			} else if (outem instanceof OutemTwitterSendDM) {
				OutemTwitterSendDM send = (OutemTwitterSendDM) outem;

				values = new ContentValues();
				values.put("TEXT", send.getText());
				// For direct messages RECIPIENT holds the screen name. A non-empty RECIPIENT is
				// also how cursorToItem tells messages apart from posts.
				values.put("RECIPIENT", send.getRecipient().getScreenName());

				final List<Uri> pix = send.getPictures();
				if (!pix.isEmpty()) {
					final StringBuilder pigeon = new StringBuilder();
					for (Uri pic : pix) {
						if (pigeon.length()>0)
							pigeon.append('\n');
						pigeon.append(pic);
					}
					values.put("PIX", pigeon.toString());
				}

			} else if (outem instanceof OutemTwitterRetweet) {
				OutemTwitterRetweet retweet = (OutemTwitterRetweet) outem;
				values = new ContentValues(3);

				// Marker rows leave RECIPIENT empty, so cursorToItem matches them through its
				// marker branches.
				values.put("TEXT", "__\u00a3NATIVE\u00a3__");
				values.put("REPLYTO", retweet.getRetweetId().getString());
			} else if (outem instanceof OutemTwitterUnRetweet) {
				OutemTwitterUnRetweet unretweet = (OutemTwitterUnRetweet) outem;
				values = new ContentValues(3);

				values.put("TEXT", "__\u00a3NATIVEUNRT\u00a3__");
				values.put("REPLYTO", unretweet.getRetweetId().getString());
			} else if (outem instanceof OutemTwitterFavorite) {
				OutemTwitterFavorite favorite = (OutemTwitterFavorite) outem;
				values = new ContentValues(4);

				values.put("TEXT", "__\u00a3FAVORITE\u00a3__");
				// Spam reports and favorites both set RECIPIENT, so cursorToItem tells them apart
				// by the TEXT marker.
				values.put("RECIPIENT", favorite.isCreate() ? "DO" : "UNDO");
				values.put("REPLYTO", favorite.getFavoriteId().getString());
				
			} else if (outem instanceof OutemTwitterDeleteStatus) {
				OutemTwitterDeleteStatus send = (OutemTwitterDeleteStatus) outem;

				values = new ContentValues(3);
				values.put("TEXT", "__\u00a3DELETE\u00a3__");
				values.put("REPLYTO", send.getTweetId().getString());

			} else if (outem instanceof OutemTwitterDeleteDM) {
				OutemTwitterDeleteDM send = (OutemTwitterDeleteDM) outem;

				values = new ContentValues(3);
				values.put("TEXT", "__\u00a3DELETEDM\u00a3__");
				values.put("REPLYTO", send.getTweetId().getString());
				
			} else if (outem instanceof OutemFacebookDeleteMessage) {
				OutemFacebookDeleteMessage send = (OutemFacebookDeleteMessage) outem;

				values = new ContentValues(3);
				// The Facebook deletes reuse the Twitter DELETEDM and DELETE markers. cursorToItem
				// tells them apart by the account type.
				values.put("TEXT", "__\u00a3DELETEDM\u00a3__");
				values.put("REPLYTO", send.gePostId().getString());

			} else if (outem instanceof OutemFacebookDeletePost) {
				OutemFacebookDeletePost send = (OutemFacebookDeletePost) outem;

				values = new ContentValues(3);
				values.put("TEXT", "__\u00a3DELETE\u00a3__");
				values.put("REPLYTO", send.gePostId().getString());
				
			} else if (outem instanceof OutemTwitterMarkSpam) {
				OutemTwitterMarkSpam spam = (OutemTwitterMarkSpam) outem;

				values = new ContentValues(3);
				values.put("TEXT", "__\u00a3MARKSPAM\u00a3__");
				values.put("RECIPIENT", spam.getSpammer().getScreenName());

			}
		} finally {
			// The account key is added in finally for every type handled above. If a getter
			// throws, finally still runs, but the exception still propagates.
			if (values!=null) {
				values.put("ACCOUNT",  AccountRegistry.getAccountKey(outem.getAccount()));
			} else {
				TouiteurLog.wtf(DBOutbox.class, "Failed to prepate Outem for db:"+outem, new IllegalStateException());
			}
		}

		return values;
	}

	@Override
	public void onAddItemFailed(AsynchronousDbHelper<Outem<?>, ?> db, Outem<?> item, ContentValues values, Throwable throwable) {
		// When an item cannot be queued, the user sees an error toast and the failed values are
		// logged.
		PlumeToaster.showToastError(null, R.string.toast_errorsending);
		TouiteurLog.wtf(DBOutbox.class, "Failed to enqueue Outem values:"+values, new IllegalStateException());
	}

	/**
	 * Failed updates, removals and replacements, and database corruption, are ignored.
	 */
	@Override
	public void onUpdateItemFailed(AsynchronousDbHelper<Outem<?>, ?> db, Outem<?> item, Throwable throwable) {
	}

	@Override
	public void onRemoveItemFailed(AsynchronousDbHelper<Outem<?>, ?> db, Outem<?> item, Throwable throwable) {
	}

	@Override
	public void onReplaceItemFailed(AsynchronousDbHelper<Outem<?>, ?> db, Outem<?> oldItem, Outem<?> newItem, Throwable throwable) {
	}

	@Override
	public void onCorruption(AsynchronousDbHelper<Outem<?>, ?> db) {
	}
}
