/*
 * Lists every trend location that the default Twitter account's client reports, sorted, rather
 * than only those near the device. The subclass inherits the adapter, the item selection and the
 * shared static location list from its parent. It changes only the refresh path and drops the
 * "all" option.
 */
package com.bridatra.touiteur;

import co.tophe.TopheException;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.TouiteurLog;
import com.galdenix.twitter.WOEIDLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays all trends locations
 */
public class TrendListsAllDWRHandler extends TrendListsDWRHandler{

	public TrendListsAllDWRHandler(TouiteurActivity activity) {
		super(activity);
	}

    @Override
    protected void fillAdapter() {
        super.fillAdapter();
    }

    @Override
    boolean showsAllOption() {
        // This dialog already shows every location, so it offers no further "all" entry.
        return false;
    }

    @Override
    void refreshDialogWR(DialogWithRefreshHandler.DialogRefreshListener listener) {
        TwitterAccount defaultAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (defaultAccount != null && defaultAccount.isAccountAuthorized()) {
            List<WOEIDLocation> fetchedLocations = fetchClosestTrendLocations(defaultAccount);
            if (!fetchedLocations.isEmpty()) {
                mTrendLocations = fetchedLocations;
                fillAdapter();
            }
        }
    }

    /**
     * Passing null asks for the full location list, and Collections.sort uses WOEIDLocation's
     * natural ordering. Any failure, including a NullPointerException, yields an empty list, which
     * refreshDialogWR treats as a signal to keep the current list.
     */
    private List<WOEIDLocation> fetchClosestTrendLocations(TwitterAccount twitterAccount) {
        try {
            List<WOEIDLocation> allTrendLocations = twitterAccount.getClient().getTrendsLocations(null);
            Collections.sort(allTrendLocations);
            return allTrendLocations;

        } catch (TopheException e) {
            if (e.isTemporaryFailure())
                TouiteurLog.d(TrendListsAllDWRHandler.class, "trend failure : "+e.getMessage());
            else TouiteurLog.d(TrendListsAllDWRHandler.class, "ERROR : "+e.getMessage(), e);
        } catch (NullPointerException e) {
            TouiteurLog.d(TrendListsAllDWRHandler.class, "No location found : "+e.getMessage());
        }
        return new ArrayList<>(0);
    }

}
