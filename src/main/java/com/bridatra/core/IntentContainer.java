/*
 * Builds an explicit intent to the given component class, tagged with the background-service
 * action and carrying another intent under the "intent" extra for IntentReceiver to unpack.
 */
package com.bridatra.core;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

/**
 * Custom intent that wraps another intent inside.
 */
public class IntentContainer extends Intent {

    Intent wrappedIntent;

    public IntentContainer(Context packageContext, Class<?> cls, Intent wrappedIntent) {
        super(packageContext, cls);
        // Must match the action that IntentReceiver checks.
        setAction("com.touiteur.ACTION_RUN_BG_SERVICE");
        super.putExtra("intent", wrappedIntent);
        this.wrappedIntent = wrappedIntent;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }
}
