/*
 * Receives connectivity broadcasts and asks the system ConnectivityManager whether the active
 * network is connected or connecting. It stores that answer in a static flag and rebroadcasts it
 * inside the app through LocalBroadcastManager, as the "connectivity_status_changed" action with a
 * boolean "connectivity_status" extra.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DVConnectivityManager extends BroadcastReceiver
{
    private static boolean connected = false;
    private static DVConnectivityManager instance;

    public DVConnectivityManager()
    {
        // Each new receiver replaces the static instance.
        instance = this;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Having no active network counts as disconnected.
        connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        Intent connectivityIntent = new Intent("connectivity_status_changed");
        connectivityIntent.putExtra("connectivity_status",connected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(connectivityIntent);
    }
}
