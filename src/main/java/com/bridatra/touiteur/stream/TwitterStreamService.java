/*
 * Android service that runs one UserStreamManager per Twitter account and forwards new touits and
 * stream errors to weakly held listeners. A start intent carrying START_ACTION loads all accounts.
 * Each stream gets a StreamHandler whose connect and disconnect callbacks recompute a service-wide
 * connected flag, and changes to that flag are reported to TweetStreamManager. Changes in
 * validated accounts add or remove streams, and changes to the ShowUsernames preference are pushed
 * to every stream. mStreams is guarded by synchronizing on itself, while mStreamAccounts is a
 * concurrent set that also serves as the duplicate check.
 */
package com.bridatra.touiteur.stream;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.bridatra.SimpleLogger;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.NewTouitListener;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitStreamService;
import com.bridatra.socialapi.TouitUpdater;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.stream.TwitterStreamException;
import com.bridatra.socialapi.twitter.stream.UserStreamManager;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.HashtagDatabase;
import com.bridatra.touiteur.DBMutes;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.TouiteurUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import twitter4j.ConnectionLifeCycleListener;

public class TwitterStreamService extends Service implements TouitUpdater, TouitStreamService, AccountRegistry.AccountListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Key of the screen-name extra read in onRebind.
	 */
	private static final String EXTRA_ACCOUNT = "account";
	/**
	 * onStartCommand loads accounts only for intents carrying this action.
	 */
	private static final String START_ACTION = "com.bridatra.touiteur.intent.action.START_TWITTER_STREAM";

	private SharedPreferences mSettings;
	private boolean mShowScreenName;
	
	/**
	 * Accounts that currently have a stream; add() returning false is how addListeningAccount
	 * rejects a duplicate.
	 */
	private CopyOnWriteArraySet<TwitterAccount> mStreamAccounts = new CopyOnWriteArraySet<TwitterAccount>();
	/**
	 * Listeners are held weakly, and entries whose referent has been collected are pruned during
	 * dispatch.
	 */
	private CopyOnWriteArraySet<WeakReference<NewTouitListener>> mUpdateListeners = new CopyOnWriteArraySet<WeakReference<NewTouitListener>>();
	/**
	 * A plain HashMap, so every access happens inside synchronized(mStreams).
	 */
	private HashMap<TwitterAccount,StreamHandler> mStreams = new HashMap<TwitterAccount, StreamHandler>();
	
	private AccountRegistry mAccountsDB;
	/**
	 * Last aggregate state sent to TweetStreamManager, so only transitions are reported.
	 */
	private boolean isConnected;

	private synchronized void assertSettings() {
		if (mSettings==null) {
			mSettings = TouiteurUtils.getPrefs();
		}
	}
		   
	@Override
	public void addedNewTouit(TimeStampedTouit t) {
		// Null touits, and touits for which DBMutes.accept returns true, are not forwarded.
		if (t==null || DBMutes.instance.accept(t))
			return;

		// Removing from a CopyOnWriteArraySet while iterating is allowed, because the loop walks a
		// snapshot.
		for (WeakReference<NewTouitListener> ref : mUpdateListeners) {
			if (ref.get()==null) {
				mUpdateListeners.remove(ref);
			} else {
				ref.get().onNewTouit(t);
			}
		}
	}

	@Override
	public HashtagDatabase getDbHashtags() {
		return HashtagDatabase.getInstance();
	}

	@Override
	public TouitDatabase getDbTouits() {
		return TouitDatabase.getInstance();
	}

	@Override
	public SimpleLogger getLogger() {
		return TouiteurLog.getSimpleLogger(false);
	}

	@Override
	public int getMaxTouitDownload(int type) {
		// type 1 always gets a fixed maximum, other types use the user setting
		if (type==1) {
			return 200;
		}
		
		assertSettings();
	    // The preference is stored as a string with a default of "100"; a non-numeric value makes
	    // Integer.valueOf throw NumberFormatException.
	    return Integer.valueOf(mSettings.getString("maxTouits", "100"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind to this service; it is driven by start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		assertSettings();
		// The setting is read once here and then kept current by onSharedPreferenceChanged.
		mShowScreenName = mSettings.getBoolean("ShowUsernames", true);
	    mSettings.registerOnSharedPreferenceChangeListener(this);

		mAccountsDB = AccountRegistry.getInstance();
		mAccountsDB.addListener(this);
	}
	
	@Override
	public void onDestroy() {
		// All streams are stopped before the preference and account listeners are detached.
		removeAllListeningAccounts();
        mSettings.unregisterOnSharedPreferenceChangeListener(this);
		mAccountsDB.delListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		// If the lookup yields null, addListeningAccount returns false and no stream starts.
		String accountSN = intent.getExtras().getString(EXTRA_ACCOUNT);
		TwitterAccount account = AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, accountSN);
		TouiteurLog.d(false, "Bind: "+account);
		addListeningAccount(account);
		super.onRebind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TouiteurLog.v(false, "onStart TwitterStream "+intent + " this:"+ this);
		
		// A null intent, or any other action, loads no accounts.
		if (intent!=null && START_ACTION.equals(intent.getAction())) {
			loadAllAccounts();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onUpdateExceptionOccured(Throwable e, Account caller) {
		// Only TwitterStreamException is forwarded; other throwables are ignored.
		if (e instanceof TwitterStreamException) {
			for (WeakReference<NewTouitListener> ref : mUpdateListeners) {
				if (ref.get()==null) {
					mUpdateListeners.remove(ref);
				} else {
					ref.get().onStreamException((Exception) e);
				}
			}
		}
	}

	private void loadAllAccounts() {
		assertSettings();
		
		List<TwitterAccount> twitterAccounts = mAccountsDB.getAccounts(TwitterAccount.class);
		if (twitterAccounts.isEmpty()) {
			TouiteurLog.i(false, "no valid accounts to start "+ this);
		}
		
		// notifyStreamConnecting is sent only when at least one new stream started, so a repeated
		// start with every account already streaming sends nothing.
		boolean streamsAdded = false;
		for (TwitterAccount account : twitterAccounts) {
			if (addListeningAccount(account))
				streamsAdded = true;
		}
		
		if (streamsAdded) {
			TweetStreamManager.getInstance().notifyStreamConnecting(this);
		}
	}

	private void removeAllListeningAccounts() {
        synchronized(mStreams) {
			// Each account's handler is removed and its stream stopped; both collections are
			// cleared afterwards.
			for (TwitterAccount account : mStreamAccounts) {
				StreamHandler stream = mStreams.remove(account);
				if (stream!=null) {
					stream.mStream.stopListening();
					stream.mStream = null;
				}
			}
			
			mStreamAccounts.clear();
			mStreams.clear();
        }
	}

	private boolean addListeningAccount(TwitterAccount ta) {
		if (ta==null)
			return false;
		
		// Set membership is checked first, so the same account never gets two streams.
		if (!mStreamAccounts.add(ta))
			return false;

		StreamHandler streamHandler = new StreamHandler();
		// The service is passed both as a context and as the updater that receives touits; the
		// handler receives connection lifecycle callbacks.
		UserStreamManager stream = new UserStreamManager(this, ta, this, streamHandler);
		// The handler needs the stream reference so that removal and preference changes can reach
		// it.
		streamHandler.setStream(stream);
		stream.setShowScreenName(mShowScreenName);
		
        synchronized(mStreams) {
            mStreams.put(ta, streamHandler);
        }
        // Listening starts only after the handler is in mStreams, so onConnectionChanged can
        // already see it.
        stream.startListening();
        return true;
	}

	public boolean removeListeningAccount(TwitterAccount ta) {
		TouiteurLog.i(false, "removeListeningAccount "+ta+" from "+this);
		if (ta==null)
			return false;
		
		// Returns true only if the account had a stream.
		if (mStreamAccounts.contains(ta)) {
			mStreamAccounts.remove(ta);

			synchronized(mStreams) {
				StreamHandler stream = mStreams.remove(ta);
				if (stream!=null) {
					stream.mStream.stopListening();
				}
			}
			
			return true;
		}
		
		return false;
	}

	private void updateListeningAccounts() {
		List<TwitterAccount> twitterAccounts = mAccountsDB.getAccounts(TwitterAccount.class);
		// An account that is streaming but no longer authorized is removed, and one that is
		// authorized but not streaming is added; the others stay as they are.
		for (TwitterAccount ta : twitterAccounts) {
			if (mStreamAccounts.contains(ta)) {
				if(!ta.isAccountAuthorized()) {
					removeListeningAccount(ta);
				}
			} else {
				if (ta.isAccountAuthorized()) {
					addListeningAccount(ta);
				}
			}
		}
	}

	@Override
	public void addUpdateTweetListener(NewTouitListener listener) {
		mUpdateListeners.add(new WeakReference<NewTouitListener>(listener));
	}

	@Override
	public void removeUpdateTweetListener(NewTouitListener listener) {
		// Listeners are compared by identity, and every weak reference to that listener is
		// removed.
		for (WeakReference<NewTouitListener> ref : mUpdateListeners) {
			if (ref.get()==listener) {
				mUpdateListeners.remove(ref);
			}
		}
	}

	@Override
	public void accountCountChanged(boolean hasAValidAccount) {
	}

	@Override
	public void validatedAccountCountChanged(boolean hasAValidAccount) {
		updateListeningAccounts();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Acts only when the value really changes, then updates every stream under the lock.
		if ("ShowUsernames".equals(key) && mShowScreenName != prefs.getBoolean("ShowUsernames", true)) {
			mShowScreenName = prefs.getBoolean("ShowUsernames", true);
			synchronized(mStreams) {
				Set<TwitterAccount> itsk = mStreams.keySet();
				for (TwitterAccount ta : itsk) {
					mStreams.get(ta).mStream.setShowScreenName(mShowScreenName);
				}
			}
		}
	}
	
	public static Intent getStartIntent() {
		Intent intent = new Intent(Touiteur.appContext, TwitterStreamService.class);
		intent.setAction(START_ACTION);
		return intent;
	}
	
	/**
	 * Tracks the connection state of one account's stream and tells the enclosing service when it
	 * changes.
	 */
	class StreamHandler implements ConnectionLifeCycleListener {
		/**
		 * Written from the stream callbacks and read by onConnectionChanged while it holds the
		 * mStreams lock.
		 */
		private boolean isConnected;
		private UserStreamManager mStream;
		
		void setStream(UserStreamManager stream) {
			mStream = stream;
		}

		@Override
		public void onConnect() {
			isConnected = true;
			TwitterStreamService.this.onConnectionChanged();
		}

		@Override
		public void onDisconnect() {
			isConnected = false;
			TwitterStreamService.this.onConnectionChanged();
		}

		@Override
		public void onCleanUp() {
		}

		@Override
		public void onTimeOuts() {
		}
	}
	
	private void onConnectionChanged() {
		boolean connected;
        synchronized(mStreams) {
        	int disconnected = 0;
			Set<TwitterAccount> itsk = mStreams.keySet();
			for (TwitterAccount ta : itsk) {
				if (!mStreams.get(ta).isConnected)
					disconnected++;
			}
			// The service counts as connected if at least one stream is connected. For example,
			// three streams with two disconnected gives true. With no streams, 0==0 gives false.
			connected = !(mStreams.size()==disconnected);
        }
        
        // Only a transition is reported to TweetStreamManager.
        if (isConnected != connected) {
        	isConnected = connected;
    		TweetStreamManager.getInstance().notifyStreamStatus(TwitterStreamService.this, isConnected);
        }
	}
}
