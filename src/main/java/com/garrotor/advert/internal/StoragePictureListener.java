/*
 * Handles the user's answer to the storePicture dialog. On confirmation, it downloads at once when
 * storage permission is already held or cannot be requested. Otherwise it registers the bridge's
 * permission receiver, hands it the URL and starts the permission request, so the download waits
 * for PermissionReceiver. A cancel posts an error event to the script.
 */
package com.garrotor.advert.internal;

import android.content.Context;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.mraidtools.Dialogs.ConfirmationDialogListener;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

class StoragePictureListener implements ConfirmationDialogListener
{
    final MraidJavascriptBridge javascriptBridge;
    final Context context;
    final String url;
    
    StoragePictureListener(MraidJavascriptBridge javascriptBridge, Context context, String uri) {
        super();
        
        this.javascriptBridge = javascriptBridge;
        this.context = context;
        this.url = uri;
    }

    @Override
    public void onConfirmed() {
        // The API level gives the default, which the SDK's own setting replaces whenever
        // handleStoragePermission returns without throwing.
        boolean canRequestPermission = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        
        try {
            canRequestPermission = VerveAdSDK.instance().handleStoragePermission();
        } catch (Exception e) {
        }
        
        // With permission already granted, or with no way to request it, the download starts
        // directly.
        if (PermissionHelper.hasStoragePermission(context) || !canRequestPermission) {
            javascriptBridge.bridge.downloadImage(url);
        } else {
            // The receiver must exist before setUrl and before the request, so that the result
            // broadcast finds it with the URL set.
            javascriptBridge.bridge.registerPermissionReceiver();
            javascriptBridge.bridge.permissionReceiver.setUrl(url);
            
            PermissionHelper.requestPermission(javascriptBridge.bridge.getAdContext().getApplicationContext(), Permission.WRITE_STORAGE, VerveSupportService.REQUEST_STORAGE_PERMISSIONS_MRAID_CODE);
        }
    }

    @Override
    public void onCancel() {
        javascriptBridge.bridge.onError("User cancelled download", "storePicture");
    }
}
