/*
 * Front end for iBeacon events. Each method calls a BaseEventHandler overload and adds either 0 or
 * getSource(0), so every iBeacon event uses the same source.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;

public class IBeaconEventHandler extends BaseEventHandler {

    public static void reportStartEvent(Context context) {
        reportStartEvent(context, 0);
    }

    public static void reportEndEvent(Context context) {
        reportEndEvent(context, 0);
    }

    public static void reportDeviceNotSupported(Context context) {
        reportDeviceNotSupported(context, 0);
    }

    public static void reportEnterEvent(Context context, String extId,
                                        String extName) {

        // Enter goes through this class's reportEvent, which supplies getSource(0). Exit calls the
        // base exit overload directly with that same source.
        reportEvent(context, GeofenceEvent.EventType.ENTER, extId, extName);
    }

    public static void reportExitEvent(Context context, String extId,
                                       String extName) {

        reportExitEvent(context, BaseEventHandler.getSource(0), extId, extName);
    }

    public static void reportEvent(Context context, GeofenceEvent.EventType eventType,
                                   String extId, String extName) {

        reportEvent(context, getSource(0), eventType, extId, extName);
    }
}
