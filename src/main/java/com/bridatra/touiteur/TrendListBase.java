/*
 * Builds the list of trend locations offered around the device position and shows their names in a
 * dialog list, with Worldwide first. execute fetches locations with the default Twitter account
 * and stores them in the static trendLocations, which refreshAdapter copies into the adapter on
 * the UI thread. Picking a row opens a PlaceTrendList for that location, and the All option or
 * cancelling the location prompt opens a WorldTrendList. When no position is known the user is
 * prompted to turn on location, while the fetch still goes ahead without coordinates.
 */
package com.bridatra.touiteur;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.tophe.HttpUriParameters;
import co.tophe.TopheException;
import co.tophe.UriParams;

import com.bridatra.ThemedDialogs;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.WOEIDLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base trend list showing the trend locations around the current position.
 */
public class TrendListBase extends BusyDialogTask {
    final TouiteurActivity activity;
    /**
     * Static, so it is shared by every instance including WorldTrendList; onItemSelected indexes
     * it with the adapter position, so it must stay in the order refreshAdapter copied it.
     */
    protected static List<WOEIDLocation> trendLocations = Collections.emptyList();
    private static boolean initialized = false;
    private final ArrayAdapter<String> locationAdapter;

    /**
     * Only read in this file: both location-prompt buttons dismiss it when it is showing.
     */
    public static AlertDialog dialog;

    public TrendListBase(final TouiteurActivity activity) {
        if (!(activity instanceof ColumnHost)) {
            // The check is against ColumnHost even though the parameter type is TouiteurActivity.
            throw new IllegalStateException("Can't use TrendListsDWRHandler in " + activity);
        }

        this.activity = activity;

        locationAdapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item, new ArrayList<String>(0)) {
            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                // scale the item text with the user font size
                final TextView text = (TextView) view.findViewById(android.R.id.text1);
                // Example: a resource value of 20 at font scale 1.0 gives 20 × 1.0 × 0.8 = 16sp.
                final float size = activity.getResources().getInteger(R.integer.trends_dialog_item_text_size);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * FontScale.getScale() * 0.8f);
                return view;
            }
        };
        trendLocations.clear();

        refreshAdapter();
    }

    /**
     * Refresh the UI adapter to display the {@link WOEIDLocation}s
     */
    protected void refreshAdapter() {
        // Posted to the UI thread so it can be called from execute; the adapter is rebuilt from
        // whatever trendLocations holds when the Runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                locationAdapter.clear();
                for (WOEIDLocation trendLoc : trendLocations) {
                    locationAdapter.add(trendLoc.name);
                }
            }
        });
    }

    /**
     * Task to refresh the {@link #trendLocations}.
     */
    @Override
    void execute(TaskCallback callback) {
        final TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (account == null || !account.isAccountAuthorized())
            return;

        final List<WOEIDLocation> newLocations = fetchTrendLocations(account);
        // Failures come back as an empty list, so an error keeps the previous locations instead of
        // blanking the dialog.
        if (!newLocations.isEmpty()) {
            trendLocations = newLocations;
            refreshAdapter();
        }
    }

    @Override
    final void onTaskFinished() {
        // Rebuilds from trendLocations once more, which also covers runs where execute stored
        // nothing new.
        refreshAdapter();
    }

    @Override
    final BaseAdapter getAdapter() {
        return locationAdapter;
    }

    /**
     * Select a Trends location in the {@link #locationAdapter}.
     *
     * @param position position of the Trends in the {@link #locationAdapter}
     */
    @Override
    final void onItemSelected(int position) {
        // Position maps straight to trendLocations because refreshAdapter adds the names in list
        // order.
        final int woeid = trendLocations.get(position).woeid;
        BusyDialogs.buildBusyDialog(activity, activity,
                new PlaceTrendList(activity, woeid, trendLocations.get(position).name));
    }

    @Override
    final String getThreadName() {
        return activity.getString(R.string.msg_refreshing_trends);
    }

    /**
     * @return always set to <code>true</code> as the "All" is "Trends Worldwide".
     */
    @Override
    boolean hasAllOption() {
        return true;
    }

    /**
     * Show all trend locations worldwide.
     */
    @Override
    final void onSelectAll() {
        BusyDialogs.buildBusyDialog(activity, activity,
                new WorldTrendList(activity));
    }

    /**
     * @return Title of this Trends dialog.
     */
    @Override
    final String getTitle() {
        return activity.getString(R.string.menu_viewtrends);
    }

    /**
     * Add all parent of a WOEIDLocation.
     *
     * @param selectedTrends prefix list of WOEIDLocation
     * @param possibleTrends all possible location for the children
     * @param trendLoc       WOEIDLocation to add, with its parents
     */
    private static void addParentChain(final List<WOEIDLocation> selectedTrends,
                                       final List<WOEIDLocation> possibleTrends, final WOEIDLocation trendLoc) {
        // Recursion stops at a null location or at the worldwide woeid, so Worldwide itself is
        // never added here; the caller has already put its own localized entry first.
        if ((trendLoc == null) || (trendLoc.woeid == worldwideLocation.woeid))
            return;

        // find parent to add
        for (WOEIDLocation searchLoc : possibleTrends) {
            // Only the first location whose woeid equals the parent id is followed; with no match
            // the chain ends and only trendLoc is appended.
            if (searchLoc.woeid == trendLoc.parentWoeid) {
                // Ancestors are appended before trendLoc, so for Paris under France under
                // Worldwide the list grows from [Worldwide] to [Worldwide, France, Paris].
                addParentChain(selectedTrends, possibleTrends, searchLoc);
                break;
            }
        }
        // add the wanted WOEID, when all parents are there
        selectedTrends.add(trendLoc);
    }

    /**
     * Add siblings of a WOEIDLocation.
     *
     * @param selectedTrends prefix list of WOEIDLocation
     * @param possibleTrends all possible location for the children
     * @param parent         WOEIDLocation whose siblings are added
     */
    private static void addSiblings(final List<WOEIDLocation> selectedTrends, final List<WOEIDLocation> possibleTrends, final WOEIDLocation parent) {

        for (WOEIDLocation searchLoc : possibleTrends) {
            // Checked before each add, so the list stops at 10 entries: with 3 already selected,
            // at most 7 siblings follow.
            if (selectedTrends.size() >= 10) {
                break;
            } else if (searchLoc.parentWoeid == parent.parentWoeid) {
                // don't duplicate current point woeid
                if (!parent.equals(searchLoc)) {
                    // Siblings are locations sharing the parent id of the argument called parent,
                    // which is the nearby location itself; equals keeps that location from being
                    // added twice.
                    selectedTrends.add(searchLoc);
                }
            }
        }
    }

    /**
     * Fetch the {@link WOEIDLocation}s around the current position from Twitter.
     *
     * @param account Twitter account to use to fetch the information
     * @return Worldwide followed by the locations around the current position
     */
    private List<WOEIDLocation> fetchTrendLocations(TwitterAccount account) {
        try {
            GeoLocation geoloc = null;
            LocationHandler locationHandler = LocationHandler.getInstance();
            // LocationHandler.getInstance may return null; geoloc then stays null and the prompt
            // below is shown.
            if (locationHandler != null) {
                geoloc = locationHandler.getGeoLocation();
            }
            if (geoloc == null) {
                PlumeLog.logDebug(TrendListBase.class, "no location found for trends");
                // Cancelling the prompt ends in onSelectAll, which opens the worldwide list.
                final Callback callback = new Callback() {
                    @Override
                    public final void onComplete() {
                        onSelectAll();
                    }
                };
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(activity);
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // If no activity handles the location-settings intent, only an
                        // informational message with OK is shown; otherwise Cancel falls back to
                        // the worldwide list and OK opens the settings.
                        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                            builder.setMessage(R.string.err_location_not_available);
                            builder.setNegativeButton(android.R.string.ok, null);

                        } else {
                            builder.setMessage(R.string.dialog_geo_turn_on_geoloc);
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (TrendListBase.dialog != null && TrendListBase.dialog.isShowing())
                                        TrendListBase.dialog.dismiss();
                                    if (callback != null)
                                        callback.onComplete();

                                }
                            });
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (TrendListBase.dialog != null && TrendListBase.dialog.isShowing())
                                        TrendListBase.dialog.dismiss();
                                    activity.startActivity(intent);
                                }
                            });
                        }
                        builder.setTitle(R.string.dialog_geo_title);
                        builder.show();
                    }
                });
                geoloc = null;
            } else {
                double latitude = geoloc.latitude;
                double longitude = geoloc.longitude;

                PlumeLog.logVerbose(TrendListBase.class, "using trend location:" + latitude + "," + longitude);
            }

            TwitterClient twitClient = account.getClient();

            // Values beyond ±180 are logged and dropped, so the request goes out without
            // coordinates, as with no location at all; a latitude of 200 drops both lat and long.
            if (geoloc != null && (geoloc.latitude > 180 || geoloc.latitude < -180)) {
                AppLogger.getInstance().warn("PlumeSocial", "Bad trend location: " + geoloc);
                geoloc = null;
            }
            if (geoloc != null && (geoloc.longitude > 180 || geoloc.longitude < -180)) {
                AppLogger.getInstance().warn("PlumeSocial", "Bad trend location: " + geoloc);
                geoloc = null;
            }

            // Capacity matches the parameter count: two with coordinates, none without.
            final HttpUriParameters uriParams = new UriParams(geoloc == null ? 0 : 2);
            if (geoloc != null) {
                uriParams.add("lat", String.valueOf(geoloc.latitude));
                uriParams.add("long", String.valueOf(geoloc.longitude));
            }
            // Asks trends/closest for locations near the coordinates and gets the parsed list back
            // directly.
            List<WOEIDLocation> localTrend = TwitterClient.execute(twitClient.buildRequest("trends/closest", TwitterClient.EndpointKind.apiKind, uriParams, null, TwitterClient.woeidListParser));
            WOEIDLocation displayNear = null;
            // Worldwide entry with worldwideLocation's place type but the localized name; it
            // always heads the returned list.
            WOEIDLocation transformed = new WOEIDLocation(1, 0, worldwideLocation.placeType.code, activity.getString(R.string.trendtype_worldwide), 0);

            final List<WOEIDLocation> allTrendsLocations = account.getClient().getAvailableTrendLocations();
            List<WOEIDLocation> selectedTrends = new ArrayList<WOEIDLocation>(10);
            selectedTrends.add(transformed);

            if (!localTrend.isEmpty())
                displayNear = localTrend.get(0);
            // Without a closest match the first available location becomes the anchor; with
            // neither, the list holds only Worldwide.
            if (displayNear == null && !allTrendsLocations.isEmpty())
                displayNear = allTrendsLocations.get(0);
            if (displayNear != null) {
                // add parent chain and brothers
                addParentChain(selectedTrends, allTrendsLocations, displayNear);
                // Siblings come after the parent chain, so the 10-entry cap only leaves them the
                // room that Worldwide, the ancestors and the anchor have not taken.
                addSiblings(selectedTrends, allTrendsLocations, displayNear);
            }

            return selectedTrends;

        } catch (TopheException e) {
            // Request failures, temporary or not, and a NullPointerException all end in the empty
            // list returned below.
            if (e.isTemporaryFailure()) {
                PlumeLog.logDebug(TrendListBase.class, "trend failure : " + e.getMessage());
            } else
                PlumeLog.logDebug(TrendListBase.class, "ERROR : " + e.getMessage(), e);
        } catch (NullPointerException e) {
            PlumeLog.logDebug(TrendListBase.class, "No location found : " + e.getMessage());
        }
        return new ArrayList<WOEIDLocation>(0);
    }

    /**
     * Callback run when the location dialog is cancelled.
     */
    interface Callback {
        /**
         * Run by the location prompt's Cancel button after the busy dialog is dismissed.
         */
        void onComplete();
    }

    /**
     * <b>Trends Worldwide</b> {@link WOEIDLocation}.
     */
    private static final WOEIDLocation worldwideLocation = new WOEIDLocation(1, 0,
            19, "Worldwide", 0);
}
