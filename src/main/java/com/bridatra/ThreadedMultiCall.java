package com.bridatra;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * calls the process on a separate thread
 * if there are multiple run() called, 
 * only one run() will be called again at the end on the process
 */
public abstract class ThreadedMultiCall {
    /**
     * mProcessing guards the single worker; mNeedsExtraProcessing records run() calls that arrive
     * while the worker is busy.
     */
    private AtomicBoolean mProcessing = new AtomicBoolean();
    private AtomicBoolean mNeedsExtraProcessing = new AtomicBoolean();

    /**
     * launch the process on a different thread
     */
    synchronized public void run() {
        // Set before the check so that a call made during an ongoing process() triggers one more
        // pass.
        mNeedsExtraProcessing.set(true);

        if (mProcessing.getAndSet(true) == false) {
            Thread processThread = new Thread() {
                @Override
                public void run() {
                    // run the thread at low priority
                    setPriority(Thread.MIN_PRIORITY);

                    // as long as mNeedsExtraProcessing was set to true (or set to true before switching it to false), we process
                    do {
                        process();
                    } while (continueProcessing());
                }
            };
            // Cleared before start: the flag set by the call that launched the thread must not
            // cause a second, redundant pass.
            mNeedsExtraProcessing.set(false);
            processThread.start();
        }
    }
    
    /**
     * @return true if the thread is running the process method
     */
    public boolean running() {
        return mProcessing.get();
    }

    synchronized private boolean continueProcessing() {
        if (mNeedsExtraProcessing.getAndSet(false)) {
            return true;
        }
        mProcessing.set(false);
        return false;
    }

    protected abstract void process();
}
