/*
 * Broadcasts an intent that asks a home-screen launcher to show a scrollable list for one app
 * widget. The intent carries the content URI built by TouitsProvider for the widget's column and
 * id, the projection, the list and item layouts, and a set of parallel arrays that tie each cursor
 * column to an item view.
 */
package com.bridatra.touiteur.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitsProvider;

public final class ScrollWidgetIntents {

    /**
     * asks the launcher to start a scrollable list for the given widget column
     */
    public static void sendScrollWidgetBroadcast(Context c, WidgetColumn column, int appWidgetId) {
        // A negative id cannot name a widget, so the request is only logged and nothing is sent.
        if (appWidgetId<0) {
            AppLogger.getInstance().d("Cannot get app widget id from ready intent");
            return;
        }

        Intent appWidgetIntent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");

        appWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Lets the receiver query the data URI again, so the list can be refreshed without a new
        // broadcast.
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", true);

        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_dummy_listview);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_element);

        // The URI combines the column and the widget id, so two widgets showing different columns
        // query different data.
        String widgetUri = TouitsProvider.getWidgetUri(column, appWidgetId).toString();
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", widgetUri);
        AppLogger.getInstance().d("widgetUri pushed to Launcher : " + widgetUri);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION",  TouitsProvider.PROJECTION);

        // No selection, arguments or sort order are sent, so the query is fully described by the
        // URI and the projection.
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", (String) null);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", (String[]) null);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", (String) null);

        // Element i of the five arrays below describes one item view: the cursor index (the
        // TouitField ordinal), the view id, a view type code, a default resource and a clickable
        // flag. For example, element 1 sends the img column to ImageFromTouit with type 101 and
        // the avatar placeholder drawable.
        int[] idsProjectionPos = {TouitsProvider.TouitField.text.ordinal(),
                TouitsProvider.TouitField.img.ordinal(),
                TouitsProvider.TouitField.sender.ordinal(),
                TouitsProvider.TouitField.time.ordinal(),
                TouitsProvider.TouitField.accountcolor.ordinal(),
                TouitsProvider.TouitField.tweettypeicon.ordinal()};
        int[] viewIds = {R.id.TextTouitText, R.id.ImageFromTouit, R.id.TextTouitSender, R.id.TextTouitTime, R.id.ImageUnread, R.id.ImageRetweet};
        int[] viewTypes = {104, 101, 104, 100, 101, 102};
        // Only the avatar view gets a default drawable; the other entries are 0.
        int[] defaultResources = {0, R.drawable.loading_avatar_placeholder_widget, 0, 0, 0, 0};
        boolean[] viewAction = {true, true, true, true, true, true};

        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResources);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewAction);
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", idsProjectionPos);
        // Every view is flagged clickable above, but the item's child views are declared not
        // clickable one by one.
        appWidgetIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", false);
        c.sendBroadcast(appWidgetIntent);
    }
}
