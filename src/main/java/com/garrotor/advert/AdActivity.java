/*
 * Hosts one delegate per screen. createIntent stores the start data in a static map under a fresh
 * key and puts the screen name and key on the intent. onCreate rebuilds the delegate from the name
 * and takes the data out of the map; lifecycle, key, touch, system service and finish calls are
 * then forwarded to the delegate.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdActivityBase;
import com.garrotor.advert.internal.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one activity of the SDK. What it shows (expanded ad, fullscreen video) is done by an
 * {@link AdActivityBase} delegate chosen by the intent; the activity forwards its callbacks to it.
 * The start data are live objects (web views, bridges), so they are kept here under a key that the
 * intent carries, not parcelled.
 */
public class AdActivity extends Activity {

    private static final String EXTRA_ACTIVITY = "com.garrotor.advert.AdActivity.activity";
    private static final String EXTRA_DATA_KEY = "com.garrotor.advert.AdActivity.dataKey";

    /**
     * Shared by all instances and guarded by synchronizing on the map itself; each entry lives
     * from createIntent until the onCreate that reads its key.
     */
    private static final Map<Integer, Object> intentData = new HashMap<Integer, Object>();
    private static final AtomicInteger nextKey = new AtomicInteger(1);

    private AdActivityBase delegate;

    /**
     * @param context the context starting the activity
     * @param activity what the activity shows
     * @param data the start data handed to the delegate
     * @param newTask whether the activity starts in a new task
     */
    public static Intent createIntent(Context context, Activities activity, Object data, boolean newTask) {
        Intent intent = new Intent(context, AdActivity.class);
        intent.putExtra(EXTRA_ACTIVITY, activity.name());
        if (data != null) {
            int key = nextKey.getAndIncrement();
            synchronized (intentData) {
                intentData.put(key, data);
            }
            intent.putExtra(EXTRA_DATA_KEY, key);
        }
        if (newTask) {
            // Needed when the context is not an activity, since starting an activity from such a
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(EXTRA_ACTIVITY);
        // With no screen name there is no delegate to build, so the activity ends at once; every
        // forwarding method checks for a null delegate to cover this case.
        if (name == null) {
            Logger.logError("AdActivity started without a screen");
            super.finish();
            return;
        }
        delegate = Activities.valueOf(name).createDelegate();
        delegate.setActivity(this);
        // Without a data extra the key is 0, which never exists in the map because keys start at
        // 1, so the delegate gets null.
        int key = getIntent().getIntExtra(EXTRA_DATA_KEY, 0);
        synchronized (intentData) {
            // remove hands the data out once; a later onCreate with the same intent gets null.
            delegate.setIntentData(intentData.remove(key));
        }
        delegate.onCreate(savedInstanceState);
        // Orientation is checked after the delegate's onCreate and again after each configuration
        // change.
        delegate.getOrientationHandler().checkOrientation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (delegate != null) delegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (delegate != null) delegate.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (delegate != null) delegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) delegate.onResume();
    }

    @Override
    protected void onPause() {
        // Teardown calls reach the delegate before the platform's and start-up calls after, so the
        // delegate works while the activity is still fully active.
        if (delegate != null) delegate.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (delegate != null) delegate.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (delegate != null) delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
            delegate.getOrientationHandler().checkOrientation();
        }
    }

    @Override
    public Object getSystemService(String name) {
        Object service = delegate != null ? delegate.getSystemService(name) : null;
        // A service the delegate supplies takes precedence; otherwise the activity's own lookup is
        // used.
        return service != null ? service : super.getSystemService(name);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The platform handles the key only when the delegate does not.
        return (delegate != null && delegate.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (delegate != null && delegate.onTouchEvent(event)) || super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        if (delegate != null) delegate.finish();
        super.finish();
    }
}
