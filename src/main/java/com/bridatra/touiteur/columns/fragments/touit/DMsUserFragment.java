package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.twitter.TouitListDMsUser;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnRestorableDBMessagesUser;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * Column of the direct messages with one user, kept in the database.
 */
public class DMsUserFragment extends DbTouitColumnFragment {

    /**
     * The column always comes from the column shown, it can not be made without its peer.
     */
    @Override
    protected ColumnData createColumnData() {
        return null;
    }

    /**
     * The conversation takes the direct messages the screen sends to its peer.
     */
    @Override
    public boolean acceptsTouit(TimeStampedTouit touit) {
        return touit.getType() == TouitTweet.TOUIT_DIRECT;
    }

    /**
     * The messages show as the conversation's bubbles, under their day (DMTouitListView).
     */
    @Override
    protected TouitListManager createTouitController(ExtendedListView listView, boolean restorable) {
        return new DMTouitListView((TouiteurActivity) getActivity(), listView, restorable);
    }

    @Override
    final TouitListThreaded createTouitList() {
        final ColumnRestorableDBMessagesUser column = (ColumnRestorableDBMessagesUser) getColumn();
        return new TouitListDMsUser(column.getSortOrder(), column.getPeer(), true);
    }
}
