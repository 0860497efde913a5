package com.ixlalor.healthcheck.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the creating thread's looper that holds its owner weakly, so a pending message
 * does not keep the owner alive. Messages that arrive after the owner is gone are dropped.
 */
public abstract class StaticHandler<T> extends Handler {

    private final WeakReference<T> mOwner;

    public StaticHandler(T owner) {
        super();
        mOwner = new WeakReference<T>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        T owner = mOwner.get();
        if (owner != null) {
            handleMessage(msg, owner);
        }
    }

    /**
     * Runs on the handler's looper thread and only while the owner is still reachable; the strong
     * reference lasts just for this call.
     */
    public abstract void handleMessage(Message msg, T owner);
}
