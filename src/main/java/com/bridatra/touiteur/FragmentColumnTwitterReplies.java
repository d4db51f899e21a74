/*
 * Volatile column listing the replies to one tweet, for a Twitter account named by screen name.
 * setReplyParams stores the tweet id and screen name; restoring reads both from a blob, and
 * getColumnSettings saves them back. createTouitList_internal resolves the account again, falling
 * back to the default Twitter account, and returns null with a warning when the id is invalid or
 * no account exists.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.Context;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListTweetReplies;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.security.InvalidParameterException;

public class FragmentColumnTwitterReplies extends FragmentTouitColumnVolatile {

    private static final String RESTORABLE_ID = "convid";
    private static final String RESTORABLE_ACCOUNT = "account";

    private static final String BUNDLE_CONVID = "replies:convId";
    private static final String BUNDLE_ACCOUNT = "replies:account";
    private static final int RESTORE_VERSION = 1;

    public FragmentColumnTwitterReplies() {
    }

    public FragmentColumnTwitterReplies(RestorableBlob restore) throws ImpossibleToRestoreColumnException {
        super(restore);
        if (restore.getVersion()>RESTORE_VERSION)
            throw new ImpossibleToRestoreColumnException();

        TwitterAccount ta = AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, restore.getString(RESTORABLE_ACCOUNT));
        if (ta == null) 
            ta = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);

        // With no account at all the parameters stay unset, so a later createTouitList_internal
        // call throws IllegalStateException.
        if (ta!=null)
            setReplyParams(ta, new TweetId(restore.getLong(RESTORABLE_ID)));
    }

    public void setReplyParams(TwitterAccount ta, TweetId tweetId) {
        // The id is checked before either parameter is stored, so an invalid id leaves the column
        // unchanged.
        if (tweetId.isInvalid())
            throw new InvalidParameterException("We need a valid ID for the tweet");

        putParamLong(BUNDLE_CONVID, tweetId.id);
        putParamString(BUNDLE_ACCOUNT, ta.getScreenName());
    }

    @Override
    public TouitListThreaded createTouitList_internal() {
        TouitListTweetReplies touitList = null;

        // Any use of a column whose parameters were never set, including a restore that found no
        // account, ends here.
        if(!containsParam(BUNDLE_CONVID)) {
            throw new IllegalStateException("we are using a fragment with no value set");
        }

        final TweetId tweetId = new TweetId(getParamLong(BUNDLE_CONVID));

        // A stored id that is invalid gives a null list and only a warning.
        if (tweetId.isInvalid()) {
            TouiteurLog.w(false, "bad reply id"+tweetId);
        } else {
            TwitterAccount ta = AccountRegistry.getInstance().getAccountByScreenName(TwitterAccount.class, getParamString(BUNDLE_ACCOUNT));
            if(ta == null) {
                ta = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
            }

            if(ta == null) {
                TouiteurLog.w(false, "empty default twitter account");
            } else {
                touitList = new TouitListTweetReplies(ta, tweetId);
            }
        }
        return touitList;
    }

    @Override 
    public String getColumnName(Context c) {
        return c.getString(R.string.column_replies);
    }

    @Override
    public RestorableBlob getColumnSettings() {
        RestorableBlob params = new RestorableBlob(getClass(), RESTORE_VERSION);
        // Stores the same two values that setReplyParams wrote, so the restoring constructor can
        // rebuild them.
        params.put(RESTORABLE_ID, getParamLong(BUNDLE_CONVID));
        params.put(RESTORABLE_ACCOUNT, getParamString(BUNDLE_ACCOUNT));
        return params;
    }

    @Override
    protected ColumnPositionStore.ColumnKind getDisplayMode() {
        return ColumnPositionStore.ColumnKind.REPLIES;
    }

}
