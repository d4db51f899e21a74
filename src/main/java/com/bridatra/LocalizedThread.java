/*
 * Base class for low-priority worker threads that run doWork under a chosen locale. run swaps the
 * context for one localized by applyLocale and calls onReady on each live listener. It then marks
 * the thread ready, runs the subclass's doWork, and in every outcome calls onFinished. Listeners
 * are held weakly. One added while the thread is ready gets onReady at once from addListener, on
 * the caller's thread. applyLocale can also be used on its own to localize any context.
 */
package com.bridatra;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.bridatra.touiteur.log.PlumeLog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LocalizedThread extends Thread {
    
    public interface ThreadListener {
        public void onReady(LocalizedThread runner);
        public void onFinished(LocalizedThread runner);
    }
    
    /**
     * Replaced in run by the localized context, so subclasses should read it from doWork, not from
     * the constructor.
     */
    protected Context context;
    private final String localeTag;
    private final CopyOnWriteArrayList<WeakReference<ThreadListener>> listeners = new CopyOnWriteArrayList<WeakReference<ThreadListener>>();
    /**
     * True between the onReady loop and the normal end of doWork, so listeners added late still
     * get onReady.
     */
    private final AtomicBoolean ready = new AtomicBoolean();
    
    public LocalizedThread(Context context, String localeTag) {
        this.context = context;
        this.localeTag = localeTag;
    }
    
    public final void addListener(ThreadListener listener) {
        // The lock keeps two concurrent addListener calls from both passing the duplicate check.
        // Re-adding the same object is a no-op.
        synchronized (listeners) {
            for (WeakReference<ThreadListener> weak : listeners) {
                if (weak.get()==listener) return;
            }
            listeners.add(new WeakReference<ThreadListener>(listener));
        }
        // Runs outside the lock and on the calling thread, not on this worker.
        if (ready.get()) listener.onReady(this);
    }
    
    @Override
    public final void run() {
        setPriority(MIN_PRIORITY);
        // Must come before the listeners and doWork so both see the localized context.
        context = applyLocale(context, localeTag);

        try {
            for (WeakReference<ThreadListener> weak : listeners) {
                if (weak.get()!=null) weak.get().onReady(this);
            }
            ready.set(true);
            doWork();
            // Skipped when doWork throws, which leaves ready true.
            ready.set(false);
        } catch (InterruptedException e) {
            for (WeakReference<ThreadListener> weak : listeners) {
                if (weak.get()!=null) weak.get();
            }
        } finally {
            // onFinished reaches every live listener whether doWork completed, was interrupted or
            // threw an unchecked exception.
            for (WeakReference<ThreadListener> weak : listeners) {
                if (weak.get()!=null) weak.get().onFinished(this);
            }
        }
    }
    
    /**
     * Runs on this thread with the localized context. Throwing InterruptedException ends the work
     * early; onFinished still follows.
     */
    protected abstract void doWork() throws InterruptedException;
    
    /**
     * If "localeTag" is specified, make it the default locale and return a context using it
     */
    public static Context applyLocale(Context context, String localeTag) {
        try {
            if (context!=null && !TextUtils.isEmpty(localeTag)) {
                Locale desiredLocale;
            
                // Tags in resource-qualifier form are split at "-r": "fr-rCA" gives language "fr"
                // and country "CA". "fr" has no "-r", so it gives a language-only locale.
                int idx = localeTag.indexOf("-r");
                if (idx==-1) {
                    desiredLocale = new Locale(localeTag);
                } else {
                    String lang = localeTag.substring(0, idx);
                    String country = localeTag.substring(idx+2);
                    desiredLocale = new Locale(lang, country);
                }
                
                final Resources resources = context.getResources();
                if (resources.getConfiguration()!=null) {
                    // Set locale as needed
                    Locale.setDefault(desiredLocale);
                    // A copy of the configuration, so the resources' own configuration object is
                    // not edited directly.
                    Configuration conf = new Configuration(resources.getConfiguration());

                    // From API 17 a new context carrying the locale is returned and the original
                    // resources stay untouched. Older versions update the given resources in place
                    // and return the same context.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        conf.setLocale(desiredLocale);
                        context = context.createConfigurationContext(conf);
                    } else {
                        conf.locale = desiredLocale;
                        resources.updateConfiguration(conf, resources.getDisplayMetrics());
                    }
                }
            }
        } catch (Throwable t) {
            // Errors are logged, not thrown. The context returned is the input unless
            // createConfigurationContext had already succeeded; Locale.setDefault may already have
            // taken effect.
            PlumeLog.logError(LocalizedThread.class, t.getMessage(), t);
        }
        return context;
    }
    
}
