/*
 * Volatile column showing one Twitter conversation, defined by an account screen name, a sender
 * name and a conversation tweet id kept as parameters. setConversation checks and stores the three
 * values; the restoring constructor reads them from a saved blob, falling back to the default
 * Twitter account, and rejects the blob if any is missing or invalid. getColumnSettings writes the
 * same values back, and createTouitList_internal resolves the account again from the stored screen
 * name when the list is built.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.Context;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListTweetConv;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.security.InvalidParameterException;

public class FragmentColumnTwitterConversation extends FragmentTouitColumnVolatile {

    private static final String RESTORABLE_ACCOUNT = "account";
    private static final String RESTORABLE_CONVID = "convid";
    private static final String RESTORABLE_SENDER = "sender";
    
    private static final String BUNDLE_ACCOUNT = "conversation:account";
    private static final String BUNDLE_CONVID = "conversation:convId";
    private static final String BUNDLE_SENDER = "conversation:sender";
    private static final int RESTORE_VERSION = 1;

    public FragmentColumnTwitterConversation() {
        
    }
    
    public FragmentColumnTwitterConversation(RestorableBlob restore) throws ImpossibleToRestoreColumnException {
        super(restore);
        // Blobs saved with a newer RESTORE_VERSION are refused.
        if (restore.getVersion()>RESTORE_VERSION)
            throw new ImpossibleToRestoreColumnException();
        String convSender = restore.getString(RESTORABLE_SENDER);
        TweetId convId = new TweetId(restore.getLong(RESTORABLE_CONVID));

        TwitterAccount ta = AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, restore.getString(RESTORABLE_ACCOUNT));
        // Falls back to the default Twitter account when the saved screen name matches no account.
        if(ta == null) ta = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);

        if(ta == null) {
            throw new ImpossibleToRestoreColumnException("no account found");
        }
        if(convSender == null) {
            throw new ImpossibleToRestoreColumnException("no sender found");
        }
        if (convId.isInvalid()) {
            throw new ImpossibleToRestoreColumnException("invalid conversartion:"+convId);
        }
        setConversation(ta, convSender, convId);
    }

    @Override
    public RestorableBlob getColumnSettings() {
        RestorableBlob params = new RestorableBlob(getClass(), RESTORE_VERSION);
        params.put(RESTORABLE_SENDER, getParamString(BUNDLE_SENDER));
        params.put(RESTORABLE_CONVID, getParamLong(BUNDLE_CONVID));
        params.put(RESTORABLE_ACCOUNT, getParamString(BUNDLE_ACCOUNT));
        return params;
    }

    /**
     * Checks every argument before storing anything: a null account or sender throws
     * NullPointerException, an invalid id throws InvalidParameterException, and no parameter is
     * written on failure.
     */
    public void setConversation(TwitterAccount ta, String convSender, TweetId convId) {
        if(ta == null) {
            throw new NullPointerException("no account found");
        }
        if(convSender == null) {
            throw new NullPointerException("no sender found");
        }
        if (convId.isInvalid()) {
            throw new InvalidParameterException("invalid conversartion:"+convId);
        }

        putParamString(BUNDLE_SENDER, convSender);
        // Only the screen name is stored, so the account is looked up again in
        // createTouitList_internal.
        putParamString(BUNDLE_ACCOUNT, ta.getScreenName());
        putParamLong(BUNDLE_CONVID, convId.id);
    }

    @Override
    public TouitListThreaded createTouitList_internal() {
        final String convSender = getParamString(BUNDLE_SENDER);
        final TweetId convId = new TweetId(getParamLong(BUNDLE_CONVID));
        TwitterAccount ta = AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, getParamString(BUNDLE_ACCOUNT));
        if(ta == null) {
            ta = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        }
        TouitListTweetConv touitList = null;
        // Returns null with a warning when no account can be found, not even a default one.
        if(ta == null) {
            TouiteurLog.w(false, "empty default twitter account");
        } else {
        	String name;
        	// A missing sender falls back to the account's own screen name.
        	if(convSender == null) {
        		TouiteurLog.w(false, "empty convSender");
        		name = ta.getScreenName();
        	} else {
        		name = convSender;
        	}
            touitList = new TouitListTweetConv(ta, convId, name);
        }
        return touitList;
    }
    @Override 
    public String getColumnName(Context c) {
        return c.getString(R.string.column_conversation);
    }

    @Override
    protected ColumnPositionStore.ColumnKind getDisplayMode() {
        return ColumnPositionStore.ColumnKind.CONVERSATION;
    }

}
