/*
 * Relays SDK events as in-app broadcasts through LocalBroadcastManager, with the ad id in each
 * intent's extras. The logger mode is static and shared by all instances, and it stays null until
 * setLoggerMode is called. dispatchMessage writes to logcat only in DEBUG mode, posting through
 * the main looper. Levels declared before DEBUG are also broadcast as a timestamped Log entity.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.Log;
import com.valsalor.dvsdk.entities.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogsDispatcherImpl implements LogsDispatcher {
    public static final String EXTRA_PARAM_MILLISECONDS = "milliseconds";
    public static final String EXTRA_PARAM_PCT = "pct";
    public static final String EXTRA_PARAM_BUCKETS = "buckets";
    public static final String EXTRA_PARAM_ADVIEW = "adview";
    public static final String EXTRA_PARAM_LOG = "log";
    /**
     * Null by default, which turns logcat output off in dispatchMessage.
     */
    private static LoggerMode loggerMode;
    private Context context;

    public LogsDispatcherImpl(Context context) {
        this.context = context;
    }

    public static void setLoggerMode(LoggerMode loggerMode) {
        LogsDispatcherImpl.loggerMode = loggerMode;
    }

    public static LoggerMode getLoggerMode() {
        return loggerMode;
    }

    @Override
    public void dispatchViewabilityChangedNotification(float pct, int adId) {
        Intent intent = new Intent("VIEWABILITY_PCT_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_PCT, pct);
        // The ad id goes under the "adview" key even though it is an int, not a view.
        intent.putExtra(EXTRA_PARAM_ADVIEW, adId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void dispatchViewabilityStateChangedNotification(long milliseconds, int adId) {
        Intent intent = new Intent("VIEWABILITY_STATE_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_MILLISECONDS, milliseconds);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void dispatchBucketsEvent(long[] buckets, int adId) {
        Intent intent = new Intent("BUCKETS_ARRAY_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_BUCKETS, buckets);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void dispatchMessage(final String message, final LogLevel logLevel) {
        if (loggerMode == LoggerMode.DEBUG) {
            // Compares enum ordinals, so this depends on the declaration order of LogLevel; DEBUG
            // and earlier levels use Log.d and later ones use Log.v.
            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) {
                // A new Handler is made on each call, and posting lets this method be called from
                // worker threads such as the searcher thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        android.util.Log.d("DVLOG", message);
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        android.util.Log.v("DVLOG", message);
                    }
                });
            }
        }
        // Strictly less than DEBUG, so DEBUG messages, such as all of the searcher thread's, only
        // ever reach logcat and are never broadcast.
        if (logLevel.ordinal() < LogLevel.DEBUG.ordinal()) {
            // The pattern gives minutes, seconds and milliseconds, such as 07-42_015, with no hour
            // or date.
            String text = new SimpleDateFormat("mm-ss_SSS", Locale.US).format(new Date());
            Log log = new Log(message, logLevel, text);
            Intent intent = new Intent("MESSAGE_SENT_NOTIFICATION");
            intent.putExtra(EXTRA_PARAM_LOG, log);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}
