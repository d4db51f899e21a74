/*
 * Local broadcast receiver for the storage permission result, registered by StoragePictureListener
 * through MRAIDBridge.registerPermissionReceiver. It downloads the pending picture only when the
 * request code matches and the result is true.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.adattribution.VerveSupportService;

class PermissionReceiver extends DownloadPermissionReceiver
{
    final MRAIDBridge bridge;
    
    PermissionReceiver(MRAIDBridge bridge) {
        super();
        
        this.bridge = bridge;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing request code reads as 0, and a missing result as false, which means denied.
        int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
        if (requestCode == VerveSupportService.REQUEST_STORAGE_PERMISSIONS_MRAID_CODE) {
            boolean result = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
            
            if (result) {
                bridge.downloadImage(url);
            }
        }
    
        // Unregisters after every broadcast, including one with another request code, so each
        // receiver handles a single broadcast.
        bridge.unregisterPermissionReceiver();
    }
}
