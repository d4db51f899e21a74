/*
 * Asks the user for the single runtime permission named in its launch intent and reports the
 * outcome as a local broadcast carrying the caller's request code and a granted flag. createIntent
 * builds that intent. onCreate either answers at once or starts the system request, whose answer
 * arrives in onRequestPermissionsResult. Both answering paths send one broadcast and then finish
 * the activity.
 */
package com.garrotor.advert.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A screen without content that asks the user for one permission and tells the SDK the answer
 * through a local broadcast ("RequestPermissionActivity.Broadcast" with the request code and
 * whether the permission was granted).
 */
public class RequestPermissionActivity extends Activity {

    public static final String BROADCAST_ACTION = "RequestPermissionActivity.Broadcast";
    public static final String EXTRA_REQUEST_CODE = "RequestPermissionActivity.BroadCast.RequestCode";
    public static final String EXTRA_RESULT = "RequestPermissionActivity.BroadCast.Result";
    private static final String EXTRA_PERMISSION = "RequestPermissionActivity.Permission";

    /**
     * The permission travels as its string value, and the request code uses the same extra key
     * that the result broadcast uses.
     */
    public static Intent createIntent(Context context, Permission permission, int requestCode) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission.getValue());
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start. After a recreation such as a rotation, the request already
        // in progress is not asked again, and its answer still reaches onRequestPermissionsResult.
        if (savedInstanceState == null) {
            String permission = getIntent().getStringExtra(EXTRA_PERMISSION);
            int requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
            // A missing permission extra is reported as not granted, for example sendResult(code,
            // false). A permission already held is reported as granted without any dialog.
            if (permission == null || PermissionHelper.checkPermission(this, permission)) {
                sendResult(requestCode, permission != null);
                finish();
            } else {
                requestPermissions(new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as denied. Only the
        // first entry is read, since exactly one permission was asked for.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        sendResult(requestCode, granted);
        finish();
    }

    private void sendResult(int requestCode, boolean granted) {
        Intent result = new Intent(BROADCAST_ACTION);
        result.putExtra(EXTRA_REQUEST_CODE, requestCode);
        result.putExtra(EXTRA_RESULT, granted);
        // The application context is used so the broadcast does not depend on this activity, which
        // finishes right after.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
    }
}
