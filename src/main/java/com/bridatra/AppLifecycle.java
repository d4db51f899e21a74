/*
 * Keeps a process-wide list of weakly held listeners and drives shutdown. closeApp calls
 * onAppClose on each live listener. exitApp and forceExit first run closeApp, then call onAppExit
 * on each listener, pause, and kill the process. exitApp also schedules the package's launch
 * activity through AlarmManager before the kill, so the app restarts; forceExit does not.
 * Listeners that were garbage collected are pruned lazily whenever any loop meets them.
 */
package com.bridatra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLifecycle
    extends Object {

	/**
	 * Set only while closeApp is dispatching onAppClose, including when exitApp or forceExit call
	 * it, so a listener can check isClosing inside that callback.
	 */
	private static boolean closing = false;
    private static boolean exiting = false;
	
    
    
    public static interface LifecycleListener {
        public void onAppClose();
        public void onAppExit();
    }

    /**
     * Weak references mean registration never keeps a listener alive. CopyOnWriteArrayList
     * iterates over a snapshot, so the loops can remove cleared entries mid-iteration without
     * ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<WeakReference<LifecycleListener>> listeners = new CopyOnWriteArrayList<WeakReference<LifecycleListener>>();

    /**
     * The identity test (==) makes a second register of the same object a no-op. Cleared
     * references met before the match are removed on the way.
     */
    public static void register(LifecycleListener listener) {
        for (WeakReference<LifecycleListener> l : listeners) {
            if (l.get()==null) {
                listeners.remove(l);
            } else if (l.get()==listener) {
                return;
            }
        }
        listeners.add(new WeakReference<LifecycleListener>(listener));
    }

    /**
     * Removes only the first entry holding this exact object and prunes cleared references met
     * before it. An unknown listener leaves the list unchanged apart from that pruning.
     */
    public static void unregister(LifecycleListener listener) {
        for (WeakReference<LifecycleListener> l : listeners) {
            if (l.get()==null) {
                listeners.remove(l);
            } else if (l.get()==listener) {
                listeners.remove(l);
                break;
            }
        }
    }

    public static void closeApp() {
    	closing = true;
    	
        for (WeakReference<LifecycleListener> l : listeners) {
            if (l.get()==null) {
                listeners.remove(l);
            } else {
            	l.get().onAppClose();
            }
        }
        
        // Reached only if no listener throws; an exception from onAppClose leaves the flag true.
        closing = false;
    }

    public static void exitApp(Context context) {
        exiting = true;
        
        // Every onAppClose runs before any onAppExit.
        closeApp();
        
        for (WeakReference<LifecycleListener> l : listeners) {
            if (l.get()==null) {
                listeners.remove(l);
            } else {
                l.get().onAppExit();
            }
        }

        try {
			// Gives listeners 200 ms. An interrupt only shortens the wait, because the restart and
			// kill sit in finally.
			Thread.sleep(200);
		} catch (InterruptedException e) {
		} finally {
			
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	// clear everything and restore launched activity
			// NEW_TASK is needed because the context may not be an activity; CLEAR_TOP brings back
			// the launch activity on a cleared stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// start the app in 10ms
			PendingIntent pending = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The RTC alarm fires 10 ms from now, after this process is gone, and relaunches the
			// app. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
			// code.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, pending);
			
			// System.exit(10) follows as a second way to end the VM.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
    }

    public static void forceExit() {
        exiting = true;

        closeApp();
        
        for (WeakReference<LifecycleListener> l : listeners) {
            if (l.get()==null) {
                listeners.remove(l);
            } else {
                l.get().onAppExit();
            }
        }

        try {
			// Same sequence as exitApp without the restart, with a longer 2000 ms grace period.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		} finally {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

    public static boolean isClosing() {
    	return closing;
    }

}
