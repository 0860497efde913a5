/*
 * Routes Messages to Handlers kept in a static map under string keys, so a sender only needs the
 * key that a receiver registered.
 */
package com.ixlalor.healthcheck.categories.healthcamera;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixlalor.healthcheck.util.ColorLog;

import java.util.HashMap;

/**
 * Dispatch messages to the handlers registered under a key.
 */
public class CameraMessager {
    private static final String TAG = "CameraMessager";

    public static final int MSG_CHECK_CAMERA = 0;

    public static final String HANDLER_CHECK_CAMERA = "handler_check_camera";

    private static HashMap<String, Handler> sMessageDispatcher = new HashMap<String, Handler>();

    /**
     * Looks the target up at send time; if no handler is registered under that key, the message is
     * logged and dropped.
     */
    public static void sendMessage(Message message, String target) {
        Handler handler = sMessageDispatcher.get(target);
        if (handler == null) {
            ColorLog.e(TAG, "CameraMessager.sendMessage failed; target not found:" + target);
        } else {
            handler.sendMessage(message);
        }
    }

    /**
     * Rejects an empty key or a null handler; registering the same key again replaces the earlier
     * handler.
     */
    public static void registMessageDispatcher(String key, Handler handler) {
        if (TextUtils.isEmpty(key) || null == handler) {
            ColorLog.e(TAG, "registMessageDispatcher failed! key or handler is null");
            return;
        }
        if (sMessageDispatcher.containsKey(key)) {
            sMessageDispatcher.remove(key);
        }
        sMessageDispatcher.put(key, handler);
    }

    /**
     * Empty keys are ignored, and removing a key that is not present changes nothing.
     */
    public static void unregistMessageDispatcher(String key) {
        if (!TextUtils.isEmpty(key)) {
            sMessageDispatcher.remove(key);
        }
    }
}
