/*
 * Static helpers with no shared state. The WebView helpers run their work at once on the main
 * thread and otherwise post it to a main-looper Handler, so when called from a background thread
 * they return before the work is done. The two waiting helpers block the caller up to a timeout
 * and fall back to a default value. Failures in asset reading and task waits are logged through
 * Logger2 instead of thrown.
 */
package com.valvonex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valvonex.sdk.device.PlatformType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * View, WebView, screen and threading helpers shared by the renderers, facades and tasks.
 */
public final class ViewUtils {

    private static final String TAG = "ViewUtils";

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String generateId() {
        // A random UUID without its four dashes, leaving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int dpToPx(Context context, float dp) {
        // TypedValue scales dp by the display density, and the result is rounded. At density 2.0,
        // 10.5 dp gives 21 px; at 1.5, 10 dp gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * The content view (android.R.id.content) of the activity behind the context, or null when the
     * context is not an activity.
     */
    public static ViewGroup getContentView(Context context) {
        // Peels ContextWrapper layers until an Activity or a non-wrapper is reached, so a wrapped
        // activity context still finds its activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return null;
        }
        return (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
    }

    /**
     * The part of the view that is visible on screen, relative to the content view.
     */
    public static Rect getVisibleRect(ViewGroup contentView, View view) {
        Rect visible = new Rect();
        view.getGlobalVisibleRect(visible);
        int[] contentLocation = new int[2];
        contentView.getLocationOnScreen(contentLocation);
        // The global rect is shifted by minus the content view's on-screen position. For example,
        // left 100 and top 300 with content at (0, 80) gives left 100 and top 220.
        visible.offset(-contentLocation[0], -contentLocation[1]);
        return visible;
    }

    /**
     * Unity is detected by whether its player class can be loaded; a ClassNotFoundException means
     * native.
     */
    public static PlatformType getPlatformType() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return PlatformType.UNITY;
        } catch (ClassNotFoundException e) {
            return PlatformType.NATIVE;
        }
    }

    /**
     * Clear-text HTTP is allowed when the app's network security policy permits it.
     */
    public static boolean isHttpAllowed() {
        try {
            // Throwable is caught, so any failure while querying the policy counts as HTTP not
            // allowed.
            return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * useHttp and isInsecureAdsAllowed both return isHttpAllowed unchanged.
     */
    public static boolean useHttp() {
        return isHttpAllowed();
    }

    public static boolean isInsecureAdsAllowed() {
        return isHttpAllowed();
    }

    public static String encodeData(JSONObject data) {
        // A null object gives an empty string. Otherwise the JSON text is UTF-8 encoded and then
        // Base64 encoded with NO_WRAP, so the result has no line breaks.
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Reads a text file from the app's assets, or returns null when it cannot be read.
     */
    public static String readAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in chunks of 4096 bytes until read returns -1. The whole file is held in
            // memory before it is decoded as UTF-8.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } catch (Exception e) {
            Logger2.error(TAG, "Cannot read asset " + path + ": " + e.toString());
            return null;
        } finally {
            // The stream is closed on every path, and a failing close is swallowed so it cannot
            // replace the returned value.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    public static void evaluateJavascript(final WebView webView, final String script, final ValueCallback<String> callback) {
        if (webView == null || script == null) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, callback);
            }
        };
        // On the main thread the script is started before this returns; from any other thread it
        // is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    public static void evaluateJs(WebView webView, String script, ValueCallback<String> callback) {
        evaluateJavascript(webView, script, callback);
    }

    public static void injectScriptDelayed(final WebView webView, final String script, long delayMillis) {
        if (webView == null || script == null) {
            return;
        }
        // Always posts, even from the main thread, and runs the script after delayMillis with no
        // result callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        }, delayMillis);
    }

    /**
     * Stops and releases a WebView on the main thread, after removing it from its parent.
     */
    public static void destroyWebView(final WebView webView) {
        if (webView == null) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Detached from its parent first, then loading is stopped and child views are
                // removed before destroy.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    public static void cleanUp(WebView webView) {
        if (webView == null) {
            return;
        }
        // Blanks the page first, then hands the view to destroyWebView.
        webView.loadUrl("about:blank");
        destroyWebView(webView);
    }

    /**
     * Runs the task on a background thread and waits at most timeoutMillis for its value; the
     * default value is returned on timeout or failure.
     */
    public static <T> T runWithTimeout(FutureTask<T> task, long timeoutMillis, T defaultValue) {
        try {
            // Each call starts a new thread. On timeout the task keeps running there, and its
            // value is discarded.
            new Thread(task).start();
            return task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger2.warn(TAG, "Task did not complete in " + timeoutMillis + " millis: " + e.toString());
            return defaultValue;
        }
    }

    /**
     * Runs the task on the main thread and waits at most timeoutMillis for its value; the default
     * value is returned on timeout or failure.
     */
    public static Object runOnUiThreadAndWait(FutureTask<?> task, long timeoutMillis, Object defaultValue) {
        try {
            // Runs inline on the main thread, because posting and then waiting there would block
            // the very looper that must run the task until the timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
            return task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger2.warn(TAG, "UI task did not complete in " + timeoutMillis + " millis: " + e.toString());
            return defaultValue;
        }
    }
}
