/*
 * Static helpers around the update content provider. One reports whether a visible update is
 * pending, and the other whether the provider can be queried at all. Each catches any exception as
 * false and closes its cursor in finally.
 */
package com.ixlalor.healthcheck.categories.ota;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixlalor.healthcheck.util.ColorLog;

public class OTAUtils {
  private static final String TAG = "OTAUtils";
    public static final String OTA_URL = "content://com.ixlalor.ota/patch";
    private static final String OTA_STATUS = "ota_status";
    private static final String SILENCE_UPDATE = "silence_update";
    private static final String NOTICE_TYPE = "notice_type";
    private static final int NO_SILENCE = 0;
    private static final int SILENCE = 1;
    private static final int INTERFACE_SHOW = 2;

    /**
     * Only the first row is read; a null or empty cursor gives false.
     */
    public static boolean isOtaHasUpdate(Context context) {
        boolean otaUpdate = false;
        Cursor csr  = null;
        try {
            csr = context.getContentResolver().query(Uri.parse(OTA_URL),null,null,null,null);
            if (csr != null && csr.moveToFirst()) {
                int otaState = csr.getInt(csr.getColumnIndex(OTA_STATUS));
                // A status of 0 or below means nothing is pending.
                if (otaState <= 0) {
                    ColorLog.e(TAG, "no update!");
                    return false;
                }
                int col = csr.getColumnIndex(SILENCE_UPDATE);
                // getColumnIndex returns -1 when the column is absent, and such tables skip the
                // visibility test and report the update.
                if (col != -1) {
                    ColorLog.d(TAG, "silence update is exists in this db!");
                    int silenceUpdate = csr.getInt(col);
                    int noticeType = csr.getInt(csr.getColumnIndex(NOTICE_TYPE));
                    // A silent update counts only if notice_type has the display bit. Silence 1
                    // with notice type 1 gives 1 & 2 = 0, so false; notice type 3 gives 2, so
                    // true.
                    if (silenceUpdate == SILENCE && (noticeType & INTERFACE_SHOW) !=  INTERFACE_SHOW) {
                        ColorLog.e(TAG, "slince update no show ui!");
                        return false;
                    }
                }
                otaUpdate = true;
            }
        } catch (Exception e) {
            ColorLog.e(TAG, "Got Exception while getOTACount."+e);
            return false;
        } finally {
            // This also runs on the early returns, so the cursor is closed on every path.
            if (csr != null) {
                csr.close();
            }
        }

        return otaUpdate;
    }

    public static boolean isSupportOtaCheck(Context context) {
      boolean otaCheck = false;
      Cursor csr = null;
      try {
          csr = context.getContentResolver().query(Uri.parse(OTA_URL), null, null, null, null);
          // This is set whenever the query does not throw, even if it returns a null cursor.
          otaCheck = true;
      } catch (Exception e) {
          ColorLog.e(TAG, "Got Exception while getOTACount."+e);
          otaCheck = false;
      } finally {
          if (csr != null) {
                csr.close();
            }
      }
      return otaCheck;
    }
}
