/*
 * Database-backed list manager for a direct-message conversation with one user. Its overrides
 * supply the date-section adapter, so messages are grouped under day headers, and report the list
 * as a conversation through isConversation returning true.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import android.support.annotation.NonNull;

import com.bridatra.socialapi.twitter.TouitListDMsUser;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.touits.TouitListExpandableAdapter;
import com.bridatra.touiteur.touits.TouitListManagerDB;
import com.bridatra.widgets.scroll.ExtendedListView;

public class TouitListManagerDBMessageUser extends TouitListManagerDB<TouitListDMsUser, TwitterNetwork> {

    public TouitListManagerDBMessageUser(TouiteurActivity a_activity, ExtendedListView a_listView, boolean a_stackFromBottom) {
        super(a_activity, a_listView, a_stackFromBottom);
    }

    @NonNull
    @Override
    protected TouitListExpandableAdapter createAdapter() {
        return new TouitListExpAdapterWithDateSection(mActivity, this);
    }

    @Override
    protected boolean isConversation() {
        return true;
    }

}
