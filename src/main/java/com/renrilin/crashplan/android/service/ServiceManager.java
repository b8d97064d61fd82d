/*
 * Keeps a service running while any registered activity still wants it, and stops it after a delay
 * once none does. registerInterest starts the service, reports the start result through a
 * callback, and records the activity. removeInterest drops the activity, and when the count
 * reaches zero it starts a Timer thread. The Timer waits on timerLock for up to waitTime ms and
 * stops the service only if the count is still zero. For example, with 5000 ms, an interest
 * registered 2 s after the last removal signals the lock, and the Timer wakes early, finds a count
 * of 1 and leaves the service running.
 */
package com.renrilin.crashplan.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.crashplan.android.util.CPLog;

import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class ServiceManager {
    private static final String TAG = "ServiceManager";
    private Timer timer;
    private final Class<?> serviceClass;
    private final long waitTime;
    /**
     * Used as a set of activities; weak keys let an activity that is garbage-collected drop out of
     * the count without calling removeInterest.
     */
    protected final WeakHashMap<Activity, Integer> interest;
    /**
     * Only the map's keys matter; every entry shares this value.
     */
    private static final Integer DUMMY_INTEREST_VALUE = new Integer(0);
    private final Context ctx;
    protected final WaitLock timerLock;

    public ServiceManager(final Class<?> serviceClass, final Context ctx, final long waitTimeMs) {
        this.serviceClass = serviceClass;
        this.ctx = ctx;
        this.waitTime = waitTimeMs;
        this.interest = new WeakHashMap<>();
        this.timerLock = new WaitLock();
    }

    public void registerInterest(final ServiceStartResult resultCallback, Activity activity) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        final ResultReceiver rcvr = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                // A result code of 1 counts as started, and any other code as failed.
                if (resultCode == 1)
                    resultCallback.started();
                else
                    resultCallback.failed();
            }
        };

        // startService is called on every registration, whether or not the service is already
        // running, so each call gets its own callback.
        Intent serviceIntent = new Intent(ctx, serviceClass);
        serviceIntent.putExtra("startupCallback", rcvr);
        ctx.startService(serviceIntent);

        synchronized (this) {
            if (!interest.containsKey(activity)) {
                interest.put(activity, DUMMY_INTEREST_VALUE);
            }
        }

        CPLog.d(TAG, "Registered Service Interest " + getInterestLevel() + ", alerting timer");
        // Wakes a Timer waiting on timerLock so it rechecks the count at once instead of waiting
        // out the delay.
        WaitLock.signalAll(timerLock);
        timer = null;
    }

    public void removeInterest(Activity activity) {
        synchronized (this) {
            interest.remove(activity);
        }
        CPLog.d(TAG, "ServiceInterest:" + getInterestLevel());
        // The count is read again after the synchronized removal, so another thread's change
        // between the two reads decides whether a Timer starts.
        if (getInterestLevel() == 0) {
            CPLog.d(TAG, "No Service Interest, starting timer");
            startTimer();
        }
    }

    private synchronized int getInterestLevel() {
        return interest.size();
    }

    private void stopService() {
        Intent serviceIntent = new Intent(ctx, serviceClass);
        ctx.stopService(serviceIntent);
        timer = null;
    }

    public interface ServiceStartResult {
        public void started();

        public void failed();
    }

    /**
     * Each call creates and starts a new thread and replaces the timer field; an earlier Timer
     * keeps running on its own.
     */
    private void startTimer() {
        timer = new Timer(waitTime);
        timer.start();
    }

    class Timer extends Thread {
        private final long duration;

        Timer(final long durationInMs) {
            this.duration = durationInMs;
        }

        @Override
        public void run() {
            try {
                timerLock.lock();
                // Returns when signalled, when the duration passes or when interrupted; an
                // interrupt is swallowed and handled the same way as the wait ending.
                timerLock.await(duration, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // do nothing
            } finally {
                timerLock.unlock();
            }
            // The decision rests only on the count at this moment, not on why the wait ended.
            if (getInterestLevel() == 0) {
                CPLog.d(TAG, "No Service Interest after " + duration + " ms, stopping service");
                stopService();
            } else {
                CPLog.d(TAG, "Service Interest registered during timer countdown, aborting.");
            }
        }
    }
}
