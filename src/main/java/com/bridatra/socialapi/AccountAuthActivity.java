/*
 * Base activity for account sign-in screens. It starts with a cancelled result that carries a
 * shared action intent. It finishes with a close reason when told the app is closing. On one
 * device and API combination it handles the menu key itself.
 */
package com.bridatra.socialapi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.bridatra.AppLifecycle.LifecycleListener;

public abstract class AccountAuthActivity extends AppCompatActivity implements LifecycleListener {
    public final static String EXTRA_USER = "com.bridatra.socialapi.account.extra.user";
    public final static String EXTRA_REASON = "com.bridatra.socialapi.account.extra.reason";
    public static final String ACTION_ACCOUNT_AUTHED = "com.bridatra.addaccount";

    public final Intent resultData = new Intent(ACTION_ACCOUNT_AUTHED);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any subclass work, so a screen that finishes without calling setResult again
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, resultData);
    }

    @Override
    public void onAppExit() { /*Empty*/ }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only when the manufacturer string equals "LGE" and the API level is exactly 16; the
        // key-down is consumed here so that the matching key-up in onKeyUp can open the options
        // menu.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0)
        {
            openOptionsMenu();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onAppClose() {
        resultData.putExtra(EXTRA_REASON, "app_close");
        finish();
    }
}
