package com.ixlalor.healthcheck.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;

import java.util.List;

public class Utils {

    private static final String TAG = "Utils";

    private static final String MANU_CHECK_CHANNEL_ID = "manu_check";
    private static final int MANU_CHECK_NOTIFICATION_ID = 1;

    /**
     * The system font scale steps: 1 small, 2 default, 3 large, 4 largest.
     */
    private static final float[] FONT_SCALE_LEVELS = {0.85f, 1.0f, 1.15f, 1.3f};

    public static long getDateTimeInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The date and time of a check as the list shows it, in the device's locale and 12/24-hour
     * setting.
     */
    public static String getDateTimeByMillis(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Null and already closed cursors are skipped, and a failing close is logged, not thrown, so a
     * caller's finally block still completes.
     */
    public static void closeCursorSafely(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            ColorLog.e(TAG, "closeCursorSafely failed e=" + e.toString());
        }
    }

    /**
     * True while the app's process is the one the user sees.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list, or one without this package's process, counts as background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (TextUtils.equals(process.processName, context.getPackageName())) {
                    return process.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Tells the user that a manual item waits while the app is in the background. Tapping it
     * brings back CompleteCheckActivity on the running check.
     */
    public static void sendManuCheckNotification(Context context, String title, String content) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26 on; older versions take the builder without
        // a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(MANU_CHECK_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, MANU_CHECK_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, CompleteCheckActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(CompleteCheckActivity.HAS_STARTED_SERVICE, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call; FLAG_IMMUTABLE stops the extras being changed by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_diagnose)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // One fixed id, so a newer notice replaces the shown one and cancelManuCheckNotification
        // removes it.
        nm.notify(MANU_CHECK_NOTIFICATION_ID, builder.build());
    }

    public static void cancelManuCheckNotification(Context context) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(MANU_CHECK_NOTIFICATION_ID);
    }

    /**
     * Keeps the view's text from growing past the given font scale step (see FONT_SCALE_LEVELS):
     * with a larger system font scale the text is drawn as at that step. A null view is ignored.
     */
    public static void resizeSuitableFontSize(Context context, TextView textView, int level) {
        if (textView == null) {
            return;
        }
        float fontScale = context.getResources().getConfiguration().fontScale;
        // level must be 1 to 4, or this throws ArrayIndexOutOfBoundsException. With fontScale 1.3
        // and level 2, a 39 px text becomes 39 * 1.0 / 1.3 = 30 px.
        float maxScale = FONT_SCALE_LEVELS[level - 1];
        if (fontScale > maxScale) {
            // Scales from the view's current size, so each further call shrinks the text again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    textView.getTextSize() * maxScale / fontScale);
        }
    }
}
