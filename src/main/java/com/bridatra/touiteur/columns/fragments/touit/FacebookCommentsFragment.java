package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitListFacebookComments;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookComments;

/**
 * Column of the comments of a Facebook post.
 */
public class FacebookCommentsFragment extends AbstractTouitFragment {

    /**
     * The column always comes from the column shown, it can not be made without its post.
     */
    @Override
    protected ColumnData createColumnData() {
        return null;
    }

    @Override
    final TouitListThreaded createTouitList() {
        final ColumnRestorableFacebookComments column = (ColumnRestorableFacebookComments) getColumn();
        final Account<FacebookNetwork> account = column.getAccount();
        return new TouitListFacebookComments(account, FacebookId.fromString(column.getString2("convid"), 0L), TouitListThreaded.WaitType.LOADING);
    }
}
