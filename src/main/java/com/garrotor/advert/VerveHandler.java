package com.garrotor.advert;

import android.os.Handler;

/**
 * This class is a handler similar to Android's Handler, but with a few extra features.  It is designed to execute code
 * at a certain interval.  The benefit of this class over using the Handler is that this restarts the Handler after the
 * task has completed.  This way the next execution is relative to the end of the task.
 * <p/>
 * Additionally, there is a {@link #stopRepeat()} method which is safe to use from within the {@link #execute()}
 * method.  This means that the handler can decide to stop itself, instead of having an outside entity decide.
 * <p/>
 * This is intended to be used like this:
 * <pre>
 * private final VerveHandler handler = new VerveHandler() {
 * public void execute() {
 * // do something here
 * }
 * };
 * <p/>
 * // start running the handler:
 * handler.repeatDelayed(1000);
 * // stop running the handler:
 * handler.stopRepeat();
 * </pre>
 */
public abstract class VerveHandler
{

    private Repeater repeater;
    private Handler handler;
    private int intervalMillis;
    private boolean running;
    boolean singleShot;
    /**
     * Volatile because stopRepeat may be called from a thread other than the one running
     * execute().
     */
    volatile boolean executing, stopRequested;

    /**
     * Stops the Handler from repeating, canceling any pending executions.
     */
    private void cancelPending()
    {
        if (repeater != null)
        {
            // Deactivating first means a run that was already dequeued does nothing, even if
            // removeCallbacks comes too late to drop it.
            repeater.deactivate();
            if (handler != null)
            {
                handler.removeCallbacks(repeater);
            }
            repeater = null;
        }
        handler = null;
    }

    /**
     * Clears and restarts the {@link android.os.Handler} object
     */
    private void restartHandler()
    {
        cancelPending();
        // Handler() with no Looper binds to the calling thread's looper, so the first call must
        // come from a thread that has one.
        handler = new Handler();
        // A fresh Repeater on each cycle means a deactivated earlier Repeater cannot reschedule
        // itself.
        repeater = new Repeater(this);
    }

    /**
     * This will start repeating the {@link #execute()} method, waiting for the specified amount of time in between
     * execution attempts.  The {@link #execute()} method will be run for the first time after the specified delay.
     * <p/>
     * If this method is already running, calling this again will be ignored.
     *
     * @param millis The number of milliseconds to wait after {@link #execute()} completes before calling it again.
     * @see #stopRepeat()
     */
    public void repeatDelayed(int millis)
    {
        // Calls made while running are ignored, so a new interval takes effect only after
        // stopRepeat.
        if (!running)
        {
            running = true;
            intervalMillis = millis;
            restartHandler();
            scheduleNext();
        }
        else
        {
            AdSdkLogger.logDebug("VerveHandler is already running, call stopRepeat first");
        }
    }

    /**
     * Call the {@link #execute()} method once after delaying for the specified number of milliseconds.  This is
     * equivalent to calling {@link #repeatDelayed(int)}, except that the task is only executed once.
     *
     * @param millis The number of milliseconds to wait before executing this task.
     */
    public void single(int millis)
    {
        // singleShot is set before starting, so a call made while already running still turns the
        // current repetition into single-shot.
        singleShot = true;
        repeatDelayed(millis);
    }

    /**
     * Schedule the next single execution
     */
    final void scheduleNext()
    {
        if (handler != null && repeater != null)
        {
            handler.postDelayed(repeater, intervalMillis);
        }
    }

    /**
     * Stops this from repeating.  This will stop any future {@link #execute()} calls.
     * <p/>
     * It is safe to call this from within the {@link #execute()} method.
     */
    public void stopRepeat()
    {
        // Called from inside execute(), this only sets a flag; Repeater.run does the real stop
        // once execute() returns, so the handler is not torn down mid-run.
        if (!executing)
        {
            running = false;
            singleShot = false;
            cancelPending();
        }
        else
        {
            // execute() is running; stop once it returns
            stopRequested = true;
        }
    }

    /**
     * @return True, if repeating has been started and not stopped
     */
    public boolean isRunning()
    {
        return running;
    }

    public abstract void execute();

    static class Repeater implements Runnable
    {

        private volatile boolean active;
        final VerveHandler owner;

        Repeater(VerveHandler owner)
        {
            this.owner = owner;
            active = true;
        }

        @Override
        public void run()
        {
            if (active)
            {
                owner.executing = true;
                owner.execute();
                // If execute() throws, executing stays true and later stopRepeat calls only set
                // stopRequested.
                owner.executing = false;
                if (owner.stopRequested)
                {
                    owner.stopRequested = false;
                    owner.stopRepeat();
                }
                else if (!owner.singleShot)
                {
                    // The next delay is scheduled only after execute() finishes, so the interval
                    // runs from the end of one run to the start of the next.
                    owner.restartHandler();
                    owner.scheduleNext();
                }
                else
                {
                    owner.stopRepeat();
                }
            }
        }

        public void deactivate()
        {
            active = false;
        }
    }
}
