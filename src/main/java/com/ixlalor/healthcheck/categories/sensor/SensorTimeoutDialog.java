/*
 * showDialog and dismissDialog both post their work to the main looper, so they can be called from
 * any thread, and mDialog is only touched on the main thread. A shown dialog starts a timeout. A
 * button press cancels it and calls onClickPositiveButton, and if the timeout fires first the
 * dialog closes and onTimeout is called. Each shown dialog ends in at most one of the two
 * callbacks. dismissDialog ends it without calling either.
 */
package com.ixlalor.healthcheck.categories.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.healthcheck.HealthCheckApplication;

/**
 * A sensor item's instruction dialog with one button, shown on the current activity. When the
 * user does not press the button within {@link #TIMEOUT} ms it closes and reports a timeout.
 */
public class SensorTimeoutDialog {

    /**
     * Counted from the moment the dialog is shown.
     */
    private static final long TIMEOUT = 15000;

    public interface ISensorTimeoutDialogListener {
        void onClickPositiveButton();

        void onTimeout();
    }

    private final Context mContext;
    private final ISensorTimeoutDialogListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when no dialog of this object is open; each path that closes one clears it.
     */
    private AlertDialog mDialog;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            // The timeout is reported only if the dialog is still on screen.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
                mListener.onTimeout();
            }
        }
    };

    public SensorTimeoutDialog(Context context, ISensorTimeoutDialogListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void showDialog(final String title, final String message, final String button) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
                // When there is no live activity, no dialog is shown and no timeout is set, so
                // neither callback ever fires.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                mDialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The timeout is cancelled first so that it cannot also report
                                // onTimeout after the press.
                                mHandler.removeCallbacks(mTimeout);
                                mDialog = null;
                                mListener.onClickPositiveButton();
                            }
                        })
                        .create();
                mDialog.show();
                // The timeout is scheduled only after show, so a dialog that was never built
                // cannot time out.
                mHandler.postDelayed(mTimeout, TIMEOUT);
            }
        });
    }

    public void dismissDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The timeout is cancelled as well, so a dialog closed here never reports
                // onTimeout.
                mHandler.removeCallbacks(mTimeout);
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }
}
