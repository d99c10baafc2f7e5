/*
 * Base for a queue whose work runs off the caller's thread. Each instance starts its own
 * background looper thread and posts work to it through mHandler. Subclasses guard items and the
 * busy and scheduled flags with a fair read/write lock.
 */
package com.beldedor.analysis.session.queue;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AsyncQueue<T> {
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private Lock readLock = this.rwLock.readLock();
    private Lock writeLock = this.rwLock.writeLock();

    protected List<T> items = new ArrayList<>();

    protected Handler mHandler;

    /**
     * busy is held while a pass drains items, and scheduled while a pass is posted but not yet
     * started. Subclasses check both so they do not post duplicate passes.
     */
    public boolean busy = false;
    public boolean scheduled = false;

    public AsyncQueue() {
        HandlerThread thread = new HandlerThread("alydbsession");
        thread.start();
        this.mHandler = new Handler(thread.getLooper());
    }

    protected void lockRead() {
        this.readLock.lock();
    }

    protected void unlockRead() {
        this.readLock.unlock();
    }

    protected void lockWrite() {
        this.writeLock.lock();
    }

    protected void unlockWrite() {
        this.writeLock.unlock();
    }
}
