package com.bridatra.touiteur;

import co.tophe.TopheException;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.WOEIDLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Trend list showing every available trend location.
 */
public class WorldTrendList extends TrendListBase {
    public WorldTrendList(final TouiteurActivity activity) {
        super(activity);
    }

    @Override
    protected final void refreshAdapter() {
        super.refreshAdapter();
    }

    /**
     * Task to refresh the {@link #trendLocations}.
     */
    @Override
    final void execute(TaskCallback callback) {
        // Without an authorized Twitter account nothing is fetched and the list keeps its current
        // content.
        final TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (account == null || !account.isAccountAuthorized())
            return;

        final List<WOEIDLocation> newLocations = fetchTrendLocations(account);
        // An empty result, which is also what a failed fetch returns, keeps the previous locations
        // instead of blanking the list.
        if (!newLocations.isEmpty()) {
            trendLocations = newLocations;
            super.refreshAdapter();
        }
    }

    /**
     * Fetch all {@link WOEIDLocation} from Twitter.
     *
     * @param account Twitter account to use to fetch the information
     * @return All geographic {@link WOEIDLocation} available
     */
    private static List<WOEIDLocation> fetchTrendLocations(TwitterAccount account) {
        // Unlike the base class, this lists every available location with no geolocation step.
        try {
            final List<WOEIDLocation> trendLocations = account.getClient().getAvailableTrendLocations();
            // Sorted in place, using WOEIDLocation's natural ordering.
            Collections.sort(trendLocations);
          return trendLocations;

        } catch (TopheException e) {
            if (e.isTemporaryFailure()) {
                PlumeLog.logDebug(WorldTrendList.class, "trend failure : " + e.getMessage());
            } else
                PlumeLog.logDebug(WorldTrendList.class, "ERROR : " + e.getMessage(), e);
        } catch (NullPointerException e) {
            PlumeLog.logDebug(WorldTrendList.class, "No location found : " + e.getMessage());
        }
        // Every failure path ends up returning an empty list, which callers treat as "keep the old
        // data".
        return new ArrayList<WOEIDLocation>(0);
    }

    /**
     * There's no option to select Trends Worldwide.
     */
    @Override
    final boolean hasAllOption() {
        return false;
    }

}
