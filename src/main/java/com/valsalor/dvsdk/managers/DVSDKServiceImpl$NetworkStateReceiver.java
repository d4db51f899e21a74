package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsalor.dvsdk.utils.NetworkUtils;

/**
 * Retries bootstrap whenever connectivity changes while the device is online.
 */
public class DVSDKServiceImpl$NetworkStateReceiver extends BroadcastReceiver {

    final DVSDKServiceImpl sdkService;

    public DVSDKServiceImpl$NetworkStateReceiver(DVSDKServiceImpl service) {
        sdkService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast fires on any connectivity change, so it is checked again here.
        if (NetworkUtils.isOnline(sdkService.appContext)) {
            sdkService.apiManager.executeBootstrapRequest(sdkService.apiKey, sdkService);
        }
    }
}
