/*
 * Contract for what DialogWithRefresh shows and how it refreshes, plus the bookkeeping for the
 * background refresh thread so that dismissing the dialog can stop it. The thread reference is
 * set, cleared and interrupted only while holding the lock.
 */
package com.bridatra.touiteur;

import android.widget.BaseAdapter;

import java.util.concurrent.locks.ReentrantLock;

public abstract class DialogWithRefreshHandler {

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Background Thread while we do a {@link #refreshDialogWR} operation.
     */
    private Thread refreshThread;

    public interface DialogRefreshListener {
        void refreshFinished(boolean interrupted);
    }

    abstract String getBusyMessageDialogWR();
    abstract void onAllSelected();
    abstract BaseAdapter getAdapterDialogWR();
    abstract void updateAdapterDialogWR();
    abstract String getDialogTitle();
    abstract boolean showsAllOption();
    abstract void refreshDialogWR(DialogRefreshListener listener);
    abstract void onSelectItemDialogWR(int position);

    public void doRefresh() {
        // Runs the refresh synchronously on the calling background thread, with no listener, then
        // clears the reference so a later cancel finds nothing to interrupt.
        refreshDialogWR(null);
        lock.lock();
        refreshThread = null;
        lock.unlock();
    }

    public void cancelRefresh() {
        lock.lock();
        try {
            if (refreshThread != null) {
                refreshThread.interrupt();
                try {
                    // Waits at most 200 ms for the interrupted thread to stop; the reference is
                    // cleared whether or not it did.
                    refreshThread.join(200);
                } catch (InterruptedException interrupted) {
                    // ignored, the thread reference is cleared anyway
                } finally {
                    refreshThread = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void setRefreshThread(Thread currentThread) {
        lock.lock();
        refreshThread = currentThread;
        lock.unlock();
    }
}
