/*
 * Lifecycle delegate for an Activity that hosts an ad. The hosting activity hands itself over
 * through setActivity and then forwards its callbacks here. Subclasses override handleOnResume and
 * handleOnPause. The base calls them from onStart/onStop in multi-window mode and from
 * onResume/onPause otherwise, so each fires once per cycle. Most other hooks do nothing or return
 * null or false.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class AdActivityBase {

    private Activity activity;
    private Object intentData;

    /**
     * setActivity must have been called first, because getActivity() is dereferenced here without
     * a null check.
     */
    public void onCreate(Bundle savedInstance){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    public void onSaveInstanceState(Bundle outState){}

    public void onRestart(){}

    /**
     * In multi-window mode an activity can stay visible while paused, so resume work is tied to
     * becoming visible. onResume skips it in that mode, which keeps it to one call per cycle.
     */
    public void onStart(){
        if (Utils.isMultiWindowMode(activity)) {
            handleOnResume();
        }
    }

    public void onResume(){
        if (!Utils.isMultiWindowMode(activity)) {
            handleOnResume();
        }
    }

    public void onPause(){
        if (!Utils.isMultiWindowMode(activity)) {
            handleOnPause();
        }
    }

    public void onStop(){
        if (Utils.isMultiWindowMode(activity)) {
            handleOnPause();
        }
    }

    public void onDestroy(){
        activity = null;
    }

    public void onConfigurationChanged(Configuration newConfig){}

    public Object getSystemService(String name) {
        return null;
    }

    public OrientationHandlerInterface getOrientationHandler(){
        return new AdActivityBaseHandler(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void setIntentData(Object intentData) {
        this.intentData = intentData;
    }

    public Object getIntentData() {
        return this.intentData;
    }

    public void finish() { }

    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    protected void handleOnResume() {
        // Do nothing by default
    }

    protected void handleOnPause() {
        // Do nothing by default
    }


}
