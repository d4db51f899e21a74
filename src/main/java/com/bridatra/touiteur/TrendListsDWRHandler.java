/*
 * Builds a short list of trend locations around the device's position and shows their names in a
 * refreshable dialog; picking one opens that location's trends. A refresh asks the default
 * authorized Twitter account for the closest locations and the full location tree. It then
 * assembles a localized Worldwide entry, the nearest location's ancestors, the location itself and
 * its siblings, up to ten entries. The list lives in the static mTrendLocations, shared with the
 * subclass. fillAdapter copies its names into the adapter on the UI thread, so adapter row n is
 * list entry n.
 */
package com.bridatra.touiteur;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import co.tophe.TopheException;

import com.bridatra.AlertBuilder;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.TouiteurLog;
import com.galdenix.twitter.WOEIDLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays available trends locations around the current position
 */
public class TrendListsDWRHandler extends DialogWithRefreshHandler {

    /**
     * Static, so every instance, including the all-locations subclass, reads and replaces the same
     * list; it starts as an immutable empty list.
     */
    protected static List<WOEIDLocation> mTrendLocations = Collections.emptyList();
	private final ArrayAdapter<String> adapter;
	private final TouiteurActivity activity;

    public TrendListsDWRHandler(TouiteurActivity activity) {
		// Picked trends are later handed to the activity as an OutputColumnHandler, so any other
		// activity is rejected here.
		if (!(activity instanceof OutputColumnHandler))
			throw new IllegalStateException("Can't use TrendListsDWRHandler in "+activity);
		
		this.activity = activity;
        adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item, new ArrayList<String>(0));

        // Empties the shared list in place so a new dialog starts blank; on the initial empty list
        // this removes nothing.
        mTrendLocations.clear();
        fillAdapter();
    }

    /**
     * Sentinel with woeid 1 and parent 0. addWithParents stops climbing at this woeid, and its
     * place code is reused for the localized entry.
     */
    private final static WOEIDLocation worldwideLocation = new WOEIDLocation(1, 0, 19, "Worldwide", 0);

    protected void fillAdapter() {
        // The rebuild runs later on the UI thread and reads mTrendLocations at that moment, so it
        // shows whichever list was assigned last.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                for (WOEIDLocation location : mTrendLocations) {
                    adapter.add(location.getName());
                }
            }
        });
    }

    @Override
    void refreshDialogWR(DialogWithRefreshHandler.DialogRefreshListener listener) {
        TwitterAccount defaultAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (defaultAccount != null && defaultAccount.isAccountAuthorized()) {
            List<WOEIDLocation> fetchedLocations = fetchClosestTrendLocations(defaultAccount);
            // An empty result means the fetch failed or found nothing, so the previous list and
            // the adapter stay unchanged.
            if (!fetchedLocations.isEmpty()) {
                mTrendLocations = fetchedLocations;
                fillAdapter();
            }
        }
    }

    /**
     * Recurses to the parent before adding loc, so ancestors come before descendants. Example: a
     * city whose parent is a country whose parent is woeid 1 adds [country, city] after Worldwide,
     * and the recursion stops at woeid 1. A loc whose parent is not in allTrendLocations is added
     * alone.
     */
    private static void addWithParents(List<WOEIDLocation> selectedLocations, List<WOEIDLocation> allTrendLocations, WOEIDLocation loc){
        if(loc==null || loc.getWoeid()==worldwideLocation.getWoeid()) return;
        for (WOEIDLocation parent : allTrendLocations) {
            if (parent.getWoeid() == loc.getParentWoeid()) {
                addWithParents(selectedLocations, allTrendLocations, parent);
                break;
            }
        }
        selectedLocations.add(loc);
    }

    /**
     * Appends other locations with loc's parent, in list order. The size check runs first, so
     * after [Worldwide, country, city] at most seven siblings fit, and none fit once ten entries
     * are present.
     */
    private static void addNearbySiblings(List<WOEIDLocation> selectedLocations, List<WOEIDLocation> allTrendLocations, WOEIDLocation loc){
        // get the list of cities around us
        for (WOEIDLocation trendLocation : allTrendLocations) {
            if (selectedLocations.size()>=10)
                break;
            if (trendLocation.getParentWoeid()==loc.getParentWoeid()
                && !loc.equals(trendLocation))
                selectedLocations.add(trendLocation);
        }
    }

    private List<WOEIDLocation> fetchClosestTrendLocations(TwitterAccount twitterAccount) {
        try {
            // Null when no position is known; in that case the settings dialog has already been
            // queued.
            GeoLocation currentLocation = getCurrentGeoLocation();
            List<WOEIDLocation> allTrendLocations = twitterAccount.getClient().getClosestTrendsLocations(currentLocation);
            WOEIDLocation nearbyWorldWideLocation = new WOEIDLocation(1, 0,
                    worldwideLocation.getPlaceCode(), activity.getString(R.string.trendtype_worldwide), 0);
            List<WOEIDLocation> allWorldTrends = twitterAccount.getClient().getTrendsLocations(null);
            List<WOEIDLocation> selectedLocations = new ArrayList<>(10);
            selectedLocations.add(nearbyWorldWideLocation);
            WOEIDLocation givenLocation = null;
            // The first closest location anchors the list. When the position gave none, the first
            // entry of the full list is used instead.
            if (!allTrendLocations.isEmpty())
                givenLocation = allTrendLocations.get(0);
            if (givenLocation==null && !allWorldTrends.isEmpty())
                givenLocation = allWorldTrends.get(0);
            if (givenLocation!=null) {
                addWithParents(selectedLocations, allWorldTrends, givenLocation);
                addNearbySiblings(selectedLocations, allWorldTrends, givenLocation);
            }

            return selectedLocations;

        } catch (TopheException e) {
            if (e.isTemporaryFailure())
                TouiteurLog.d(TrendListsDWRHandler.class, "trend failure : "+e.getMessage());
            else TouiteurLog.d(TrendListsDWRHandler.class, "ERROR : "+e.getMessage(), e);
        } catch (NullPointerException e) {
            TouiteurLog.d(TrendListsDWRHandler.class, "No location found : "+e.getMessage());
        }
        // Reached only after a logged failure, and the empty list tells refreshDialogWR to keep
        // the old contents.
        return new ArrayList<>(0);
    }

    private GeoLocation getCurrentGeoLocation() {
        LocationHandler locationHandler = LocationHandler.getInstance();
        // A missing LocationHandler counts the same as a missing position.
        GeoLocation currentLocation = locationHandler == null ? null : locationHandler.getGeoLocation();
        if (currentLocation == null) {
            TouiteurLog.d(TrendListsDWRHandler.class, "no location found for trends");
            // If the user declines to enable location, the all-locations dialog opens instead.
            showLocationSettingsDialog(new LocationFallbackListener() {
                @Override
                public void onNoLocation() {
                    onAllSelected();
                }
            });
            return null;
        }
        TouiteurLog.v(TrendListsDWRHandler.class, "using trend location:" + currentLocation.getLatitude() + "," + currentLocation.getLongitude());
        return currentLocation;
    }

    private interface LocationFallbackListener {
        void onNoLocation();
    }

    // ask the user to turn on location
    private void showLocationSettingsDialog(final LocationFallbackListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertBuilder.AlertBuild builder = AlertBuilder.build(activity, false);
                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                //Verify that Settings.ACTION_LOCATION_SOURCE_SETTINGS is valid.
                if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    builder.setMessage(R.string.err_location_not_available);
                    builder.setNegativeButton(android.R.string.ok, null);

                } else {
                    builder.setMessage(R.string.dialog_geo_turn_on_geoloc);
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null)
                                        listener.onNoLocation();
                                }
                            });
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(intent);
                                }
                            });
                }
                builder.setTitle(R.string.dialog_geo_title);
                builder.show();
            }
        });
    }

    @Override
	void updateAdapterDialogWR() {
        fillAdapter();
	}

    @Override
    BaseAdapter getAdapterDialogWR() {
		return adapter;
	}

	@Override
	void onSelectItemDialogWR(int whichButton) {
		// The index maps straight into mTrendLocations because fillAdapter adds names in list
		// order.
		int woeid = mTrendLocations.get(whichButton ).getWoeid();
        DialogWithRefresh.display(activity, activity, new TrendsDWRHandler(activity, woeid, mTrendLocations.get(whichButton).getName()));
	}
	
	@Override
	String getBusyMessageDialogWR() {
		return activity.getString(R.string.msg_refreshing_trends);
	}

	@Override
	boolean showsAllOption() {
		return true;
	}

    @Override
    void onAllSelected() {
        DialogWithRefresh.display(activity, activity, new TrendListsAllDWRHandler(activity));
    }

    @Override
    String getDialogTitle() {
        return activity.getString(R.string.menu_viewtrends);
    }

}
