/*
 * Builds a custom event by reflection, loading the class named in the config and calling its
 * static getInstance with the config's data string. The form that also takes the ad format is
 * tried first.
 */
package com.valvonex.sdk.customevent;

import com.valvonex.sdk.ad.AdFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class CustomEventFactory {
    public static CustomEvent createCustomEvent(CustomEventConfig customEventConfig,
                                                AdFormat adFormat)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        Class customEventClass = Class.forName(customEventConfig.className);
        if (customEventClass == null) {
            return null;
        }

        // See if class implements getInstance(AdFormat, String)
        try {
            Method method = customEventClass.getMethod("getInstance", AdFormat.class, String.class);
            return (CustomEvent)method.invoke(null, adFormat, customEventConfig.data);
        } catch (NoSuchMethodException e) {
            // Try getInstance(String)
        }

        // Reached only when getInstance(AdFormat, String) is absent; if this form is missing too,
        // NoSuchMethodException propagates.
        Method method = customEventClass.getMethod("getInstance", String.class);
        return (CustomEvent)method.invoke(null, customEventConfig.data);
    }
}
