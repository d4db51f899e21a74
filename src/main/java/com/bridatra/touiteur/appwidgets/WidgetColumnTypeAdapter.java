/*
 * Feeds a configuration list with one row per WidgetColumnType, each pairing an icon with a label.
 * Every position maps straight onto WidgetColumnType.values() order, so getItem, columnTypeAt and
 * getView all index the same array, and reordering the enum reorders the list. Rows reuse the
 * supplied convertView when there is one and otherwise inflate list_item_columntype without
 * attaching it to the parent.
 */
package com.bridatra.touiteur.appwidgets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.touiteur.R;

public final class WidgetColumnTypeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    public WidgetColumnTypeAdapter(Activity context) {
        this.inflater = context.getLayoutInflater();
    }

    @Override
    public final int getCount() {
        return WidgetColumnType.values().length;
    }

    /**
     * Static so a clicked position can be turned into a type without an adapter instance; a
     * position outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static WidgetColumnType columnTypeAt(int position) {
        final WidgetColumnType[] types = WidgetColumnType.values();
        return types[position];
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final View bottomAdapter;

        // A recycled row is reused as is, which is fine because each of the five cases below
        // overwrites both the icon and the text.
        if (convertView != null) {
            bottomAdapter = convertView;
        } else {
            bottomAdapter = inflater.inflate(R.layout.list_item_columntype, parent, false);
        }

        switch (WidgetColumnType.values()[position]) {
            case TIMELINE:
                ((ImageView) bottomAdapter.findViewById(R.id.ImageAccountPicture)).setImageResource(R.drawable.widgetconf_timeline);
                ((TextView) bottomAdapter.findViewById(android.R.id.text1)).setText(R.string.msg_refreshing_timelinemode);
                break;

            // Shares the timeline icon and differs from TIMELINE only in its label.
            case TIMELINE_MENTIONS:
                ((ImageView) bottomAdapter.findViewById(R.id.ImageAccountPicture)).setImageResource(R.drawable.widgetconf_timeline);
                ((TextView) bottomAdapter.findViewById(android.R.id.text1)).setText(R.string.column_timeline_mentions);
                break;

            case MENTIONS:
                ((ImageView) bottomAdapter.findViewById(R.id.ImageAccountPicture)).setImageResource(R.drawable.widgetconf_mentions);
                ((TextView) bottomAdapter.findViewById(android.R.id.text1)).setText(R.string.msg_refreshing_mentionsmode);
                break;

            case MESSAGES:
                ((ImageView) bottomAdapter.findViewById(R.id.ImageAccountPicture)).setImageResource(R.drawable.widgetconf_dm);
                ((TextView) bottomAdapter.findViewById(android.R.id.text1)).setText(R.string.msg_refreshing_messagesmode);
                break;

            case FACEBOOK:
                ((ImageView) bottomAdapter.findViewById(R.id.ImageAccountPicture)).setImageResource(R.drawable.widgetconf_facebook);
                ((TextView) bottomAdapter.findViewById(android.R.id.text1)).setText(R.string.column_facebook_wall);
                break;
        }

        return bottomAdapter;
    }

    @Override
    public final Object getItem(int position) {
        // Same lookup as columnTypeAt, returned as Object for the BaseAdapter contract.
        return WidgetColumnType.values()[position];
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position itself, so it follows the enum order.
        return position;
    }
}
