/*
 * Abstract job run by BusyDialogs: subclasses supply the adapter, title and thread name, do the
 * work in execute, and react to item picks, the all button, completion and dismissal.
 */
package com.bridatra.touiteur;

import android.widget.BaseAdapter;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BusyDialogTask  {

    public interface TaskCallback {
        public void onDone();
    }

    final ReentrantLock lock = new ReentrantLock();
    /**
     * Thread currently running execute, or null; BusyDialogs reads and writes it only while
     * holding lock.
     */
    Thread worker;

    protected BusyDialogTask() {
    }

    abstract boolean hasAllOption();

    abstract BaseAdapter getAdapter();

    abstract String getTitle();

    abstract String getThreadName();

    abstract void execute(TaskCallback nestedTask);

    abstract void onItemSelected(int item);

    abstract void onSelectAll();

    abstract void onTaskFinished();

    void onDismissed() {
        // nothing to do
    }
}
