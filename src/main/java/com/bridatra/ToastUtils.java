/*
 * Shows a toast with an optional left icon from any thread, provided a UI thread can be reached.
 * show packs the arguments into a ToastRunnable and chooses how to run it. A live Activity runs it
 * via runOnUiThread, and a ToastHost context gets it through post. Otherwise it runs directly only
 * when the caller is already on the main thread; in any other case nothing is shown.
 */
package com.bridatra;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatra.touiteur.R;

public final class ToastUtils {
    /**
     * Implemented by a context that can queue work on the UI thread.
     */
    public interface ToastHost {
        void post(Runnable run);
    }

    public static void show(Context context, CharSequence text, int duration, int iconResource) {
        Runnable r = new ToastRunnable(context, text, duration, iconResource);
        if (context instanceof Activity) {
            // A finishing activity is not used to run the toast. Its application context takes
            // over and goes through the ToastHost or main-thread checks below.
            if (!((Activity)context).isFinishing()) {
                ((Activity)context).runOnUiThread(r);
                return;
            }
            context = context.getApplicationContext();
        }
        if (context instanceof ToastHost) {
            ((ToastHost)context).post(r);
        } else {
            // detour to running on UI thread
            if (Thread.currentThread()==Looper.getMainLooper().getThread()) r.run();
            // else I cannot schedule it on a UI thread because I don't have one
        }
    }

    /**
     * Uses the long duration and the default toast icon.
     */
    public static void showDefault(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_LONG, R.drawable.toast_plume);
    }

    static final class ToastRunnable implements Runnable {
        private final Context context;
        private final CharSequence message;
        private final int duration;
        private final int iconRes;

        ToastRunnable(Context context, CharSequence message, int duration, int iconRes) {
            this.context = context;
            this.message = message;
            this.duration = duration;
            this.iconRes = iconRes;
        }

        @Override
        public final void run() {
            Toast toast = Toast.makeText(context, message, duration);
            // Below API 30 the default toast view is reachable and gets the icon, padding and text
            // size. From API 30 the toast is shown as the system builds it.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                // An iconRes of 0 means no icon.
                if (iconRes != 0 && v != null) {
                    v.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                    v.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.padding_toast));
                }
                if (v != null) {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.toast_text_size));
                }
            }
            toast.show();
        }
    };
}
