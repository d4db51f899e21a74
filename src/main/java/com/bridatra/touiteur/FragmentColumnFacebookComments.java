/*
 * Shows the comments of one Facebook conversation in a column that is not kept in the database.
 * The conversation ID and the account screen name are kept as string column params by
 * setReplyParams; getColumnSettings copies them into a versioned blob and the blob constructor
 * reads them back. When the named account is not registered, both restore and list creation fall
 * back to the default Facebook account. Restore fails when there is none, while list creation logs
 * a warning and returns null.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.Context;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.TouitListFacebookComments;

import java.security.InvalidParameterException;

public class FragmentColumnFacebookComments extends FragmentTouitColumnVolatile {

	/** conversation ID stored in the column params */
	private static final String BUNDLE_CONVID = "conversation:convId";
	
	/** name of the account used to display the comments, stored in the column params */
	private static final String BUNDLE_ACCOUNT = "conversation:account";

	/**
	 * Keys used inside the saved blob, separate from the BUNDLE_ keys used for the live column
	 * params.
	 */
	private static final String RESTORABLE_CONVID = "convid";
	private static final String RESTORABLE_ACCOUNT = "account";
	private static final int RESTORE_VERSION = 1;

	public FragmentColumnFacebookComments() {
		super();
	}

	public FragmentColumnFacebookComments(RestorableBlob blob) throws ImpossibleToRestoreColumnException {
		super(blob);
		if (blob.getVersion()>RESTORE_VERSION)
			throw new ImpossibleToRestoreColumnException();

		// The ID is parsed before the account lookup but is checked only after an account has been
		// found, so a missing account is reported first.
		FacebookId convId = new FacebookId(blob.getString(FragmentColumnFacebookComments.RESTORABLE_CONVID));
		FacebookAccount ta = AccountRegistry.getInstance().getAccountByScreenName(FacebookAccount.class, blob.getString(FragmentColumnFacebookComments.RESTORABLE_ACCOUNT));
		if (ta==null)
			ta = AccountRegistry.getInstance().getDefaultAccountForType(FacebookAccount.class);
		if (ta==null)
			throw new ImpossibleToRestoreColumnException("no account found matching: "+blob);
		if (convId.isInvalid())
			throw new ImpossibleToRestoreColumnException("invalid Id:"+convId);

		// This repeats the validity check, which cannot fail here because an invalid ID has
		// already thrown above.
		setReplyParams(ta, convId);
	}

	public void setReplyParams(FacebookAccount ta, FacebookId convId) {
		// Callers get an unchecked InvalidParameterException, while the restore path throws
		// ImpossibleToRestoreColumnException instead.
		if (convId.isInvalid())
			throw new InvalidParameterException("We need a valid ID for the tweet");
		
		putParamString(FragmentColumnFacebookComments.BUNDLE_CONVID, convId.getString());
		putParamString(FragmentColumnFacebookComments.BUNDLE_ACCOUNT, ta.getScreenName());
	}
	
	@Override
	public RestorableBlob getColumnSettings() {
		RestorableBlob result = new RestorableBlob(getClass(), RESTORE_VERSION);
		result.put(FragmentColumnFacebookComments.RESTORABLE_CONVID, getParamString(FragmentColumnFacebookComments.BUNDLE_CONVID));
		result.put(FragmentColumnFacebookComments.RESTORABLE_ACCOUNT, getParamString(FragmentColumnFacebookComments.BUNDLE_ACCOUNT));
		return result;
	}

	@Override
	public TouitListThreaded createTouitList_internal() {
		// The ID is not checked here; validity is enforced only when the params are stored.
		FacebookId idTweet = new FacebookId(getParamString(FragmentColumnFacebookComments.BUNDLE_CONVID));
		FacebookAccount t = AccountRegistry.getInstance().getAccountByScreenName(FacebookAccount.class, getParamString(FragmentColumnFacebookComments.BUNDLE_ACCOUNT));
		if (t == null)
			t = AccountRegistry.getInstance().getDefaultAccountForType(FacebookAccount.class);

		if (t == null) {
			TouiteurLog.w(false, "empty default twitter account");
			return null;
		}

		return new TouitListFacebookComments(t, idTweet);
	}

	@Override
	public String getColumnName(Context c) {
		return c.getString(R.string.column_comments);
	}

	@Override
	protected ColumnPositionStore.ColumnKind getDisplayMode() {
		return ColumnPositionStore.ColumnKind.CONVERSATION;
	}
	
	@Override
	public void onRefresh() {
		refreshFromSource(false, false, true, true, false);
	}

}
