/*
 * Sends content-change notifications through the application's ContentResolver from a single
 * shared instance that can be paused. While it is paused, published URIs are collected instead of
 * sent, and resume sends the collected ones before it clears the flag.
 */
package com.renrilin.crashplan.android.util;

import android.content.Context;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class ContentChangePublisher {

    private static Object lock = new Object();
    private static ContentChangePublisher instance;

    private final Context appCtx;
    private boolean paused = false;
    /**
     * A set, so a URI published several times while paused is notified once on resume, in no
     * defined order.
     */
    private Set<Uri> simpleQueue = new HashSet<Uri>();

    private ContentChangePublisher(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
    }

    /**
     * Only the first call's context is kept, and later callers get the existing instance whatever
     * context they pass.
     */
    public static ContentChangePublisher getInstance(Context applicationContext) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ContentChangePublisher(applicationContext);
            }
        }
        return instance;
    }

    public synchronized void publish(Uri uri) {
        if (isPaused()) {
            queue(uri);
        } else
            appCtx.getContentResolver().notifyChange(uri, null);
    }

    public synchronized void pause() {
        this.paused = true;
    }

    public synchronized void resume() {
        publishQueue();
        this.paused = false;
    }

    private synchronized void queue(Uri uri) {
        this.simpleQueue.add(uri);
    }

    /**
     * Has no lock of its own and runs under the monitor that resume holds.
     */
    private void publishQueue() {
        for (Uri uri : this.simpleQueue) {
            appCtx.getContentResolver().notifyChange(uri, null);
        }
        this.simpleQueue.clear();
    }

    private synchronized boolean isPaused() {
        return this.paused;
    }

}
