/*
 * Lazily created singleton that owns one HandlerThread named "CheckTask" for background work.
 * start launches the thread once, and getCheckTaskLooper hands out its looper. quit stops the
 * thread after pending messages and drops the singleton, so the next getSingelInstance builds a
 * new thread.
 */
package com.ixlalor.healthcheck.checkmanager;

import android.os.HandlerThread;
import android.os.Looper;

public class CheckTask {
    private static CheckTask sCheckTask;
    private HandlerThread mHandlerThread;

    private CheckTask() {
        initIfNeeded();
    }

    public static CheckTask getSingelInstance() {
        if(sCheckTask == null) {
            sCheckTask = new CheckTask();
        }
        return sCheckTask;
    }

    /**
     * HandlerThread.getLooper returns null when the thread is not alive, so call start first.
     */
    public Looper getCheckTaskLooper() {
        initIfNeeded();
        return mHandlerThread.getLooper();
    }

    /**
     * The isAlive check keeps a second call from starting the same thread again.
     */
    public void start() {
        initIfNeeded();
        if(!mHandlerThread.isAlive()) {
            mHandlerThread.start();
        }
    }

    public void quit() {
        if(mHandlerThread !=null) {
            mHandlerThread.quitSafely();
        }
        mHandlerThread =null;
        CheckTask.clearCheckTask();
    }

    private static void clearCheckTask() {
        sCheckTask = null;
    }

    private void initIfNeeded() {
        if(mHandlerThread == null) {
            mHandlerThread = new HandlerThread("CheckTask");
        }
    }

}
