package com.renrilin.crashplan.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * same as a Timer, but all references held by the timer are released on cancel so scheduled tasks do not keep
 * objects such as dialogs in memory.
 */
public class LeakyTimer {

    static final long INTERVAL_DO_NOT_REPEAT = -1;
    private static final String TAG = "LeakyTimer";

    /** allows us to instantiate the timer on the UI thread, if any */
    static class LooperProvider {

        Looper looper;

        LooperProvider(Looper looper) {
            this.looper = looper;
        }

        public Looper getLooper() {
            return looper;
        }
    }

    /**
     * Executes whatever Runnable is provided once after the delay, on the looper of the calling thread, or on the
     * timer thread if the caller has no looper.
     */
    public static LeakyTimer startNewTimer(final long millisecondsToDelay, Runnable runAfterDelay) {

        // Looper.myLooper() is null on threads without a looper. In that case the runnable runs on
        // the timer thread.
        return new LeakyTimer(millisecondsToDelay, runAfterDelay, INTERVAL_DO_NOT_REPEAT, new LooperProvider(
                Looper.myLooper()));
    }

    /**
     * runs once every repeatIntervalInMillis ms on the looper of the calling thread, or on the timer thread if the
     * caller has no looper.
     */
    public static LeakyTimer startRepeatingTimer(final long millisecondsToDelay, Runnable runOnInterval,
            long repeatIntervalInMillis) {

        return new LeakyTimer(millisecondsToDelay, runOnInterval, repeatIntervalInMillis, new LooperProvider(
                Looper.myLooper()));
    }

    private Timer timer;
    private LeakyTask task;

    /**
     * the UI thread looper object or null if we want to timer to continuously execute, running whatever code we provide
     * on the LeakyTimer background thread
     */
    private Looper looper;
    /** UI thread runnable or null */
    private LeakyRunnable runAfterDelay;
    /** set to true when user no longer wants timed callback, must be set even if repeating */
    private volatile boolean isCancelled = false;

    LeakyTimer(final long millisecondsToDelay, Runnable runAfterDelay, long repeatInterval, final LooperProvider provider) {
        // The daemon thread does not keep the process alive for pending tasks.
        this.timer = new Timer(true);

        looper = provider.getLooper();
        this.runAfterDelay = new LeakyRunnable(runAfterDelay);

        task = new LeakyTask();
        // set interval to non-repeat (-1) or interval in ms
        if (repeatInterval == INTERVAL_DO_NOT_REPEAT) {
            timer.schedule(task, millisecondsToDelay);
        } else {
            timer.schedule(task, millisecondsToDelay, repeatInterval);
        }
        CPLog.v(TAG, "timer scheduled");
    }

    /** stops this timer if running. allow for clean up of the run() method and timer time */
    public void cancel() {
        // The flag is set first, because a run already posted to the looper still holds the
        // LeakyRunnable and checks this flag before calling the wrapped runnable.
        if (isCancelled) {
            return;
        }
        isCancelled = true;

        task.cancel();
        timer.cancel();
        // removes our cancelled task object from timers list
        timer.purge();
        // remove references to everything
        timer = null;
        // The fields are cleared so a cancelled timer no longer holds the looper or the caller's
        // runnable and whatever it references.
        looper = null;
        runAfterDelay = null;
        task = null;
    }

    /** true if cancel has been called */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * We use a leaky task and handler so we can release references when the timer is no longer needed. Also this allows
     * us to run the timers task on a different thread than the timer.
     */
    private class LeakyTask extends TimerTask {

        @Override
        public void run() {
            CPLog.v(TAG, "task running");
            final Looper currentLooper = looper;
            final LeakyRunnable currentRunnable = runAfterDelay;
            // if we have canceled the timer by the time we get here do not run
            if (isCancelled() || currentRunnable == null) {
                return;
            }

            // if we did not call startNewTimer from a looper thread, run code on the LeakyTimer thread (timer is this)
            if (currentLooper == null) {
                CPLog.v(TAG, "executing leaky runnable on timer background thread");
                currentRunnable.run();
            } else {
                CPLog.v(TAG, "executing leaky runnable on looper (LeakyTimer thread)");
                // A new Handler is created on each tick and only posts the task. The wrapped
                // runnable runs later on the looper thread, after a second cancel check.
                new Handler(currentLooper).post(currentRunnable);
            }
        }
    }

    /**
     * Leaky runnable, will not execute if we cancel this runnable. Runnables are just nested in the associated the
     * looper object and keeping a reference here will not prevent things form being garbage collected. unless the
     * runnable called holds a reference to something
     */
    private class LeakyRunnable implements Runnable {

        Runnable runThis;

        LeakyRunnable(Runnable runThis) {
            this.runThis = runThis;
        }

        @Override
        public void run() {
            // This second check is needed because cancel can happen between posting to the looper
            // and running there.
            if (isCancelled) {
                return;
            }

            runThis.run();
        }
    }
}
