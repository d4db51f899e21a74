package com.bridatra.touiteur.appwidgets;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitRow;

/**
 * The one-touit home screen widget (res/xml/touit_widget_small.xml, layout widgetsmall): shows the
 * touit at currentTouit, opened by intentFirst.
 */
public class TouitWidgetSmall extends TouitWidgetProvider {

    public TouitWidgetSmall() {
        // The subclass's own class, so the shared provider code handles the widgets of this
        // provider.
        widgetClass = TouitWidgetSmall.class;
    }

    @Override
    protected void bindTouits(Context context, RemoteViews views, LoadedTouits touits, int currentTouit, PendingIntent intentFirst) {
        // currentTouit must be a valid index into touits, and the item there must be a TouitRow.
        bindTouit(context, views, (TouitRow) touits.get(currentTouit), intentFirst);
    }
}
