/*
 * Base activity for screens that sign in an account and return the outcome through resultData.
 * onCreate sets the result to canceled with resultData, so leaving the screen without a later
 * setResult reports a cancel. On app close, the reason "app_close" is added before the screen
 * finishes. Menu-key handling changes on one device family and Android version only.
 */
package com.bridatra.socialapi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bridatra.AppExit;

/**
 * Base class for all PlumeSocial AddAccount activities
 */
public abstract class AbstractAddAccount extends AppCompatActivity implements AppExit.ExitListener {
    public static final String ACTION_ACCOUNT_AUTHED = "com.bridatra.addaccount";
    public static final String EXTRA_USER = "com.bridatra.socialapi.account.extra.user";
    public static final String EXTRA_REASON = "com.bridatra.socialapi.account.extra.reason";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // make sure the initial result is a cancel
        setResult(RESULT_CANCELED, resultData);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only on API 16 devices whose manufacturer string is exactly "LGE", the menu key press is
        // consumed here and the menu opens on key up instead.
        if (keyCode == KeyEvent.KEYCODE_MENU
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                && Build.MANUFACTURER.compareTo("LGE") == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                && Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Extras added after onCreate, as onAppClose does, go into this same object that was given to
     * setResult.
     */
    protected final Intent resultData = new Intent(ACTION_ACCOUNT_AUTHED);

    @Override
    public void onAppExit() {
    }

    @Override
    public void onAppClose() {
        resultData.putExtra(EXTRA_REASON, "app_close");
        finish();
    }
}
