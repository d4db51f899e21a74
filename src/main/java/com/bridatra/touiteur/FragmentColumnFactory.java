/*
 * Rebuilds a saved column from a blob by comparing its stored class name with each column class's
 * simple name and calling that class's blob constructor. Two legacy names are mapped to the
 * Twitter replies and Twitter conversation columns. A failed restore is logged and then, like an
 * unknown name, ends in a NullPointerException, so callers never receive null.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

public class FragmentColumnFactory {

	public static FragmentColumn getColumnFromBlob(RestorableBlob blob) {
		// Matching is on simple names, so renaming a column class stops old blobs from loading
		// unless an alias string is added, as done for the two legacy names.
		String clazz = blob.getClassName();
		try {
			if (clazz.equals(FragmentColumnDBTweets.class.getSimpleName()))
				return new FragmentColumnDBTweets(blob);
			else if (clazz.equals(FragmentColumnDBMentions.class.getSimpleName()))
				return new FragmentColumnDBMentions(blob);
			else if (clazz.equals(FragmentColumnDBMessages.class.getSimpleName()))
				return new FragmentColumnDBMessages(blob);
			else if (clazz.equals(FragmentColumnFacebookWall.class.getSimpleName()))
				return new FragmentColumnFacebookWall(blob);
			else if (clazz.equals(FragmentColumnFavorites.class.getSimpleName()))
				return new FragmentColumnFavorites(blob);
			else if (clazz.equals(FragmentColumnSearchText.class.getSimpleName()))
				return new FragmentColumnSearchText(blob);
			else if (clazz.equals(FragmentColumnSearchUser.class.getSimpleName()))
				return new FragmentColumnSearchUser(blob);
			else if (clazz.equals(FragmentColumnTwitterReplies.class.getSimpleName()))
				return new FragmentColumnTwitterReplies(blob);
			else if (clazz.equals("FragmentColumnReplies"))
				return new FragmentColumnTwitterReplies(blob);
			else if (clazz.equals(FragmentColumnFacebookComments.class.getSimpleName()))
				return new FragmentColumnFacebookComments(blob);
			else if (clazz.equals(FragmentColumnTwitterConversation.class.getSimpleName()))
				return new FragmentColumnTwitterConversation(blob);
			else if (clazz.equals("FragmentColumnConversation")) // workaround old class name
				return new FragmentColumnTwitterConversation(blob);
			else if (clazz.equals(FragmentColumnListing.class.getSimpleName()))
				return new FragmentColumnListing(blob);
		} catch (FragmentTouitColumn.ImpossibleToRestoreColumnException e) {
			// After logging, control falls through to the throw below instead of returning.
			TouiteurLog.e(false, "can't expand column "+blob, e);
		}

		// Reached both when no name matched and when a constructor refused the blob.
		throw new NullPointerException("Can't create a column from blob "+blob);
	}
}
