/*
 * Base activity for the app's screens. It finishes itself when the app is closing or when
 * inflating a layout runs out of memory, creates a snackbar when the layout has a snackContainer,
 * and reports each lifecycle step to the visibility tracker. While started, it listens to the
 * outbox service: failures become toasts or dialogs chosen by error type, and completed items
 * update visible columns, the touit database, or schedule a reload. A counter changed only on the
 * UI thread, fed by showBusy/hideBusy and by each BusyThread, calls onBusyChanged only when it
 * leaves or returns to zero. Twitter rate-limit errors are deduplicated per account in a static
 * map and in the "api" shared preferences.
 */
package com.bridatra.touiteur;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.DebugUtils;
import androidx.fragment.app.Fragment;

import co.tophe.Header;
import co.tophe.HttpException;
import co.tophe.TopheException;

import com.facebook.FacebookRequestError;
import com.github.mrengineer13.snackbar.SnackBar;
import com.bridatra.AppLifecycle;
import com.bridatra.LocalizedThread;
import com.bridatra.ThemedDialogs;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.core.TouiteurCore;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.facebook.AddFacebookAccount;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.UpdateFacebookHome;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.analytics.AnalyticsManager;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;
import com.bridatra.touiteur.columns.fragments.touit.ListFragment;
import com.bridatra.touiteur.columns.fragments.touit.SearchTextColumnFragment;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.log.TaggedLogger;
import com.bridatra.touiteur.outbox.Outem;
import com.bridatra.touiteur.outbox.OutboxService;
import com.bridatra.touiteur.outbox.OutemSendStatus;
import com.bridatra.touiteur.outbox.OutemTwitterDeleteDM;
import com.bridatra.touiteur.outbox.OutemTwitterDeleteStatus;
import com.bridatra.touiteur.outbox.OutemTwitterFavorite;
import com.bridatra.touiteur.outbox.OutemTwitterRetweet;
import com.bridatra.touiteur.outbox.OutemTwitterSendDM;
import com.bridatra.touiteur.outbox.OutemTwitterSendStatus;
import com.bridatra.touiteur.outbox.OutemTwitterUnRetweet;
import com.bridatra.touiteur.pictures.ImagePreviewDialog;
import com.bridatra.touiteur.pictures.PictureLoader;
import com.bridatra.touiteur.pictures.PhotoCache;
import com.bridatra.touiteur.stream.accounts.StreamManager;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.galdenix.twitter.media.UploadException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calrevio.asyncdb.AsynchronousDbHelper;

public abstract class BaseTouiteurActivity extends AppCompatActivity implements AppLifecycle.LifecycleListener, ThreadCreator {
	
	/**
	 * Every use in this class, including the outbox listener and BusyThread, checks it for null
	 * before logging.
	 */
	public static final TaggedLogger log = null;

	/**
	 * Shared by all activities in the process: it maps each Twitter account to the reset time, in
	 * seconds, of the last rate-limit dialog shown for it. It is read and written only inside
	 * synchronized (rateLimitResets).
	 */
	private static final SimpleArrayMap<TwitterAccount, Long> rateLimitResets = new SimpleArrayMap<TwitterAccount, Long>();

	/**
	 * true to indicate that the activity is properly resumed.
	 */
	public boolean resumed = true;

	/**
	 * Stays null until a layout with R.id.snackContainer is set, and is cleared in onDestroy.
	 * onResume and onPause check it for null before attaching or detaching.
	 */
	protected SnackBar snackBar;
	
	@Override
	public void attachBaseContext(Context newBase) {
		// The locale is applied to the base context before any resource is read, so every string
		// and layout of the activity uses the language that LocalizedThread.applyLocale picks for
		// SocialApi.getAccountName().
		super.attachBaseContext(LocalizedThread.applyLocale(newBase, SocialApi.getAccountName()));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
		// A closing app finishes the activity before it registers any listener, so the activity
		// never joins the lifecycle list.
		if (AppLifecycle.isClosing()) {
			finish();
			return;
		}

	    // Subclasses get an explicit idle state before any busy push can arrive.
	    this.onBusyChanged(false);
	    Touiteur.setupActivity(this);
	    
	    try {
	    	// The title comes from the manifest label of this activity when one is set. If the
	    	// component can't be found, the error is logged and the default title stays.
	    	ActivityInfo info = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
	        if (info.labelRes != 0) {
	            this.setTitle(info.labelRes);
	        }
	    } catch (final PackageManager.NameNotFoundException e) {
	        PlumeLog.logError(BaseTouiteurActivity.class, e.getMessage(), e);
	    }
	    // Registration lets onAppClose finish this activity when the app closes. onDestroy
	    // unregisters it.
	    AppLifecycle.register((AppLifecycle.LifecycleListener) this);

		// The wait runs on a plain background thread, so the UI thread is never blocked while each
		// helper that a subclass adds in collectDbHelpers finishes loading. With the base
		// collectDbHelpers nothing is added, and only the two log lines run.
		new Thread() {
			@Override
			public void run() {

				if (Touiteur.logger != null) Touiteur.logger.i(BaseTouiteurActivity.this+" databases");
				List<AsynchronousDbHelper<?, ?>> dbs = new ArrayList<AsynchronousDbHelper<?, ?>>();
				collectDbHelpers(dbs);
				for (AsynchronousDbHelper<?, ?> db : dbs)
					db.waitForDataLoaded();

				if (Touiteur.logger != null) Touiteur.logger.i(BaseTouiteurActivity.this+" databases done");
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		AppLifecycle.unregister(this);
		snackBar = null;
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		// After the layout is in place, onAvatarClick looks for the snackbar container. An
		// OutOfMemoryError while inflating finishes the activity instead of crashing; the two
		// other overloads below do the same.
		try {
			super.setContentView(layoutResID);
			onAvatarClick();
		} catch (OutOfMemoryError e) {
			finish();
		}
	}
	
	@Override
	public void setContentView(View view) {
		try {
			super.setContentView(view);
			onAvatarClick();
		} catch (OutOfMemoryError e) {
			finish();
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		try {
			super.setContentView(view, params);
			onAvatarClick();
		} catch (OutOfMemoryError e) {
			finish();
		}
	}
	
	/**
	 * Runs after every setContentView, so a new layout gets a new snackbar bound to its container.
	 * When the layout has no snackContainer, snackBar keeps its previous value, which is null at
	 * first.
	 */
	private void onAvatarClick() {
        final View snackContainer = findViewById(R.id.snackContainer);
        if (snackContainer != null) {
            snackBar = SnackBar.create(this, snackContainer);
        }
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // After state is saved, resumed is false until the next onResume, so onBackPressed and
        // showPicturePreview do nothing while the fragment manager would reject transactions.
        resumed = false;
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// The one shared notifier shows its counter in the snackbar of the resumed activity.
		if (snackBar!=null)
			SnackBarNotification.INSTANCE.attachSnackBar(snackBar, this);

        // The snackbar is attached before this check. A closing activity finishes here without
        // being reported to the tracker and leaves resumed unchanged.
        if (AppLifecycle.isClosing()) {
            finish();
            return;
        }
        ActivityVisibilityTracker.getInstance().onActivityResume(this);
        resumed = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// release the snackbar
		// Releases the shared snackbar only if this activity still owns it, so one activity
		// pausing after another has resumed does not remove the other's listener.
		if (snackBar!=null)
			SnackBarNotification.INSTANCE.detachSnackBar(snackBar);
        ActivityVisibilityTracker.getInstance().onActivityPause(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        // Finishing here skips adding the outbox listener, so an activity that is closing never
        // receives outbox events.
        if (AppLifecycle.isClosing()) {
            finish();
            return;
        }

		// The listener is added in onStart and removed in onStop, so outbox events reach only
		// started activities.
		OutboxService.addListener(outemListener);
        ActivityVisibilityTracker.getInstance().onActivityStart(this);

		AdBlockingActivity.unregisterIntentBlockers();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		OutboxService.removeListener(outemListener);
        ActivityVisibilityTracker.getInstance().onActivityStop(this);
	}

	/**
	 * Turns outbox events into busy-counter changes and user messages. Each onOutemPosted pushes
	 * once and each onOutemFinished pops once, so a posted item that finishes leaves the counter
	 * where it was.
	 */
	private final OutboxListener outemListener = new OutboxListener() {
		// Holds the last enabled state reported by the outbox, so repeated identical notifications
		// don't push or pop twice.
		private final AtomicBoolean busy = new AtomicBoolean();
		@Override
		public final void onOutboxEnabledChanged(final boolean enabled) {
			// getAndSet returns the old value. For example, the events true, true, false give one
			// push (first true), nothing (second true), then one pop (false).
			if (busy.getAndSet(enabled)!=enabled) {
				if (enabled) {
					if (log!=null) log.d(this+" push running outbox service");
					showBusy();
				} else {
					if (log!=null) log.d(this+" pop running outbox service");
					hideBusy();
				}
			}
		}

		@Override
		public final void onOutemPosted(final Outem<?> outem) {
			if (log!=null) log.d(this+" outemStarted outem="+outem);
			showBusy();
		}

		@Override
		public final void onOutemFinished(final Outem<?> outem, final boolean removed) {
			if (log!=null) log.d(this+" outemSent outem="+outem+" isFinal:"+removed);
			hideBusy();
			// Only a finish that removes the item from the outbox reaches handleOutemCompleted.
			// With removed false, the listener only pops the busy count.
			if (removed) {
				handleOutemCompleted(outem);
			}
		}

		@Override
		public final void onOutemFailed(final Outem<?> outem, Throwable error, final Account<?> account) {
			// On an upload failure, a status post gets a dialog whose OK button reopens the
			// compose screen through retryTweet. Any other item gets a toast only. The dialog is
			// built on the calling thread and shown on the UI thread.
			if ((error instanceof UploadException)) {
				if (outem instanceof OutemSendStatus<?>) {
					final ThemedDialogs.ThemedDialogBuilder dialog = ThemedDialogs.create(BaseTouiteurActivity.this);
					dialog.setTitle(R.string.error_picture_upload);
					dialog.setMessage(R.string.upload_picture_again);
					dialog.setNegativeButton(android.R.string.cancel, null);
					dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							retryTweet((OutemSendStatus<?>) outem);
						}
					});
					// runOnUiThread runs the Runnable at once on the UI thread and posts it from
					// any other thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.show();
						}
					});
				} else {
					ToastUtils.showLongToast(BaseTouiteurActivity.this, R.string.error_picture_upload);
				}
			} else if (error instanceof TwitterException) {
				final TwitterError twError = ((TwitterException)error).getTwitterError();
				// The toast includes the text length, or -1 when the item carries no text.
				if (twError.errorCode==TwitterError.ERROR_STATUS_TOO_LONG) {
					if (outem.text!=null) {
						ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_errtweettoolong, outem.text.length()));
					} else {
						ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_errtweettoolong, -1));
					}
				} else if (twError.errorMessage!=null && twError.errorMessage.contains("Twitlonger error")) {
					UserPreferences.getInstance().resetToDefault(UserPreferences.TweetShortener);
					ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_errtwitlonger2, UserPreferences.defaultShortener.getName()));
				} else if (twError.errorCode==TwitterError.ERROR_RT_PROTECTED) {
					ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_rt_protected));
				} else {
					// The value from getRetryLimit is passed as retryCaption. handleTwitterError
					// shows it as a string resource in its default case when it is non-zero.
					handleTwitterError(twError, outem.getRetryLimit());
				}
			} else if (error instanceof FacebookServerException) {
				FacebookServerException facebookError = (FacebookServerException) error;
				// A warning is logged only when handleFacebookError reports that it did not handle
				// the error.
				if (! handleFacebookError(facebookError.getFacebookError(), (FacebookAccount) account))
					PlumeLog.logWarning(BaseTouiteurActivity.class, "error sending "+outem, error);

			} else if ((error instanceof IOException) ||
					((error instanceof TopheException) && ((TopheException) error).isTemporaryFailure()) ||
					(error instanceof TimeoutException)) {
                // Network failures, temporary Tophe failures and timeouts are only logged. The
                // user sees no message for them.
                PlumeLog.logWarning(BaseTouiteurActivity.class, "error sending "+outem+" "+error.getMessage());

			} else if (error instanceof com.android.volley.VolleyError) {
				// Only a favorite that gets a 404 response shows the deleted-tweet toast. Any
				// other Volley error produces no message and no log.
				if ((outem instanceof OutemTwitterFavorite) && ((com.android.volley.VolleyError) error).networkResponse!=null && (((com.android.volley.VolleyError) error).networkResponse.statusCode==HttpURLConnection.HTTP_NOT_FOUND)) {
					ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_errdeletedtweet));

				}
			} else if (error instanceof HttpException) {
				// For favorites and retweets, an auth failure whose body says the tweet was
				// already retweeted shows the string from getRetryLimit and returns. Every other
				// case shows the deleted-tweet toast. If reading the response throws, for example
				// on a null networkResponse, only a debug line is logged and no toast appears.
				if ((outem instanceof OutemTwitterFavorite) || (outem instanceof OutemTwitterRetweet)) {
					try {
						if (error.getCause() instanceof com.android.volley.AuthFailureError) {
							com.android.volley.AuthFailureError volleyError = (com.android.volley.AuthFailureError) error.getCause();
							// The body bytes are decoded with the platform default charset.
							final String body = new String(volleyError.networkResponse.data);
							if (body.contains("You have already retweeted this tweet")) {
								ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(outem.getRetryLimit()));
								return;
							}
						}
						ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_errdeletedtweet));
					} catch (Exception e) {
						PlumeLog.logDebug(BaseTouiteurActivity.class, "cant read status code");
					}
				} else if (outem instanceof OutemTwitterSendStatus) {
					if (error.getCause() instanceof com.android.volley.AuthFailureError) {
						com.android.volley.AuthFailureError volleyError = (com.android.volley.AuthFailureError) error.getCause();
						if (volleyError.networkResponse.statusCode==HttpURLConnection.HTTP_FORBIDDEN || volleyError.networkResponse.statusCode==HttpURLConnection.HTTP_NOT_FOUND) {
							ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_errdeletedtweet));
						}
					} else if (error.getCause() instanceof com.android.volley.ServerError) {
						com.android.volley.ServerError volleyError = (com.android.volley.ServerError) error.getCause();
						if (volleyError.networkResponse.statusCode==HttpURLConnection.HTTP_FORBIDDEN || volleyError.networkResponse.statusCode==HttpURLConnection.HTTP_NOT_FOUND) {
							ToastUtils.showLongToast(BaseTouiteurActivity.this, getString(R.string.toast_errdeletedtweet));
						}
					}
				}
			} else {
				// Any error type not matched above is logged as a warning with its stack trace.
				PlumeLog.logWarning(BaseTouiteurActivity.class, "error sending "+outem, error);
			}
		}
	};

	@Override
	public void startActivityForResult(final Intent intent, int requestCode) {
		// A null intent is ignored. A missing target activity, or a NullPointerException while
		// starting, is logged at info level instead of crashing. startActivity below only guards
		// against null.
		if (intent==null)
			return;
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			PlumeLog.logInfo(BaseTouiteurActivity.class, "can't find an activity for "+intent, e);
		} catch (NullPointerException e) {
			PlumeLog.logInfo(BaseTouiteurActivity.class, "can't start activity for "+intent, e);
		}
	}

	@Override
	public void startActivity(final Intent intent) {
		if (intent==null)
			return;
		super.startActivity(intent);
	}

	/**
	 * BlackList devices that prevent right top corner menu to be active.<br/>
	 * As this device doesn't shows / hide  software keys, we can't blacklist base upon that<br/>
	 * There might be a better way to detect and work around it by detecting the softkeys.<br/>
	 * as some phones emulate MenuKey while having physical keys.<br/>
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The match is exact and case-sensitive: Build.MANUFACTURER must be "LGE" and the API
		// level must equal JELLY_BEAN (16). On those devices the key-down is consumed here and
		// onKeyUp opens the options menu; every other key or device goes to super.
		if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE")==0) //<<modify here with the device you want to remove
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * BlackList devices that prevent right top corner menu to be active.<br/>
	 * As this device doesn't shows / hide  software keys, we can't blacklist base upon that<br/>
	 * There might be a better way to detect and work around it by detecting the softkeys.<br/>
	 * as some phones emulate MenuKey while having physical keys.<br/>
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE")==0) //<<modify here with the device you want to remove
		{
			this.openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Fragments and the action bar get the item first. The Home (up) button then finishes this
        // activity instead of navigating to a parent screen.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // Check if the user clicked on the Home button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
		return false;
	}
		
	@Override
	public void onAppExit() {
	}

	@Override
	public void onAppClose() {
		// onAppExit does nothing, so only the close signal finishes the activity.
		finish();
	}

	/**
	 * The tint is read from the theme of the given ViewTouitSettings, not from this activity's
	 * theme. Nothing happens when the layout has no snackContainer.
	 */
	protected final void applySnackBarTint(ViewTouitSettings projection) {
		final View snackContainer = findViewById(R.id.snackContainer);
		if (snackContainer!=null) {
			final int[] attrs = { R.attr.colorSnackBarTint };
			TypedArray ta = projection.themeWrapper.obtainStyledAttributes(attrs);
			// When the theme lacks colorSnackBarTint, the fallback is #323232. The TypedArray is
			// recycled right after this single read.
			int tint = ta.getColor(0, Color.parseColor("#323232"));
			ta.recycle();
			if (Touiteur.isTablet) {
				GradientDrawable d = (GradientDrawable) projection.themeWrapper.getResources().getDrawable(R.drawable.sb__tablet_bkgnd);
				// mutate() gives this drawable its own state, so setColor does not recolour other
				// views that load the same tablet background.
				d.mutate();
				d.setColor(tint);
	 			snackContainer.setBackgroundDrawable(d);
			} else {
	 			snackContainer.setBackgroundColor(tint);
			}
		}
	}

    @Override
    public void onBackPressed() {
        // Back presses are dropped between onSaveInstanceState and the next onResume.
        if (resumed) super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@SuppressWarnings("deprecation")
	public final boolean handleTwitterError(final TwitterError errmsg, int retryCaption) {
		boolean handled;
		// Rate-limit handling needs the request's account to be a TwitterAccount. For other
		// accounts only the switch below runs.
		if (errmsg.errorCode==TwitterError.ERROR_RATE_LIMIT && errmsg.request.getAccount() instanceof TwitterAccount) {
			TwitterAccount twitter = (TwitterAccount) errmsg.request.getAccount();
			// "Now" comes from the server time in seconds, so it can be compared with the reset
			// time the account reports; the device clock is only logged. For example, reset 1000
			// and server now 880 give finishedIn = 120.
			final long nowSec = OAuthConsumerTwitter.instance.getServerTime()/1000;
			long finishedIn = twitter.getRateResetInSeconds() - nowSec;
			final long finishTimeSec = twitter.getRateResetInSeconds();
			final long nowSecClock = System.currentTimeMillis()/1000;
			PlumeLog.logInfo(BaseTouiteurActivity.class, "rate limit released in "+finishedIn+" now:"+nowSec+" clock:"+nowSecClock+" finish:"+finishTimeSec);
			synchronized (rateLimitResets) {
				// A dialog is shown only when the account has no stored reset or now is past it.
				// For example, with 1000 stored, an error at 950 shows nothing, and one at 1001
				// shows a dialog and stores the new reset.
				if (!rateLimitResets.containsKey(twitter) || nowSec > rateLimitResets.get(twitter)) {
					rateLimitResets.put(twitter, finishTimeSec);
					final StringBuilder message = new StringBuilder(twitter.getUser().getUserName());
					message.append('\n');
					// The language comes from the social API's account name, with the locale's
					// three-letter ISO language as fallback when that is empty. The
					// hidden-preference messages are used only when it equals "en".
					String lang = TouiteurCore.getInstance().socialApiSettings.getAccountName();
					if (TextUtils.isEmpty(lang) && this.getResources().getConfiguration().locale!=null)
						lang = getResources().getConfiguration().locale.getISO3Language();
					final String customMsg;
					if (!"en".equals(lang))
						customMsg = null;
					else
						customMsg = HiddenPrefKey.preferences().getString(HiddenPrefKey.StringAPiRateOther);
					// With no custom message, a built-in string is picked by delay: later (≤0 s),
					// seconds (<60 s) or minutes. With a custom message, the seconds or minutes
					// preference replaces it when that preference is non-empty, and the custom
					// text is kept for ≤0 s.
					String string = customMsg;
					if (finishedIn <= 0) {
						if (TextUtils.isEmpty(string)) string = getString(R.string.ratelimit_desc_later2);
					} else if (finishedIn < 60) {
						if (TextUtils.isEmpty(string)) {
							string = getString(R.string.ratelimit_desc_seconds2);
						} else {
							String secondsMsg = HiddenPrefKey.preferences().getString(HiddenPrefKey.StringAPiRateSeconds);
							if (! TextUtils.isEmpty(secondsMsg)) string = secondsMsg;
						}
					} else {
						// Rounds seconds up to whole minutes: 61 → 2, 120 → 2, 121 → 3.
						finishedIn = (finishedIn-1) / 60 + 1;
						if (TextUtils.isEmpty(string)) {
							string = getString(R.string.ratelimit_desc_minutes2);
						} else {
							String minutesMsg = HiddenPrefKey.preferences().getString(HiddenPrefKey.StringAPiRateMinutes);
							if (! TextUtils.isEmpty(minutesMsg)) string = minutesMsg;
						}
					}
					// The chosen format string gets finishedIn (seconds or minutes, depending on
					// the branch) as its only argument.
					message.append(String.format(string, finishedIn));

					// Finishing is checked before posting and again on the UI thread, because the
					// activity can start finishing between the two.
					if (!this.isFinishing()) runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!BaseTouiteurActivity.this.isFinishing()) {
								ThemedDialogs.ThemedDialogBuilder dialog = ThemedDialogs.create(BaseTouiteurActivity.this);
								dialog.setTitle(R.string.ratelimit_title);
								dialog.setMessage(message.toString());
								dialog.setPositiveButton(R.string.dialog_dismiss, null);
								dialog.setIcon(android.R.drawable.ic_dialog_alert);
								dialog.show();
							}
						}
					});
				}
			}
			
			// A second check, kept in the "api" preferences under the account's screen name,
			// survives process restarts. It decides only whether the "ratelimit" analytics event
			// is sent.
			SharedPreferences prefs = this.getSharedPreferences("api", 0);
			long previous = prefs.getLong("nextApiPermit_" + twitter.getUser().getScreenName(), 0);
			if (0 == previous || nowSec > previous) {
				prefs.edit().putLong("nextApiPermit_" + twitter.getUser().getScreenName(), finishTimeSec).apply();
				// The same round-up division is applied to finishedIn. When the dialog branch
				// above took the 60-seconds-or-more path, finishedIn already holds minutes at this
				// point.
				int time = (int) ((finishedIn-1) / 60 + 1);
				Map<String, Object> tags = new ArrayMap<String, Object>(2);
				tags.put("reset_time", String.valueOf(time));
				if (errmsg.request.getUri()!=null) {
					List<String> pathSegments = errmsg.request.getUri().getPathSegments();
					StringBuilder builder = new StringBuilder(64);
					// Index 0 is skipped. Segments are appended until one ends in ".json", whose
					// stem is kept only if it isn't a number. For example,
					// ["1.1","statuses","show","12345.json"] gives "/statuses/show", and
					// ["1.1","statuses","home_timeline.json"] gives "/statuses/home_timeline".
					for (int i=1 ; i<pathSegments.size(); ++i) {
						String part = pathSegments.get(i);
						if (part.endsWith(".json")) {
							// Five characters is the length of ".json".
							part = part.substring(0, part.length() - 5);
							try {
								Long.parseLong(part);
							} catch (NumberFormatException e) {
								// not a long so keep it
								builder.append('/');
								builder.append(part);
							}
							break;
						}
						builder.append('/');
						builder.append(part);
					}
					tags.put("area", builder.toString());
				} else {
					tags.put("area", "unknown");
				}
				AnalyticsManager.getInstance().logEvent("ratelimit", tags);
			}
		}
		// No message of any kind is shown while the activity is finishing, and the method then
		// returns false.
		if (!this.isFinishing()) {
			switch(errmsg.errorCode) {
				case TwitterError.ERROR_USER_SUSPENDED:
					// The name shown is the screen_name query parameter when present, otherwise
					// the Twitter account's user name, otherwise an empty string.
					ToastUtils.showLongToast(this, getString(R.string.toast_user_suspended, !TextUtils.isEmpty(errmsg.request.getUri().getQueryParameter("screen_name")) ? errmsg.request.getUri().getQueryParameter("screen_name") : (errmsg.request.getAccount() instanceof TwitterAccount ? errmsg.request.getAccount().getUser().getUserName() : "")));
					break;
				// Both codes show the same toast, with an empty name when the request has no
				// account. Only an invalid token marks the account unauthorized.
				case TwitterError.ERROR_BAD_AUTHENTICATE: // Could not authenticate you
				case TwitterError.ERROR_INVALID_TOKEN: // Invalid or expired token
					String username = "";
					if (errmsg.request.getAccount()!=null) {
						username = errmsg.request.getAccount().getUser().getUserName();
						if (errmsg.errorCode==TwitterError.ERROR_INVALID_TOKEN) {
							// expired token
							AccountRegistry.getInstance().markAccountUnauthorized(errmsg.request.getAccount());
						}
					}
					ToastUtils.showLongToast(this, getString(R.string.twitter_err_no_authenticate, username));
					// The verbose log holds the URI, the encoded body when it can be written (an
					// IOException just leaves it out) and all request headers.
					final StringBuilder authLog = new StringBuilder(64);
					authLog.append("auth error on:").append(errmsg.request.getUri());
					if (errmsg.request.getBodyParameters()!=null) {
						try {
							ByteArrayOutputStream out = new ByteArrayOutputStream(100);
							if (errmsg.request!=null && errmsg.request.getBodyParameters()!=null)
								errmsg.request.getBodyParameters().writeBodyTo(out, errmsg.request, null);
							authLog.append(" data:").append(new String(out.toByteArray()));
						} catch (IOException e) {
						}
					}
					authLog.append("\nheaders:");
					Header[] allHeaders = errmsg.request.getAllHeaders();
					if (allHeaders!=null)
						authLog.append(Arrays.toString(allHeaders));
					PlumeLog.logVerbose(BaseTouiteurActivity.class, authLog.toString());
					break;
				case TwitterError.ERROR_PAGE_GONE:
					// Sorry, that page does not exist
					ToastUtils.showLongToast(this, getString(R.string.error_tweetgone));
					break;
				case TwitterError.ERROR_BAD_TIMESTAMP:
					ToastUtils.showLongToast(this, R.string.twitter_bad_time_rate2);
					break;
				case TwitterError.ERROR_MISSING_AUTH:
					// Bad Authentication data
					StringBuilder badAuth = new StringBuilder(getString(R.string.twitter_err_bad_auth));
					// The user name is added only when the account is a Twitter account.
					if (errmsg.request.getAccount() instanceof TwitterAccount) {
						badAuth.append('\n').append(errmsg.request.getAccount().getUser().getUserName());
					}
					ToastUtils.showLongToast(this, badAuth.toString());
					break;
				// The rate-limit dialog, if any, was already posted above, so no toast is added
				// here.
				case TwitterError.ERROR_RATE_LIMIT:
					// Rate limit exceeded, handled above
					break;
				case TwitterError.ERROR_NOT_AUTHORIZED:
					// Tweet not authorized for user
					ToastUtils.showLongToast(this, getString(R.string.err_tweet_not_auth, errmsg.request.getAccount().getUser().getUserName()));
					break;
				case TwitterError.ERROR_OVER_CAPACITY:
					// The title is resolved on the calling thread. An empty title falls back to
					// the system alert title.
					final String title = getString(R.string.overload_title);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(BaseTouiteurActivity.this);
							if (TextUtils.isEmpty(title))
			                	builder.setTitle(android.R.string.dialog_alert_title);
							else
								builder.setTitle(title);
							builder.setMessage(R.string.overload_desc);
			                builder.setPositiveButton(R.string.dialog_dismiss, null);
			                // The dialog uses the app's launcher icon. If the package lookup
			                // fails, the dialog keeps its default icon.
			                PackageManager pm = getPackageManager();
	                        ApplicationInfo ai;
	                        try {
	                            ai = pm.getApplicationInfo(getPackageName(), 0);
			                	builder.setIcon(ai.icon);
			                } catch (final PackageManager.NameNotFoundException e) {
			                }
			    	    	builder.show();
						}
					});
					break;
				case TwitterError.ERROR_INTERNAL_ERROR:
					// "Internal error"
					ToastUtils.showLongToast(this, R.string.twitter_err_internal);
					break;
				case TwitterError.ERROR_DM_NOT_FOLLOWER:
					// The dialog is built on the calling thread and only shown on the UI thread.
					final ThemedDialogs.ThemedDialogBuilder dialog = AlertDialogHelper.createAlertDialog(this);
	        		dialog.setTitle(android.R.string.dialog_alert_title);
	        		dialog.setMessage(R.string.send_dmsentnotfollow);
	        		dialog.setPositiveButton(R.string.dialog_dismiss, null);
	        		runOnUiThread(new Runnable() {
						@Override
						public void run() {
			        		dialog.show();
						}
					});
					break;
				case TwitterError.ERROR_DETECTED_SPAM: // This request looks automated. To protect our users from spam this functionality previously only available via the api is not available for your request. An update to a user profile or status may be submitted by traditional browser.
					ToastUtils.showLongToast(this, R.string.twitter_err_automated_forbid);
					break;
				case TwitterError.ERROR_DUPLICATE:
					// "Status is a duplicate"
					ToastUtils.showLongToast(this, R.string.toast_statusduplicate);
					break;
				// For unknown codes, a toast appears only when retryCaption is non-zero. The error
				// is logged at debug level in every case.
				default:
					if (retryCaption!=0)
						ToastUtils.showLongToast(this, retryCaption); 
					PlumeLog.logDebug(BaseTouiteurActivity.class, "Twitter error:"+errmsg);
					break;
			}
			handled = true;
		} else {
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * Ask the user to log in again with that Facebook account
	 */
	protected final void promptFacebookReauth(final Account<FacebookNetwork> account) {
		if (this.isFinishing())
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (BaseTouiteurActivity.this.isFinishing())
					return;

				final ThemedDialogs.ThemedDialogBuilder dialog = AlertDialogHelper.createAlertDialog(BaseTouiteurActivity.this);
				dialog.setMessage(getString(R.string.invalid_facebook_ties, account.getUser().getDisplayName()));
				dialog.setNegativeButton(android.R.string.cancel, null);
				// OK marks the account unauthorized before opening the screen that adds a Facebook
				// account.
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AccountRegistry.getInstance().markAccountUnauthorized(account);
						startActivity(AddFacebookAccount.getAddIntent(BaseTouiteurActivity.this));
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * prompt to reauth on a 401 error,<br/>
	 * otherwise let UpdateFacebookHome handle the error
	 */
	public final boolean handleFacebookError(FacebookRequestError facebookError, final Account<FacebookNetwork> account) {
		// A 401 always prompts for login and counts as handled. Any other error's result comes
		// from UpdateFacebookHome.handleFacebookException.
		if (facebookError.getErrorCode()==401) {
			promptFacebookReauth(account);
			return true;
		}
		return UpdateFacebookHome.handleFacebookException(this, facebookError, 0);
	}

    /**
     * Returns false and shows nothing while resumed is false, since showing a dialog fragment
     * after state is saved would be rejected. Both overloads use the "LargePreview" tag.
     */
    public final boolean showPicturePreview(String touit, String picture) {
        if (!resumed) return false;
        ImagePreviewDialog pd = new ImagePreviewDialog();
		pd.showImage(touit, picture);
        pd.show(getSupportFragmentManager(), "LargePreview");
        return true;
    }

    public final boolean showPicturePreview(TimeStampedTouit<?> touit, int index) {
        if (!resumed) return false;
        ImagePreviewDialog pd = new ImagePreviewDialog();
        pd.showTouit(touit, index);
        pd.show(getSupportFragmentManager(), "LargePreview");
        return true;
    }

	/**
	 * Both hooks return true here. handleOutemCompleted ANDs their result into its flag, so a
	 * subclass returning false stops Touiteur.onOutemHandled for that item.
	 */
	protected boolean isTouitAvailable(TouitId<?> id) {
	    return true;
	};

	protected boolean isTouitSendable(TimeStampedTouit<?> touit) {
	    return true;
	};

	/**
	 * Every FragmentTouitColumn currently held by the support fragment manager gets the new touit,
	 * visible or not.
	 */
	protected void onTouitUpdated(TouitId<?> id, TimeStampedTouit<?> newTouit) {
		for (Fragment fragment : getSupportFragmentManager().getFragments())
			if (fragment instanceof FragmentTouitColumn)
				((FragmentTouitColumn) fragment).updateTouit(id, newTouit);
    }

    /**
     * Unsuccessful items are ignored. Each item type sets an id, a touit or both. Both present
     * leads to onTouitUpdated; an id alone is checked with isTouitAvailable; a touit alone with
     * isTouitSendable. urUrl starts true, may be cleared by the stream check or the hooks, and
     * while true Touiteur.onOutemHandled is called.
     */
    protected void handleOutemCompleted(Outem<?> outem) {
		// hook here for updates
		if (!outem.isSuccess())
			return;

		// Stays null for any outem type not handled below, so only the final onOutemHandled step
		// runs for such types.
		TimeStampedTouit<?> originalTouit = null;
		TouitId<?> originalTouitId = null;
		boolean urUrl = true;
		// A retweet sets its id and touit only when it carries the original touit. Otherwise
		// neither is set and only onOutemHandled may run.
		if (outem instanceof OutemTwitterRetweet) {
			OutemTwitterRetweet rtOutem = (OutemTwitterRetweet) outem;
			if (rtOutem.originalTouit!=null) {
				originalTouit = rtOutem.originalTouit;
				originalTouitId = rtOutem.tweetId;
			}
		} else if (outem instanceof OutemTwitterUnRetweet) {
			// The columns get the returned tweet right away. Afterwards only the id is set, so
			// isTouitAvailable decides the rest.
			OutemTwitterUnRetweet unRTOutem = (OutemTwitterUnRetweet) outem;
            TouitId<?> touitId = unRTOutem.tweetId;
            if (unRTOutem!=null && unRTOutem.unretweetedTweet!=null) {
                this.onTouitUpdated(unRTOutem.unretweetedTweet.getId(), unRTOutem.unretweetedTweet);
            }
			originalTouitId = touitId;
			originalTouit = null;
		} else if (outem instanceof OutemTwitterFavorite) {
			final OutemTwitterFavorite fvOutem = (OutemTwitterFavorite) outem;
			if (fvOutem.touit!=null) {
                TouitId<?> touitId = fvOutem.getTargetId();
                originalTouitId = touitId;
                // In a PlumeColumn activity, the touit is passed on only when the column is a
                // search or list column. Other columns get the id alone and go through
                // isTouitAvailable.
                if (this instanceof PlumeColumn) {
                    FragmentTouitColumn fragment = ((PlumeColumn) this).columnFragment;
                    if (fragment instanceof SearchTextColumnFragment || fragment instanceof ListFragment) {
                        originalTouit = fvOutem.touit;
                    }
                } else {
                    originalTouit = fvOutem.touit;
                }
                // BusyThread starts in its constructor, so this database write runs as soon as it
                // is created. It writes the new favourite state in a transaction, then has the
                // lists that read the database load it (Touiteur.onOutemHandled may run first).
                new BusyThread() {
                    @Override
                    protected void execute() {
                        TouitDatabase db = TouitDatabase.getInstance();
                        TimeStampedTouit<?> touit = fvOutem.touit;
                        ContentValues values = new ContentValues();
                        // FAVORITED is stored as 1 or 0 from isFavorite, and only for TouitTweet
                        // instances.
                        if (touit instanceof TouitTweet) {
                            values.put("FAVORITED", ((TouitTweet) touit).isFavorite() ? 1 : 0);
                        }
                        // The row is matched on ID_TOUIT using the touit id in its string form.
                        String[] args = { touit.getId().getString() };
                        db.startWriting();
                        SQLiteDatabase writableDatabase = db.helper.getWritableDatabase();
                        try {
                            writableDatabase.update("Touits", values, "ID_TOUIT=?", args);
                            writableDatabase.setTransactionSuccessful();
                        } catch (SQLException e) {
                            PlumeLog.logError(BaseTouiteurActivity.class, "setStatusFavorited Exception: " + e.getMessage(), e);
                        } finally {
                            // endWriting runs even after an SQLException, so writing is always
                            // closed before notifyChanged.
                            db.endWriting();
                        }
                        db.notifyChanged();
                    }
                };
            } else {
                return;
            }
		} else if (outem instanceof OutemTwitterDeleteStatus) {
			// Deleting a status or a direct message sets only the id, so isTouitAvailable decides
			// whether onOutemHandled runs.
			OutemTwitterDeleteStatus dsOutem = (OutemTwitterDeleteStatus) outem;
            originalTouitId = dsOutem.tweetId;
		} else if (outem instanceof OutemTwitterDeleteDM) {
			OutemTwitterDeleteDM ddOutem = (OutemTwitterDeleteDM) outem;
			originalTouitId = ddOutem.tweetId;
		} else if (outem instanceof OutemSendStatus<?>) {
			OutemSendStatus<?> postOutem = (OutemSendStatus<?>) outem;
			// With the stream online, urUrl becomes false, so onOutemHandled is skipped for this
			// post. Otherwise, or when there is no touit, a REST reload runs 500 ms later, except
			// for direct messages.
			originalTouit = postOutem.getTouit();
			if (StreamManager.getInstance().onStreamStateChanged() == StreamStatus.STREAM_ONLINE)
				urUrl = false;
			if ((urUrl || originalTouit == null) && !(postOutem instanceof OutemTwitterSendDM)) {
				Touiteur.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						RestUpdateManager.instance.reload(true, false, false);
					}
				}, 500);
			}
		}

		// While finishing, the hooks are skipped and urUrl keeps its value.
		if (!this.isFinishing()) {
			if (originalTouitId!=null && originalTouit!=null){
				this.onTouitUpdated(originalTouitId, originalTouit);
			} else if (originalTouitId!=null) {
				urUrl &= this.isTouitAvailable(originalTouitId);
			} else if (originalTouit!=null) {
				urUrl &= this.isTouitSendable(originalTouit);
			}
		}
		if (urUrl) {
			Touiteur.onOutemHandled(this, outem);
		}
	}

	/**
	 * Reopens the compose screen, filled from the failed item, under the "newTweet" tag.
	 */
	protected void retryTweet(OutemSendStatus<?> outemSendStatus) {
		FragmentNewTweet tweetFragment = new FragmentNewTweet();
		tweetFragment.restoreFromOutem(outemSendStatus);
		tweetFragment.show(getSupportFragmentManager(), "newTweet");
	}
	
	/**
	 * Read and written only inside the two Runnables below, which always run on the UI thread.
	 */
	private int workingTaskCount = 0;

	/**
	 * pushWorkingTask and popWorkingTask both run on the UI thread,
	 * so the counter is only touched from that thread
	 */
	private final Runnable pushWorkingTask = new Runnable() {
		@Override
		public void run() {
			if (log!=null) log.i(BaseTouiteurActivity.this+" pushWorkingTask "+workingTaskCount);
			// Post-increment: only the step from 0 to 1 reports busy. For example, push, push,
			// pop, pop gives one true and one false.
			if (workingTaskCount++==0) {
				if (log!=null) log.i("  MoreWorkingTask");
				onBusyChanged(true);
			}
		}
	};

	private final Runnable popWorkingTask = new Runnable() {
		@Override
		public void run() {
			if (log!=null) log.i(BaseTouiteurActivity.this+" popWorkingTask "+(workingTaskCount-1));
			// An unmatched pop is clamped back to 0. Each extra pop at zero calls
			// onBusyChanged(false) again.
			if (--workingTaskCount<=0) {
				workingTaskCount = 0;
				if (log!=null) log.i("  LessWorkingTask");
				onBusyChanged(false);
			}
		}
	};
	
	/**
	 * Called on the UI thread. The base class does nothing with it.
	 */
	protected void onBusyChanged(boolean isBusy) {
	}

	/**
	 * Callable from any thread, because both methods go through runOnUiThread.
	 */
	public final void showBusy() {
		this.runOnUiThread(pushWorkingTask);
	}

	public final void hideBusy() {
		this.runOnUiThread(popWorkingTask);
	}

	@Override
	public final Thread newThread(final Runnable runnable, String threadName) {
		return new BusyThread(threadName) {
			@Override
			protected void execute() {
				runnable.run();
			}
		};
	}

	/**
	 * a thread executing in busy state
	 *
	 */
	protected abstract class BusyThread extends Thread {

		/**
		 * Passed to MessageBar when the thread starts and removed when it ends. It is null for the
		 * no-argument constructor.
		 */
		private final CharSequence title;

		BusyThread() {
			this((CharSequence)null);
		}
		BusyThread(CharSequence title) {
			this.title = title;
			// Starting in the constructor means creating a BusyThread is enough to run it, as the
			// favorite update above relies on.
			start();
		}

		@Override
		public void run() {
			try {
				// showBusy is paired with hideBusy in finally, and addMessage with removeMessage,
				// so the busy count and message bar stay balanced even if execute throws.
				setPriority(Thread.MIN_PRIORITY);
				if (log!=null) log.d(this+" start Busy thread");

				showBusy();
				
				MessageBar.instance.addMessage(title);
				
				execute();
			} finally {
				if (log!=null) log.d(this+" finished Busy thread");
				hideBusy();
				
				MessageBar.instance.removeMessage(title);
			}
		}
		
		protected abstract void execute();
	}

	/**
	 * Subclasses add the database helpers that onCreate's background thread must wait for. The
	 * base adds none.
	 */
	protected void collectDbHelpers(List<AsynchronousDbHelper<?, ?>> dbs) {
	}

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The photo memory cache is cleared at every trim level.
        PhotoCache.clearMemoryCache();
    }

    @Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(64);
		// buildShortClassTag writes the simple class name and identity hash, and the closing brace
		// completes the tag used in log lines.
		DebugUtils.buildShortClassTag(this, sb);
		return sb.append('}').toString();
	}
}
